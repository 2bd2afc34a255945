/*
 * Turns the daily learning reminder off from the notification's disable action. It clears the
 * enabled flag, resets the stored time to -1 (meaning no time chosen), removes the shown
 * notification and cancels the pending alarm. Notification id 110 and request code 1589 must match
 * the ones RememberReceiver and SettingsActivity use, or neither the notification nor the alarm
 * would be matched.
 */
package com.taldetia.college.preference;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldetia.college.R;
import com.taldetia.college.common.PreferenceHelper;

public class CancelRememberBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceHelper.setBoolean(context,
                context.getString(R.string.preference_learning_notification_key),
                false);
        PreferenceHelper.setInt(context,
                context.getString(R.string.preference_learning_notification_time_key),
                -1);

        // cancel the old notification
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(110);

        // unschedule RememberReceiver
        Intent intentAlarm = new Intent(context, RememberReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                1589,
                intentAlarm,
                0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }
}
