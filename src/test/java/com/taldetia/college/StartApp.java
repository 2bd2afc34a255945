/*
 * Launches the app in Robolectric against the host given by the college.baseUrl property and
 * follows the screens it opens. The launcher activity is resolved first, and after the first
 * screen starts others they are built oldest first. Screens that finish at once are skipped, and
 * their own started screens are inserted in their place. Each shown screen is laid out at 480x800,
 * its visible texts are printed, and when college.screenshot is set it is drawn to a PNG.
 */
package com.taldetia.college;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.taldetia.college.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

/** The host's part of a start, run by Launcher (not a test). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before the app is built, so every screen uses the given host. If the property is
        // absent the value is null.
        AppConfig.BASE_URL = System.getProperty("college.baseUrl");
        AppTestBase.createProviders();
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Finds the package's MAIN/LAUNCHER activity the way the system would for an app icon.
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        System.out.println("[start] backend " + AppConfig.BASE_URL + ", launcher " + info.activityInfo.name);
        Activity first = Robolectric.buildActivity(activityClass(info.activityInfo.name), launch).setup().get();
        Intent[] next = new Intent[1];
        // Waits until the first screen starts another one.
        AppTestBase.waitFor(() -> (next[0] = shadowOf(first).getNextStartedActivity()) != null);
        String png = System.getProperty("college.screenshot");
        LinkedList<Intent> started = startedBy(first, next[0]);
        // The first shown screen uses the path as given. Later ones insert a counter, so shot.png
        // becomes shot-2.png, shot-3.png and so on. Screens that finish are not counted.
        for (int shown = 0; !started.isEmpty(); ) {
            Intent intent = started.removeFirst();
            System.out.println("[start] started " + intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(activityClass(intent.getComponent().getClassName()), intent).setup().get();
            AppTestBase.waitFor(() -> true);
            if (screen.isFinishing()) {
                // a screen that hands on at once (the first run goes through the level choice)
                started.addAll(0, startedBy(screen, shadowOf(screen).getNextStartedActivity()));
                continue;
            }
            shown++;
            show(screen, png == null ? null : shown == 1 ? png : png.replace(".png", "-" + shown + ".png"));
        }
    }

    /** The screens an activity started, oldest first (Robolectric hands the newest first). */
    private static LinkedList<Intent> startedBy(Activity activity, Intent newest) {
        LinkedList<Intent> started = new LinkedList<>();
        // Each call takes the next started intent. Since Robolectric returns the newest first,
        // adding each one at the front gives oldest first.
        for (Intent intent = newest; intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            started.addFirst(intent);
        }
        return started;
    }

    private static void show(Activity screen, String png) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Exact 480x800 measure specs make the layout and the bitmap size match.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("[start] " + screen.getClass().getSimpleName() + " shows:" + texts);
        if (png != null) {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File(png).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start] screenshot " + png);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        // Unchecked cast: a class that is not an Activity fails only when it is built.
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are listed, each as its class name and text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
