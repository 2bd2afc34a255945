/*
 * Static helpers used across the app: ASCII digits to Persian digits, screen and pixel
 * measurements, preference and number parsing with -1 as the fallback, JSON and ContentValues
 * conversion, right-to-left view restyling, color and status bar tweaks, string matching and
 * formatting, stream and file copying, and in-place byte complementing. The class keeps no state
 * apart from its two static fields. UnitsCache and UrlCache use isNullOrEmpty and the JSON
 * conversions to read and write their preference-backed caches.
 */
package com.taldetia.college.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.widget.DialogTitle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    public static String hexToken = "YOUR_API_TOKEN";

    /**
     * Indexed by digit value, so index 0 holds the Persian zero and index 9 the Persian nine.
     */
    private static char[] persianDigits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

    public static String toPersianDigits(int input) {
        return toPersianDigitsString(Integer.toString(input));
    }

    /**
     * Non-digit characters such as '-' or '.' pass through unchanged, so toPersianDigits(-25)
     * keeps its minus sign and replaces only the 2 and the 5.
     */
    public static String toPersianDigitsString(String input) {
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) //For each character
            if (Character.isDigit(c)) //If its a digit
                sb.append(persianDigits[Integer.parseInt(""+c)]);
            else //If its not a digit
                sb.append(c);

        return sb.toString();
    }

    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point with the display size for the current rotation, so width and
        // height swap when the device turns.
        display.getSize(size);
        return size.x;
    }

    public static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 10dp
        // at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) ((dp * density) + 0.5);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension; getIdentifier returns 0 when it
        // does not exist, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static int getPrefInt(Context context, String key) {
        // Preferences live in a private file named after the package.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            // A stored -1 cannot be told apart from a missing key, since both return -1.
            return sharedPreferences.getInt(key, -1);
        }

        return -1;
    }

    public static int parseIntOrDefault(String str) {
        try {
            // Any failure, including null or non-numeric text such as "12a", yields -1, so callers
            // cannot tell a parsed -1 from a failed parse.
            return Integer.parseInt(str);
        } catch (Exception e) {}

        return -1;
    }

    public static long parseLongOrDefault(String longString) {
        try {
            return Long.parseLong(longString);
        } catch (Exception e) {}

        return -1;
    }

    public static boolean isNullOrEmpty(String string) {
        // The literal text "null" in any letter case also counts as empty, which covers JSON nulls
        // that were turned into strings.
        return string == null || string.isEmpty() || string.toLowerCase().equals("null");
    }

    public static JSONArray shuffleJsonArray(JSONArray jsonArray) {
        // Each element is converted with optString, so the result holds strings only: a nested
        // object comes back as its JSON text and a number as its decimal text.
        List<String> list = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++)
            list.add(jsonArray.optString(i));

        Collections.shuffle(list);
        JSONArray result = new JSONArray();

        for (int i=0; i<list.size(); i++)
            try {
                // Writes by index into a fresh array, so the input array keeps its order.
                result.put(i, list.get(i));
            } catch (JSONException e) {}

        return result;
    }

    // Applies the app font and right-to-left layout to the view and all of its children
    public static void applyAppFont(View view) {
        // Containers are switched to right-to-left on API 17 and newer and then walked
        // recursively, so every TextView descendant gets the font.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                viewGroup.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            for (int i=0; i<viewGroup.getChildCount(); i++)
                applyAppFont(viewGroup.getChildAt(i));
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Only TextViews whose direct parent is a RelativeLayout are stretched; those in other
            // parents keep their size and gravity.
            ViewParent parent = textView.getParent();

            textView.setTypeface(BaseActivity.behdadFont);
            if (parent instanceof RelativeLayout) {
                // Stretch the TextView to the parent's width and align its text right
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(BaseActivity.behdadFont);
        } else if (view instanceof DialogTitle) {
            ((DialogTitle) view).setTypeface(BaseActivity.behdadFont);
        }
    }

    /**
     * Children are collected before removeAllViews because the layout can no longer list them once
     * it is cleared; re-adding from last to first turns A, B, C into C, B, A, and each view keeps
     * its own layout params.
     */
    public static void reverseChildViews(LinearLayout layout) {
        // Get all of the children
        List<View> children = new ArrayList<View>(layout.getChildCount());

        for (int i=0; i<layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            children.add(child);
        }

        layout.removeAllViews();

        // Re-add the children in reverse order
        for (int i = children.size() - 1; i >= 0; i--) {
            View child = children.get(i);
            layout.addView(child);
        }
    }

    /**
     * Every value is stored in its string form via getAsString, so an Integer 5 becomes "5"; a
     * null ContentValues gives null, and a key that fails to store is skipped.
     */
    public static JSONObject contentValuesToJson(ContentValues cv) {
        if (cv == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        for (String key : cv.keySet())
            try {
                json.put(key, cv.getAsString(key));
            } catch (Exception e) {}

        return json;
    }

    /**
     * All values come back as strings, since optString turns numbers and booleans into text;
     * names() is null for an empty object, and the loop guard then leaves the ContentValues empty.
     */
    public static ContentValues jsonToContentValues(JSONObject json) {
        if (json == null)
            return null;

        JSONArray keys = json.names();
        ContentValues cv = new ContentValues();

        for (int i=0; keys != null && i<keys.length(); i++) {
            String key = keys.optString(i);
            String value = json.optString(key);
            cv.put(key, value);
        }

        return cv;
    }

    public static void setStatusBarColor(int color, Activity activity) {
        // Below API 21 this does nothing, since Window.setStatusBarColor does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The color only shows when the window draws system bar backgrounds and the status bar
            // is not translucent, which is why both flags are set first.
            window.setStatusBarColor(color);
        }
    }

    /**
     * Scales only the HSV value (brightness) and keeps hue and saturation, so factor 0.8 turns a
     * value of 1.0 into 0.8. HSVToColor(float[]) returns a fully opaque color, so any alpha in the
     * input is dropped.
     */
    public static int darkenColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hsv[2] *= factor; // value component

        return Color.HSVToColor(hsv);
    }

    /**
     * Splits both strings on single spaces and scores from the longer list (str1 on a tie). A word
     * equal to one at the same index in the shorter list scores 1, one at a neighbouring index
     * scores 0.5, and one further away scores nothing. Only the first equal word is checked,
     * because the inner loop stops there. Dividing by the longer length gives a percentage: "a b
     * c" against "a c" scores 1 + 0.5 = 1.5 of 3, which is 50.
     */
    public static double wordMatchPercent(String str1, String str2) {
        String[] similar, original;
        double result = 0.0;

        similar = str1.split(" ");
        original = str2.split(" ");

        if (original.length > similar.length) {
            String[] temp = original;
            original = similar;
            similar = temp;
        }

        for (int i=0; i<similar.length; i++) {
            for (int j=0; j<original.length; j++) {
                if (similar[i].equals(original[j])) {
                    if (i == j)
                        result += 1;
                    else
                        if (Math.abs(i - j) > 1);
                        else result += 0.5;

                    break;
                }
            }
        }

        result = (result * 100.0) / similar.length;
        return result;
    }

    /**
     * Only month and day below 10 get a leading zero, so month 3 and day 7 render as "-03-07"
     * after the year, which is written as given.
     */
    public static String formatDate(int year, int month, int day) {
        String result = year+"-";
        if (month < 10)
            result += "0"+month+"-";
        else
            result += month+"-";

        if (day < 10)
            result += "0"+day;
        else
            result += day;

        return result;
    }

    /**
     * Compares the visible window frame with the full root view height and treats a gap over 15%
     * as the soft keyboard. With a root 2000 px tall and a frame bottom at 1500, the 500 px gap
     * exceeds 300, so it returns true.
     */
    public static boolean isKeyboardVisible(Activity activity) {
        Rect r = new Rect();

        View activityRoot = activity.findViewById(android.R.id.content);
        activityRoot.getWindowVisibleDisplayFrame(r);

        int height = activityRoot.getRootView().getHeight();
        int heightDiff = height - r.bottom;

        if (heightDiff > height * 0.15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so any
     * exception maps to false.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null gives an empty string. The index walks back from the end past whitespace: for "ab  " it
     * stops at 1 and the result is "ab", and for all-whitespace input it reaches -1, which gives
     * an empty sequence.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {

        if(source == null)
            return "";

        int i = source.length();

        // loop back to the first non-whitespace character
        while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i+1);
    }

    public static String readStreamToString(InputStream input) {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int count; (count = input.read(buf)) != -1; ) {
                result.write(buf, 0, count);
            }
            result.close();
        }catch (IOException e) {
        } finally {
            // The input is closed in every case, so callers cannot reuse the stream afterwards.
            try { input.close(); } catch (IOException e) {}
        }
        // toString decodes with the platform default charset; if a read fails partway, the bytes
        // read so far are still returned.
        return result.toString();
    }

    public static String formatNumberWithCommas(long number) {
        // Locale.ENGLISH keeps ASCII digits and comma grouping whatever the device locale, so
        // 1234567 becomes "1,234,567".
        return String.format(Locale.ENGLISH, "%,d", number);
    }

    public static String getAppCacheDir() {
        String externalStorage = Environment.getExternalStorageDirectory().getPath();
        String cacheDir = externalStorage + "/Android/data/com.taldetia.college";
        // The result of mkdirs is not checked, so the path is returned whether or not the folder
        // exists.
        new File(cacheDir).mkdirs();

        return cacheDir;
    }

    public static long getAvailableStorageBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // On the pre-API-18 path both block counts are widened to long before multiplying, so
        // sizes past 2 GB do not overflow int.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? statFs.getAvailableBytes() :
                (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
    }

    /**
     * Copies in 1 KB chunks and deletes the source only after the output has been flushed and
     * closed. Any failure is logged and leaves the source in place, and the finally block closes
     * whichever streams were opened.
     */
    public static void moveFile(String inputPath, String outputPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            // delete the original file
            new File(inputPath).delete();
        }

        catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }

        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

        finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
            try { if (out != null) out.close(); } catch (IOException e) {}
        }

    }

    /**
     * Flips every bit in place, so 0x0F becomes 0xF0; running it twice restores the original
     * bytes.
     */
    public static void invertBytes(byte[] bytes) {
        for (int i=0; i<bytes.length; i++)
            bytes[i] = complementByte(bytes[i]);
    }

    /**
     * Flips bits at indexes begin through begin+len-1 only; a range past the array end throws
     * ArrayIndexOutOfBoundsException after the earlier bytes have already changed.
     */
    public static void invertBytesInRange(byte[] bytes, int begin, int len) {
        for (int i=begin; i<begin+len; i++)
            bytes[i] = complementByteSecond(bytes[i]);
    }

    /**
     * The cast keeps the low 8 bits of the int complement.
     */
    private static byte complementByte(byte b) {
        return (byte) (~b);
    }

    /**
     * Applies the same complement as complementByte.
     */
    private static byte complementByteSecond(byte b) {
        return (byte) (~b);
    }
}
