/*
 * Shows four level boxes, asks the server which ones are unlocked, and lets the user pick one as
 * the saved level. onCreate reads the launch flags, binds views, starts the request and wires the
 * clicks. The response runs parseLevels, which fills levelUnlocked and calls updateLockState; that
 * method then marks the saved level through highlightCurrentLevel. A failed request falls back to
 * the last successful body cached in preferences. Choosing a level writes the "level" preference
 * and finishes, returning RESULT_OK only when the choice differs from the highlighted level; a
 * successful placement result also finishes with RESULT_OK.
 */
package com.taldetia.college;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class LevelActivity extends BaseActivity {
    private TextView titleMain;
    private TextView titleElementary;
    private TextView titlePreIntermediate;
    private TextView titleIntermediate;
    private TextView titleUpperIntermediate;
    private LinearLayout elementaryButton;
    private LinearLayout preIntermediateButton;
    private LinearLayout intermediateButton;
    private LinearLayout upperIntermediateButton;
    private ImageView elementaryImage;
    private ImageView preIntermediateImage;
    private ImageView intermediateImage;
    private ImageView upperIntermediateImage;

    private View placementButton;
    private TextView placementTitle;
    private Context context;
    /**
     * One flag per box in display order, so index 0 is the first box (level 1). All four start
     * false, so every box ignores taps until a server or cached response enables it.
     */
    private boolean[] levelUnlocked = new boolean[4];
    private boolean needBack = false;
    /**
     * Saved level as last read by highlightCurrentLevel, 0 until then. The confirm button compares
     * the chosen level with it to decide whether to report RESULT_OK.
     */
    private int currentLevel;
    /**
     * When the caller sets it, setupListeners starts a looping colour blink on one level box.
     */
    private boolean showAnim = false;
    private ValueAnimator colorAnimation;
    /**
     * Set from the launching intent. Together with a saved level above 0, it makes finish() open
     * MainActivity before closing.
     */
    private boolean firstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        context = this;
        Bundle extras = getIntent().getExtras();
        // Extras may be absent; each flag keeps its false default unless its key is present.
        if (extras != null) {
            if (extras.containsKey(ParamKey.needBack.name()))
                needBack = extras.getBoolean(ParamKey.needBack.name());
            if (extras.containsKey(ParamKey.showAnim.name()))
                showAnim = extras.getBoolean(ParamKey.showAnim.name());
            if (extras.containsKey("firstTime"))
                firstTime = extras.getBoolean("firstTime");
        }

        // bindLoadingPanel must run before fetchLevels, which passes loadingPanel to the request.
        // bindViews must precede fetchLevels and setupListeners because the response handling and
        // the listeners use the bound views.
        setupToolbar();
        bindLoadingPanel();
        bindViews();
        fetchLevels();
        setupListeners();
    }

    /**
     * Fallback used when the levels request does not return 200: it reparses the last 200 body
     * stored under "levelCache". With nothing cached, the flags stay all false, so every box
     * ignores taps and updateLockState is never run.
     */
    private void loadCachedLevels() {
        String levelCache = PreferenceHelper.getStringOrDefault(this, "levelCache", "");
        if (!levelCache.isEmpty())
            parseLevels(levelCache);
    }

    private void bindViews() {

        titleMain = (TextView) findViewById(R.id.tvTitle);
        titleMain.setTypeface(behdadFont);
        titleElementary = (TextView) findViewById(R.id.tvTitle1);
        titleElementary.setTypeface(behdadFont);
        titlePreIntermediate = (TextView) findViewById(R.id.tvTitle2);
        titlePreIntermediate.setTypeface(behdadFont);
        titleIntermediate = (TextView) findViewById(R.id.tvTitle3);
        titleIntermediate.setTypeface(behdadFont);
        titleUpperIntermediate = (TextView) findViewById(R.id.tvTitle4);
        titleUpperIntermediate.setTypeface(behdadFont);

        elementaryButton = (LinearLayout) findViewById(R.id.btnElementary);
        preIntermediateButton = (LinearLayout) findViewById(R.id.btnPreIntermediate);
        intermediateButton = (LinearLayout) findViewById(R.id.btnIntermediate);
        upperIntermediateButton = (LinearLayout) findViewById(R.id.btnUpperIntermediate);
        elementaryImage = (ImageView) findViewById(R.id.img1);
        preIntermediateImage = (ImageView) findViewById(R.id.img2);
        intermediateImage = (ImageView) findViewById(R.id.img3);
        upperIntermediateImage = (ImageView) findViewById(R.id.img4);
        placementButton = findViewById(R.id.btnPlacement);
        placementTitle = (TextView) findViewById(R.id.tvPlacement);
        placementTitle.setTypeface(behdadFont);
    }

    private void setupListeners() {
        // Tints the placement button's background drawable with the accent colour, drawn over the
        // existing pixels (SRC_ATOP).
        placementButton.getBackground()
                .setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        // Each box opens the dialog for its index plus one. A locked box swallows the tap with no
        // feedback.
        elementaryButton.setOnClickListener(v -> {
            if (!levelUnlocked[0])
                return;

            showLevelDialog(1);
        });

        preIntermediateButton.setOnClickListener(v -> {
            if (!levelUnlocked[1])
                return;

            showLevelDialog(2);
        });

        intermediateButton.setOnClickListener(v -> {
            if (!levelUnlocked[2])
                return;

            showLevelDialog(3);
        });

        upperIntermediateButton.setOnClickListener(v -> {
            if (!levelUnlocked[3])
                return;

            showLevelDialog(4);
        });

        placementButton.setOnClickListener(v -> {
            // Request code 512 is what onActivityResult matches to detect the placement result.
            startActivityForResult(new Intent(context, PlacementActivity.class), 512);
        });

        if (showAnim) {
            // Blink the box of the level after the saved one
            final int savedLevel = PreferenceHelper.getInt(context, "level", 1);
            // Fades from yellow to white over 2 s and restarts from yellow until onDestroy
            // cancels it.
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                    Color.YELLOW,
                    Color.WHITE);
            colorAnimation.setDuration(2000);
            // A saved 1 blinks the second box and a saved 2 blinks the third. Every other value,
            // including 3 and 4, falls to the fourth box, so a saved 4 blinks its own box.
            colorAnimation.addUpdateListener(animator -> {
                if (savedLevel == 1)
                    preIntermediateButton.setBackgroundColor((int) animator.getAnimatedValue());
                else if (savedLevel == 2)
                    intermediateButton.setBackgroundColor((int) animator.getAnimatedValue());
                else
                    upperIntermediateButton.setBackgroundColor((int) animator.getAnimatedValue());
            });
            colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
            colorAnimation.setRepeatMode(ValueAnimator.RESTART);
            colorAnimation.start();
        }
    }

    /**
     * Builds a confirmation dialog for levels 1 to 4; any other value keeps the layout's default
     * texts and icon. Confirm saves the level and closes the activity through the finish()
     * override, while cancel only dismisses the dialog.
     */
    private void showLevelDialog(int level) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_level, null, false);
        TextView title = (TextView) dialogLayout.findViewById(R.id.tvTitle);
        TextView description = (TextView) dialogLayout.findViewById(R.id.tvDescription);
        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.ivLevel);
        Button btnYes = (Button) dialogLayout.findViewById(R.id.btnConfirm);
        Button btnNo = (Button) dialogLayout.findViewById(R.id.btnCancel);
        btnNo.setTypeface(behdadFont);

        btnYes.setTypeface(behdadFont);

        if (level == 1) {
            title.setText(R.string.level_very_easy);
            description.setText(R.string.elementaryDescription);
            icon.setImageResource(R.drawable.ic_level_very_easy);
        } else if (level == 2) {
            title.setText(R.string.level_easy);
            description.setText(R.string.preIntermediateDescription);
            icon.setImageResource(R.drawable.ic_level_easy);
        } else if (level == 3) {
            title.setText(R.string.level_medium);
            description.setText(R.string.intermediateDescription);
            icon.setImageResource(R.drawable.ic_level_medium);
        } else if (level == 4) {
            title.setText(R.string.level_hard);
            description.setText(R.string.upperIntermediateDescription);
            icon.setImageResource(R.drawable.ic_level_hard);
        }

        // The dialog is shown before the button listeners are attached; the cancel listener
        // captures it to dismiss it.
        final MaterialDialog dialog = new MaterialDialog.Builder(context).customView(dialogLayout, false)
                .typeface(behdadFont, behdadFont).show();
        btnYes.setOnClickListener(v -> {
            // Example: with currentLevel 2, picking 2 leaves the result at the default
            // RESULT_CANCELED, so the caller sees no change; picking 3 reports RESULT_OK.
            if (level != currentLevel)
                setResult(RESULT_OK);

            // The preference is written before finish(), so the first-run check there already sees
            // a level above 0.
            PreferenceHelper.setInt(context, "level", level);
            finish();
        });
        btnNo.setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    public void finish() {
        // On the first run, once any level is saved (the default 0 counts as none), closing hands
        // off to MainActivity. Back, home, confirm and a successful placement result all reach
        // this override.
        if (firstTime && PreferenceHelper.getInt(context, "level", 0) > 0) {
            startActivity(new Intent(context, MainActivity.class));
        }
        super.finish();
    }

    /**
     * Reads the saved level into currentLevel and gives its box the selected background and title
     * colour; 0 or any value outside 1..4 marks no box. This runs last in updateLockState, so the
     * selected title colour overrides the accent or gray set there.
     */
    private void highlightCurrentLevel() {
        currentLevel = PreferenceHelper.getInt(context, "level", 0);

        if (currentLevel == 1) {
            elementaryButton.setBackgroundResource(R.drawable.bg_box_level_selected);
            titleElementary.setTextColor(ContextCompat.getColor(context, R.color.sessionMediumPass));
        } else if (currentLevel == 2) {
            titlePreIntermediate.setTextColor(ContextCompat.getColor(context, R.color.sessionMediumPass));
            preIntermediateButton.setBackgroundResource(R.drawable.bg_box_level_selected);
        } else if (currentLevel == 3) {
            titleIntermediate.setTextColor(ContextCompat.getColor(context, R.color.sessionMediumPass));
            intermediateButton.setBackgroundResource(R.drawable.bg_box_level_selected);
        } else if (currentLevel == 4) {
            titleUpperIntermediate.setTextColor(ContextCompat.getColor(context, R.color.sessionMediumPass));
            upperIntermediateButton.setBackgroundResource(R.drawable.bg_box_level_selected);
        }
    }

    /**
     * A saturation of 0 turns the icon's colours to grayscale, and the title is dimmed to match.
     */
    public void grayOut(ImageView image, TextView titleText) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        image.setColorFilter(new ColorMatrixColorFilter(matrix));
        titleText.setTextColor(ContextCompat.getColor(context, R.color.darkGrayText));
    }

    @Override
    protected void onDestroy() {
        // The blink repeats without end, so it is cancelled here; otherwise its listener would
        // keep repainting the box views.
        if (colorAnimation != null) {
            colorAnimation.cancel();
            colorAnimation = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super already finishes; a second finish() would open MainActivity twice on the first run
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button closes the activity through the finish() override, so the
        // first-run hand-off applies here too.
        if (id == android.R.id.home) {
            if (!needBack)
                finish();
            else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts an empty parameter set to the levels endpoint while the loading panel shows. A 200
     * body is parsed and then stored as the cache; any other status reuses the cached body.
     */
    private void fetchLevels() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    parseLevels(response.getBody());
                    PreferenceHelper.setString(context, "levelCache", response.getBody());
                } else
                    loadCachedLevels();
            }
        };
        ContentValues contentValues = new ContentValues();
        ApiClient.sendWithPanel(this, AppConfig.ApiEndpoints.LEVELS, contentValues, callback, loadingPanel);
    }

    /**
     * Expects a JSON array of objects, each with an id and an "enabled" flag. A body that is not a
     * JSON array is only logged and leaves all flags unchanged.
     */
    private void parseLevels(String responseBody) {
        JSONArray levels;
        try {
            levels = new JSONArray(responseBody);
            for (int i = 0; i < levels.length(); i++) {
                JSONObject levelObject = levels.optJSONObject(i);
                int id = levelObject.optInt(ResponseField.id.name());
                // Id 1 maps to slot 0, so ids must lie in 1..4 to fit the four-slot array. An
                // object without "enabled" reads as false (locked), and levels missing from the
                // array keep their previous flag.
                levelUnlocked[id - 1] = levelObject.optBoolean("enabled");
                // Called once per array element, so the boxes are repainted after every entry
                // rather than once at the end.
                updateLockState();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Locked boxes are grayed out; unlocked ones clear the gray filter and use the accent title
     * colour. Example: flags [true, true, false, false] with saved level 2 give an accent first
     * title, the second box selected, and the last two gray.
     */
    private void updateLockState() {
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        if (!levelUnlocked[0])
            grayOut(elementaryImage, titleElementary);
        else {
            elementaryImage.setColorFilter(null);
            titleElementary.setTextColor(color);
        }

        if (!levelUnlocked[1])
            grayOut(preIntermediateImage, titlePreIntermediate);
        else {
            preIntermediateImage.setColorFilter(null);
            titlePreIntermediate.setTextColor(color);
        }
        if (!levelUnlocked[2])
            grayOut(intermediateImage, titleIntermediate);
        else {
            titleIntermediate.setTextColor(color);
            intermediateImage.setColorFilter(null);
        }
        if (!levelUnlocked[3])
            grayOut(upperIntermediateImage, titleUpperIntermediate);
        else {
            titleUpperIntermediate.setTextColor(color);
            upperIntermediateImage.setColorFilter(null);
        }

        highlightCurrentLevel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful placement passes RESULT_OK up and closes this screen; any other result
        // leaves it open.
        if (requestCode == 512 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
