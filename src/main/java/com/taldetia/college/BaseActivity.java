/*
 * Shared base for the app's activities. On creation it caps the font scale at 1, logs the screen
 * to Firebase Analytics, applies the saved UI language, loads the user profile from preferences
 * when none is held yet, and loads the fonts into static fields. Subclasses call setupToolbar
 * after setContentView, and call bindLoadingPanel before showLoadingError, since both look up
 * views from the subclass layout. The static userProfile is read by the shimmer click,
 * showPaymentDialog and subclasses, so every screen works on the same profile object.
 */
package com.taldetia.college;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import at.markushi.ui.RevealColorView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.Data.User;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.fragments.DayDiscountDialog;
import com.taldetia.college.fragments.PurchaseDialog;
import com.taldetia.college.libs.Button;
import com.taldetia.college.libs.SpeechPlayer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static and shared across activities. While it equals "fa", applyLanguage re-reads the saved
     * preference, so any other value sticks until the process ends.
     */
    public static String language = "fa";
    /**
     * Static, and set by loadUserProfile only while it is null. showPaymentDialog and the shimmer
     * click dereference it directly, so it has to be set before either runs.
     */
    public static User userProfile;

    private FirebaseAnalytics analytics;
    protected RevealColorView revealView;
    // app wide fonts
    public static Typeface behdadFont;
    public static Typeface mehrdadFont;
    public static Typeface robotoLightFont;
    public static Typeface georgiaBoldFont;
    public static Typeface georgiaItalicFont;

    protected AppCompatImageView rightToolbarIcon;
    public AppCompatImageView settingsButton;
    protected Toolbar toolbar;
    public View toolbarPanel;
    protected ShimmerFrameLayout shimmerContainer;

    public View loadingPanel;
    public View tryAgainPanel;
    public ContentLoadingProgressBar progressBar;
    public TextView titleView;

    public Button mobileDataButton, wirelessButton;
    public Button tryAgainButton;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); // vector drawables from resources
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs before subclasses inflate their layout in their own onCreate, so the clamped scale
        // applies to the inflated text.
        applyFontScale(getResources().getConfiguration());
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, getClass().getSimpleName(), null);
        applyLanguage();

        // Loaded only when the static field is empty, so later activities reuse the object built
        // by the first one.
        if (userProfile == null)
            loadUserProfile();

        // Runs on every activity creation and replaces the static typefaces each time.
        loadTypefaces();
    }

    /**
     * Clamps fontScale to at most 1 and rebuilds scaledDensity from density. Example: fontScale
     * 1.3 on a screen with density 2.0 gives scaledDensity 2.0 instead of 2.6, so sp text renders
     * at the same size as dp. Scales at or below 1 are left untouched.
     */
    public void applyFontScale(Configuration configuration) {
        if (configuration.fontScale > 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Reads the JSON saved under "userProfile"; an empty or missing value leaves userProfile null.
     * Parse errors are swallowed: text that is not a JSON object leaves userProfile null, but if
     * parseJson itself throws, a User is already assigned.
     */
    protected void loadUserProfile() {
        String profile = PreferenceHelper.getStringOrDefault(this, "userProfile", "");
        if (!CommonUtils.isNullOrEmpty(profile)) {
            try {
                JSONObject jso = new JSONObject(profile);
                userProfile = new User();
                userProfile.parseJson(jso);

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Reapplied in onCreate, onConfigurationChanged and onResume. It sets both the JVM default
     * locale and the resources configuration, so formatting and string lookups follow the same
     * language.
     */
    protected void applyLanguage() {
        if (language.equals("fa"))
            language = PreferenceHelper.getStringOrDefault(this, getString(R.string.preference_ui_language_key), "fa");

        Resources resources = getResources();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so subclass overrides such as
        // AuthenticationActivity's discount prompt apply to it too. Returning true marks every
        // menu selection as handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLanguage();
    }

    /**
     * Each file is read from assets/fonts; createFromAsset throws if one is missing.
     */
    public void loadTypefaces() {
        behdadFont = Typeface.createFromAsset(getAssets(), "fonts/BehdadRegular.ttf");
        robotoLightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        georgiaBoldFont = Typeface.createFromAsset(getAssets(), "fonts/georgiaz.ttf");
        georgiaItalicFont = Typeface.createFromAsset(getAssets(), "fonts/georgiai.ttf");
        mehrdadFont = Typeface.createFromAsset(getAssets(), "fonts/Mehrdadsml-Regular.ttf");
    }

    /**
     * Not called from setupToolbar, so subclasses that need settingsButton call it themselves
     * after their layout is set.
     */
    public void bindSettingsButton() {
        settingsButton = (AppCompatImageView) findViewById(R.id.toolbar_image_button_settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the text-to-speech voice data check. On a pass the speech engine is created;
        // otherwise the system installer for voice data is opened.
        if (requestCode == SpeechPlayer.MY_DATA_CHECK_CODE) {

            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                SpeechPlayer.instanceTextToSpeech(this);
            } else {
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        }
    }

    /**
     * Every lookup returns null when the layout lacks that view. Only a missing toolbar skips the
     * rest, and revealView and shimmerContainer are null-checked separately.
     */
    protected void setupToolbar() {
        toolbarPanel = findViewById(R.id.panelToolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        revealView = (RevealColorView) findViewById(R.id.revealColorView);
        rightToolbarIcon = (AppCompatImageView) findViewById(R.id.ivIconRightToolbar);

        if (toolbar != null) {
            shimmerContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);

            // Measured with unspecified specs so getMeasuredHeight returns a height before any
            // layout pass; that height sizes revealView.
            toolbar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

            int toolbarHeight = toolbar.getMeasuredHeight();

            // From Lollipop on, the translucent status flag is cleared and the window draws its
            // own status bar in colorPrimaryDark.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }

            if (revealView != null)
                revealView.getLayoutParams().height = toolbarHeight;

            // starting shimmer
            startShimmer();

            // A tap offers the day discount when a deadline is set and nothing has been paid.
            // Otherwise a non-premium user gets the purchase dialog with CanFinish false, shown
            // under the discount dialog's tag, and a premium user gets nothing.
            if (shimmerContainer != null)
                shimmerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (userProfile.getGeneralDiscountDeadline() > 0 && !userProfile.hasPayment()) {
                            showPaymentDialog(false);
                        } else if (!userProfile.isPremium()) {
                            PurchaseDialog dialog = new PurchaseDialog();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(ParamKey.CanFinish.name(), false);
                            dialog.setArguments(bundle);
                            dialog.show(getSupportFragmentManager(), DayDiscountDialog.class.getCanonicalName());
                        }
                    }
                });
        }
    }

    /**
     * Each shimmer pass takes 2000 ms, followed by a 1000 ms pause before the next. Does nothing
     * when the layout has no shimmer container.
     */
    public void startShimmer() {
        if (shimmerContainer != null) {
            shimmerContainer.setDuration(2000);
            shimmerContainer.setRepeatDelay(1000);
            shimmerContainer.startShimmerAnimation();
        }
    }

    public void stopShimmer() {
        if (shimmerContainer != null) {
            shimmerContainer.stopShimmerAnimation();
        }
    }

    /**
     * Repeats the deadline and payment check, so callers can invoke it without checking first;
     * finish is forwarded as CanFinish.
     */
    public void showPaymentDialog(boolean finish) {
        if (userProfile.getGeneralDiscountDeadline() > 0 && !userProfile.hasPayment()) {
            DayDiscountDialog dialog = new DayDiscountDialog();
            Bundle args = new Bundle();
            args.putBoolean(ParamKey.CanFinish.name(), finish);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), DayDiscountDialog.class.getCanonicalName());
        }
    }

    @Override
    protected void onResume() {
        // Language is applied before super.onResume, so anything the superclass resumes already
        // reads the updated configuration.
        applyLanguage();
        super.onResume();
    }


    /**
     * Styles the panel's text with the static font, so loadTypefaces has to have run first;
     * onCreate does this. When the panel exists, its children are dereferenced without checks.
     * When the panel is absent, all these fields stay null and showLoadingError does nothing.
     */
    protected void bindLoadingPanel() {
        loadingPanel = findViewById(R.id.panelLoadingView);
        if (loadingPanel != null) {

            tryAgainPanel = loadingPanel.findViewById(R.id.panelTryAgain);
            titleView = (TextView) loadingPanel.findViewById(R.id.tvTitle);
            titleView.setTypeface(behdadFont);
            progressBar = (ContentLoadingProgressBar) loadingPanel.findViewById(R.id.progressLoading);

            mobileDataButton = (Button) loadingPanel.findViewById(R.id.btnMobileDataConnection);
            mobileDataButton.setTypeface(behdadFont);

            wirelessButton = (Button) loadingPanel.findViewById(R.id.btnWirelessConnection);
            wirelessButton.setTypeface(behdadFont);

            tryAgainButton = (Button) loadingPanel.findViewById(R.id.btnTryAgain);
            tryAgainButton.setTypeface(behdadFont);
        }
    }

    /**
     * Switches the panel to its retry state: the message is shown, the spinner and connection
     * buttons are hidden, and the try-again button gets onClickListener. Nothing happens unless
     * bindLoadingPanel found a panel.
     */
    public void showLoadingError(String message, View.OnClickListener onClickListener) {
        if (loadingPanel != null) {
            loadingPanel.setVisibility(View.VISIBLE);
            titleView.setText(message);
            tryAgainPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            mobileDataButton.setVisibility(View.GONE);
            wirelessButton.setVisibility(View.GONE);
            tryAgainButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Builds a new typeface from the same asset on each call instead of returning the static
     * field, and needs only a Context.
     */
    public static Typeface createBehdadTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/BehdadRegular.ttf");
    }

}
