/*
 * Hosts the app's settings screen and handles the preferences that have side effects.
 * SettingsActivity puts a SettingsFragment, built from R.xml.preferences, into its fragment area.
 * The fragment restyles preference rows after each layout pass: font, text sizes and right-to-left
 * row order for "fa". It also opens custom dialogs for speech speed and reminder time, rebuilds
 * the screen when the UI language changes, and, when the learning-notification switch is tapped,
 * reports the choice to the server and sets or cancels the alarm RememberReceiver handles.
 */
package com.taldetia.college.preference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.common.UrlCache;
import com.taldetia.college.libs.NetworkUtils;

import java.util.Calendar;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    /**
     * Set to true once a TextView inside a RelativeLayout has been restyled; the layout listener
     * removes itself after that. Because it is static and shared across instances, onCreate resets
     * it for each new screen.
     */
    private static boolean layoutAdjusted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before the fragment is added, so a flag left by an earlier instance cannot end the
        // new fragment's styling passes early.
        layoutAdjusted = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setupToolbar();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_settings_fragment_area, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        private SettingsActivity activity;
        private View rootView;

        @Override
        public void onAttach(Context context) {
            // Holds the host activity for preference access, locale changes and rebuilding the
            // screen. The cast assumes this fragment is only ever attached to SettingsActivity.
            this.activity = (SettingsActivity) context;
            super.onAttach(context);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Log.e("SettingsActivity", "onCreatePreferences");
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.e("SettingsActivity", "onCreateView");

            // rootView is kept so onViewCreated can find the list by R.id.recycler_view.
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Log.e("SettingsActivity", "onViewCreated");

            super.onViewCreated(view, savedInstanceState);
            if (rootView != null) {
                final RecyclerView list = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                if (list != null) {
                    // This first pass covers the rows already present. Rows bound later are styled
                    // in onGlobalLayout. If the list is not found, no restyling happens at all.
                    applyFontRecursive(list);
                    list.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Log.e("RecyclerView", "onGlobalLayout");

                                    // Runs on every layout pass until layoutAdjusted is true,
                                    // restyling each visible row. The listener is dropped only
                                    // after some TextView inside a RelativeLayout has been
                                    // handled.
                                    for (int i = 0; i < list.getChildCount(); i++) {
                                        applyFontRecursive(list.getChildAt(i));
                                    }

                                    // kill the listener
                                    if (layoutAdjusted) {
                                        list.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    }
                                }
                            });
                }
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment dialogFragment = null;
            // Custom dialog preferences get their own dialog fragment; any other preference type
            // falls through to the default handling in the else branch.
            if (preference instanceof SpeechSpeedPreference) {
                dialogFragment = SpeechSpeedDialog.newInstance(preference.getKey());
            }
            if (preference instanceof TimePickerPreference) {
                dialogFragment = TimePickerDialog.newInstance(preference.getKey());
            }

            if (dialogFragment != null) {
                // The target fragment lets PreferenceDialogFragmentCompat find its preference by
                // the key passed to newInstance. The tag is the one the support library uses for
                // its own preference dialogs.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(
                        this.getFragmentManager(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            }
            else {
                super.onDisplayPreferenceDialog(preference);

                // The change listener is attached when a list dialog opens, so it handles the
                // value picked from that list. It compares the new value with the stored UI
                // language (default "fa") and rebuilds only on a real change. Returning true lets
                // the new value be saved.
                if (preference instanceof ListPreference) {
                    ((ListPreference) preference).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String langPrefKey = SettingsFragment.this.getString(R.string.preference_ui_language_key);
                            String currentLang = PreferenceHelper.getStringOrDefault(
                                    activity, langPrefKey, "fa");

                            if (!currentLang.equals(newValue.toString())) {
                                changeLanguage(newValue.toString());
                            }
                            return true;
                        }
                    });
                }
            }
        }

        private void changeLanguage(final String languageCode) {
            // Posting to a Handler on the current thread runs the rebuild after the change
            // callback returns, instead of replacing the fragment while it is still handling the
            // change.
            Handler mUnReachableHandler = new Handler();
            mUnReachableHandler.post(new Runnable() {
                @Override
                public void run() {
                    // apply new locale
                    Resources resources = activity.getResources(); // getting resources
                    DisplayMetrics dm = resources.getDisplayMetrics(); // getting display metrics
                    Configuration conf = resources.getConfiguration(); // getting configuration info
                    Locale locale = new Locale(languageCode); // creating Locale by language code
                    Locale.setDefault(locale); // setting default locale
                    conf.locale = locale; // changing configuration locale with new locale
                    resources.updateConfiguration(conf, dm); // applying changed configuration

                    // RESULT_OK tells the calling activity that settings changed.
                    // BaseActivity.language is set before the new fragment is created, so its
                    // styling uses the new language.
                    activity.setResult(RESULT_OK);
                    BaseActivity.language = languageCode;
                    // The content view and toolbar are inflated again under the new configuration
                    // so their strings reload; a fresh SettingsFragment does the same for the
                    // preference rows.
                    activity.setContentView(R.layout.activity_settings);
                    activity.setupToolbar();
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.activity_settings_fragment_area, new SettingsFragment())
                            .commit();
                }
            });
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            // Only the learning-notification switch has a side effect here. The click is still
            // passed to super so normal preference handling continues.
            if (preference instanceof SwitchPreferenceCompat) {
                String prefKey = preference.getKey();
                String notificationKey = getString(R.string.preference_learning_notification_key);
                if (prefKey.equals(notificationKey)) {
                    updateReminderAlarm((SwitchPreferenceCompat) preference);
                }
            }
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Sends the switch's checked state to the server, then sets or cancels the reminder alarm.
         * When the switch is on and no time is stored (-1), 18:00 is stored first as 1080 minutes,
         * so RememberReceiver's scheduleAlarm later finds a time too. When the switch is off, the
         * alarm is cancelled.
         */
        private void updateReminderAlarm(SwitchPreferenceCompat preference) {

            // save notification setting to server
            saveNotificationSetting(activity, preference.isChecked());

            // read alarm for notification from preferences
            int notifyAtMinutes = PreferenceHelper.getInt(activity,
                    getString(R.string.preference_learning_notification_time_key),
                    -1);

            // when user switches on the notification check if date time is set
            // if not, set a default time for the alarm
            if (preference.isChecked() && notifyAtMinutes == -1) {
                PreferenceHelper.setInt(activity,
                        getString(R.string.preference_learning_notification_time_key),
                        notifyAtMinutes = 18 * 60); // 18:00
            }

            // Once the default is stored, notifyAtMinutes is no longer -1, so this branch runs
            // whenever the switch is on.
            if (preference.isChecked() && notifyAtMinutes != -1) {
                // update pending intent
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // This is today's time. If it has already passed, the alarm is moved to the same
                // time tomorrow.
                long alarmTime = calendar.getTimeInMillis() + (notifyAtMinutes * 60 * 1000);
                if (alarmTime <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    alarmTime = calendar.getTimeInMillis() + (notifyAtMinutes * 60 * 1000);
                }
                AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(activity, RememberReceiver.class);
                // Request code 1589 with a RememberReceiver intent matches the PendingIntent used
                // by RememberReceiver and CancelRememberBroadcastReceiver, so set replaces any
                // earlier alarm and cancel removes it.
                PendingIntent pintent = PendingIntent.getBroadcast(activity, 1589, intent, 0);
                assert (alarmMgr != null);
                alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, pintent);
            } else {
                // delete the alarm
                Intent intent = new Intent(activity, RememberReceiver.class);
                PendingIntent pintent = PendingIntent.getBroadcast(activity, 1589, intent, 0);
                AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(pintent);
            }
        }

        /**
         * Walks a view tree depth first. For "fa", each LinearLayout has its children reversed,
         * and each TextView gets the behdadFont typeface at the small size. A TextView whose
         * parent is a RelativeLayout also gets the normal size, full width, right alignment for
         * "fa", and sets layoutAdjusted.
         */
        private void applyFontRecursive(View layout) {
            // swap layout views in persian mode
            if (layout instanceof LinearLayout) {
                if (language.equals("fa")) {
                    CommonUtils.reverseChildViews((LinearLayout) layout);
                }
            }

            // apply font default properties
            if (layout instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
                    applyFontRecursive(((ViewGroup) layout).getChildAt(i));
                }
            }
            else if (layout instanceof TextView) {
                TextView tv = (TextView) layout;
                ViewParent parent = tv.getParent();

                // default properties
                tv.setTypeface(behdadFont);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sml_ui_text_small));

                // summary for preference fixes
                if (parent instanceof RelativeLayout) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimensionPixelSize(R.dimen.sml_ui_text_normal));

                    // alignment and direction fixes for summary size
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                    rl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (language.equals("fa")) {
                        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    }
                    tv.setLayoutParams(rl);

                    // if layout is adjusted the text size will be smaller
                    if (tv.getY() > 0) { // layout adjust
                        tv.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.sml_ui_text_micro));
                    }

                    // Setting this lets the layout listener remove itself at the end of its
                    // current pass.
                    layoutAdjusted = true;
                }
            }
        }
    }

    /**
     * Sends the daily-notification choice to the SET_USER_CONFIG endpoint in the background, along
     * with the key from userProfile and this device's id. The same values go to
     * UrlCache.cacheDefaultUrl only when the response status code is 1600; other responses are
     * ignored.
     */
    public static void saveNotificationSetting(final Context context, final boolean type) {
        final ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), userProfile.getKey());
        values.put(ResponseField.device_id.name(), NetworkUtils.getDeviceId(context));
        values.put(ResponseField.daily_notification.name(), type);

        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 1600) {
                    UrlCache.cacheDefaultUrl(context, values);
                }
            }
        };

        ApiClient.sendInBackground(context, AppConfig.ApiEndpoints.SET_USER_CONFIG, values, responseCallback);
    }
}
