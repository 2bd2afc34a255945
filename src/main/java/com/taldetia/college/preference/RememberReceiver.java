/*
 * Shows the daily learning reminder when its alarm fires, and re-arms the alarm for the next run.
 * onReceive first checks the enabled flag. It then calls scheduleAlarm, so the chain continues
 * even on days the notification is skipped. Next it filters by weekday, applies the UI locale so
 * strings resolve in the chosen language, and posts notification 110. scheduleAlarm reads the
 * stored minute of the day and sets a one-shot RTC_WAKEUP alarm, so each firing has to schedule
 * the next one.
 */
package com.taldetia.college.preference;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.DisplayMetrics;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.SplashActivity;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.PreferenceHelper;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RememberReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enabled = PreferenceHelper.getBooleanOrFalse(context,
                context.getString(R.string.preference_learning_notification_key)
        );

        // When the reminder is disabled, the receiver returns before rescheduling, so the alarm
        // chain ends here until SettingsActivity sets it again.
        if (!enabled) {
            return;
        }

        // schedule the receiver again for its next run
        scheduleAlarm(context);

        // check if user wants to receive notifications on this day
        String weekDays = PreferenceHelper.getString(context, "reminderWeekDays");
        // reminderWeekDays is a JSON object keyed by Calendar day numbers as strings, for example
        // {"2":true} for Monday, since Calendar.SUNDAY is 1. A missing key reads as false and
        // suppresses the notification. An empty or absent setting skips the filter, and a parse
        // error is only logged, so the notification still appears.
        if (!CommonUtils.isNullOrEmpty(weekDays)) {
            try {
                JSONObject weekDaysObject = new JSONObject(weekDays);
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                boolean remindOnDay = weekDaysObject.optBoolean(String.valueOf(currentDay));
                if (!remindOnDay) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // build the notification
        NotificationManager notificationManager =
                (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This must run before the getString calls below, so that title, text and action labels
        // come out in the chosen UI language.
        applyLocale(context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.remember_notification_title))
                        .setContentText(context.getString(R.string.remember_notification_description))
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_notify_icon);

        // Sound and vibration are added only when the voice preference (default on) is set and
        // dailyNotificationMute (default true, meaning muted) is false.
        boolean approveNotifySound = PreferenceHelper.getBoolean(
                context,
                context.getString(R.string.preference_play_voice_key),
                true);
        boolean muteNotifySound = PreferenceHelper.getBoolean(
                context,
                "dailyNotificationMute",
                true);
        if (approveNotifySound && !muteNotifySound) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(alarmSound);
            builder.setVibrate(new long[] { 500, 500, 500, 500, 500 });
        }

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(context, SplashActivity.class);

        // Builds the back stack for the Activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack
        stackBuilder.addParentStack(SplashActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        // Action buttons are added only from Lollipop on. Disable sends a broadcast to
        // CancelRememberBroadcastReceiver, and the settings button opens SettingsActivity.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // cancel button
            PendingIntent cancelIntent = PendingIntent.getBroadcast(
                    context, 1002,
                    new Intent(context, CancelRememberBroadcastReceiver.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_disable_notify, context.getString(R.string.disable), cancelIntent);

            // setting button
            PendingIntent settingsIntent = PendingIntent.getActivity(
                    context, 1003,
                    new Intent(context, SettingsActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_setting, context.getString(R.string.str_setting), settingsIntent);
        }

        // The fixed id 110 makes each day's notification replace the previous one, and lets
        // CancelRememberBroadcastReceiver remove it.
        notificationManager.notify(110, builder.build());
    }

    private void scheduleAlarm(Context context) {
        // read preferred time of day
        int notifyAtMinutes = PreferenceHelper.getInt(
                context,
                context.getString(R.string.preference_learning_notification_time_key),
                -1);

        // schedule alarm
        if (notifyAtMinutes != -1) {
            // a pending intent to trigger the broadcaster
            Intent intent = new Intent(context, RememberReceiver.class);

            // Request code 1589 with a RememberReceiver intent is the same pair that
            // SettingsActivity and CancelRememberBroadcastReceiver use, so all three refer to one
            // alarm; flags do not change that identity.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                    1589,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // check whether the alarm is already set; if it is, don't schedule it again
            boolean alarmRunning = (PendingIntent.getBroadcast(context,
                    1001,
                    intent,
                    PendingIntent.FLAG_NO_CREATE) != null);

            if (!alarmRunning) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // notifyAtMinutes counts minutes after local midnight. For example, 1080 gives
                // midnight plus 1080 × 60000 = 64,800,000 ms, which is 18:00 today.
                long alarmTime = calendar.getTimeInMillis() + (notifyAtMinutes * 60000);

                // When the alarm fires after its time, today's slot has passed. For example,
                // firing slightly after 18:00 for an 18:00 setting pushes the alarm 86,400,000 ms
                // (24 hours) ahead, to tomorrow.
                if (System.currentTimeMillis() > alarmTime) {
                    // will run on the next day
                    alarmTime += 86400000L;
                }

                alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
            }
        }
    }

    /**
     * Resolves the UI language and applies it both to the context's resources and to the JVM
     * default locale. BaseActivity.language is reloaded from the stored UI language preference
     * (default "fa") only while it still holds "fa"; any other value already set is kept.
     */
    protected void applyLocale(Context context) {
        if (BaseActivity.language.equals("fa")) {
            BaseActivity.language = PreferenceHelper.getStringOrDefault(context,
                    context.getString(R.string.preference_ui_language_key),
                    "fa");
        }

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // updateConfiguration changes the context's Resources in place, which is what makes the
        // later getString calls in onReceive return the chosen language.
        Locale locale = new Locale(BaseActivity.language);
        Locale.setDefault(locale);
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
    }
}
