/*
 * Shows an animated splash logo while startup work runs, then hands off to MainActivity. On first
 * launch it writes default preferences. A stored "userProfile" leads straight to a three-second
 * delayed openMain; otherwise a guest login must succeed first, and its response body becomes the
 * stored profile before the same delayed hand-off. Alongside this it fetches translation texts,
 * reports a notification open, takes a discount code from the launch intent to pass on to
 * MainActivity, moves cached videos on a background thread and counts app opens, while onStart
 * starts the Branch session.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetia.college.Data.DownloadedVideo;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

public class SplashActivity extends BaseActivity {

    private ImageView splashImage;

    /**
     * Stays empty unless handleNotificationIntent finds a discount_code extra, in which case
     * openMain forwards it; that happens before the delayed openMain fires, so the code is in
     * place in time.
     */
    String discountCode = "";

    long startTime;

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent() calls, such as the one in onStart,
        // read the newest intent rather than the one the activity was created with.
        this.setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A missing key reads as true, so defaults are written on the first run; the flag is
        // cleared first so later launches skip this block.
        if (PreferenceHelper.getBoolean(SplashActivity.this, "firstTime", true)) {
            PreferenceHelper.setBoolean(SplashActivity.this, "firstTime", false);
            setDefaultPreferences();
        }

        initViews();
        // Runs on its own thread, so file moves do not hold up the splash animation.
        cacheVideosToStorage();

        // Comes before loginGuest, whose failure path shows loadingPanel.
        bindLoadingPanel();

        startLogoAnimation();

        String userProfile = PreferenceHelper.getStringOrDefault(SplashActivity.this, "userProfile", "");

        // Falls back to "fa" when no UI language has been chosen.
        language = PreferenceHelper.getStringOrDefault(this, getString(R.string.preference_ui_language_key), "fa");

        startTime = System.currentTimeMillis();

        // A null or empty profile means no guest account yet; both branches wait 3000 ms before
        // opening the main screen, the guest path only after a successful login.
        if (CommonUtils.isNullOrEmpty(userProfile)) {
            loginGuest();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMain();
                }
            }, 3000);
        }

        fetchTranslations(this);

        handleNotificationIntent();

        // Adds one to the stored open count; a fresh install reads 0 and stores 1.
        PreferenceHelper.setLong(this, "appOpen", PreferenceHelper.getLong(this, "appOpen", 0) + 1);
    }

    private void handleNotificationIntent() {

        // The notification id is sent as push_message; getIntExtra yields 0 if the extra is not
        // stored as an int.
        if (getIntent() != null && getIntent().hasExtra(ResponseField.notificationId.name())) {

            // Without a push token the open is not reported
            if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getToken() != null) {

            // The reply is ignored; the report is sent and forgotten.
            ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ServerResponse response) {
                }
            };

            ContentValues data = new ContentValues();
            data.put(ResponseField.token.name(), FirebaseInstanceId.getInstance().getToken());
            data.put(ResponseField.push_message.name(), getIntent().getIntExtra(ResponseField.notificationId.name(), 0));

            ApiClient.sendInBackground(SplashActivity.this, AppConfig.ApiEndpoints.PUSH_OPENED, data, callback);
            }
        }

        if (getIntent() != null && getIntent().hasExtra(ResponseField.discount_code.name())) {

            discountCode = getIntent().getStringExtra(ResponseField.discount_code.name());
        }
    }

    private void initViews() {
        this.splashImage = (ImageView) findViewById(R.id.imgAnim);
    }

    /**
     * The background must be the animation-list drawable for the AnimationDrawable cast to
     * succeed, and it only animates once start is called.
     */
    private void startLogoAnimation() {
        splashImage.setBackgroundResource(R.drawable.anim_list_splash_logo);

        AnimationDrawable drawable = (AnimationDrawable) splashImage.getBackground();
        drawable.start();
    }

    private void launchTutorial() {

        // A missing key reads as true, so the tutorial opens once and the flag is then cleared.
        if (PreferenceHelper.getBoolean(this, "appTutorial", true)) {
            Intent i = new Intent(SplashActivity.this, TutorialActivity.class);
            startActivity(i);
            PreferenceHelper.setBoolean(this, "appTutorial", false);
        }
    }

    private void openMain() {

        // -1 means no level is stored yet: that visit stores level 1 and tells MainActivity it is
        // a first run through the "firstTime" extra.
        int level = PreferenceHelper.getInt(SplashActivity.this, "level", -1);

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);

        if (!CommonUtils.isNullOrEmpty(discountCode)) {
            intent.putExtra(ResponseField.discount_code.name(), discountCode);
        }

        if (level == -1) {
            PreferenceHelper.setInt(SplashActivity.this, "level", 1);
            intent.putExtra("firstTime", true);
            startActivity(intent);

        } else {
            startActivity(intent);
        }

        // Finishing keeps the splash out of the back stack; the tutorial is launched after
        // MainActivity, so it opens on top of it.
        finish();
        launchTutorial();
    }

    /**
     * Registers a guest by device id and campaign behind a dialog; on status 200 the body is saved
     * as "userProfile" and the main screen opens after 3000 ms, otherwise an error panel offers a
     * retry that calls this method again, repeating until a login succeeds.
     */
    private void loginGuest() {

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

                if (response.getStatusCode() == 200) {
                    PreferenceHelper.setString(SplashActivity.this, "userProfile", response.getBody());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMain();
                        }
                    }, 3000);

                } else {

                    // The generic connection error is replaced by the no-internet message when the
                    // device reports no network.
                    String messageBody = getString(R.string.str_msg_connection_error);
                    if (!NetworkUtils.isNetworkAvailable(SplashActivity.this)) {
                        messageBody = getString(R.string.msg_no_internet);
                    }

                    loadingPanel.setVisibility(View.VISIBLE);
                    ApiClient.showErrorMessage(SplashActivity.this, loadingPanel, messageBody, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingPanel.setVisibility(View.GONE);
                            loginGuest();
                        }
                    });
                }
            }
        };

        ContentValues data = new ContentValues();
        data.put(ResponseField.device_id.name(), NetworkUtils.getDeviceId(this));
        data.put(ResponseField.campaign.name(), getString(R.string.campaign));

        ApiClient.sendWithDialog(SplashActivity.this, AppConfig.ApiEndpoints.LOGIN_GUEST, data, callback, false);
    }

    private void setDefaultPreferences() {

        PreferenceHelper.setBoolean(this, getString(R.string.preference_play_voice_key), true);
        PreferenceHelper.setBoolean(this, getString(R.string.preference_learning_notification_key), false);
        PreferenceHelper.setInt(this, getString(R.string.preference_learning_notification_time_key), 1080);
        PreferenceHelper.setBoolean(this, "fillBlankTutorial", false);
    }

    /**
     * Requests the static texts with no parameters; on status 200 the JSON body's "fa" and "en"
     * values are stored as strings, with optString giving an empty string for a missing key.
     * Malformed JSON is only printed and stores nothing, and other status codes leave any earlier
     * stored values untouched.
     */
    private void fetchTranslations(final Context context) {

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

                if (response.getStatusCode() == 200) {

                    try {
                        JSONObject translation = new JSONObject(response.getBody());
                        PreferenceHelper.setString(context, "translatorfa", translation.optString("fa"));
                        PreferenceHelper.setString(context, "translatoren", translation.optString("en"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ApiClient.sendInBackground(context, AppConfig.ApiEndpoints.STATIC_TEXT, new ContentValues(), callback);
    }

    /**
     * For each cached video, a file with the same name in the public Movies directory is moved to
     * the item's download path.
     */
    private void cacheVideosToStorage() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                int cache_size = Cache.getVideoCache().getNumCachedItems(getApplicationContext());

                for (int i = 0; i < cache_size; i++) {
                    DownloadedVideo item = (DownloadedVideo) Cache.getVideoCache().getItem(i);

                    File downloadPath = new File(item.getDownloadPath());
                    // Creates the target folder first so the move has a directory to write into.
                    downloadPath.getParentFile().mkdirs();

                    File moviePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), item.getFileName());

                    if (moviePath.exists()) {
                        CommonUtils.moveFile(moviePath.getPath(), item.getDownloadPath());
                    }
                }
            }
        });

        th.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the Branch session with the current intent's data URI and only logs the referring
        // parameters or the error message.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.i("BRANCH SDK", referringParams.toString());
                } else {
                    Log.i("BRANCH SDK", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }
}
