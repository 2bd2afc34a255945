/*
 * Shows a time picker for a TimePickerPreference that stores a time as minutes after midnight. On
 * accept it saves the picked time and schedules a daily repeating broadcast to RememberReceiver at
 * that time. onBindDialogView loads the stored time into the picker and wires the buttons. The
 * accept button only sets shouldPersist and dismisses, and onDialogClosed does the saving and
 * scheduling when that flag is set. traverseView is a separate static helper that sets the app
 * font on a whole view tree.
 */
package com.taldetia.college.preference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DialogTitle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;

import java.util.Calendar;

public class TimePickerPreferenceDialog extends CustomPreferenceDialogFragmentCompat {

    private static final String DEBUG_TAG = "TimePickerDialog";

    private Context context;
    private TimePicker timePicker;
    /**
     * Set true only by the accept button. onDialogClosed reads this flag instead of
     * positiveResult, so closing any other way saves nothing.
     */
    private boolean shouldPersist = false;

    public static TimePickerPreferenceDialog newInstance(String key) {

        final TimePickerPreferenceDialog fragment = new TimePickerPreferenceDialog();

        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Log.e(DEBUG_TAG, "onBindDialogView");

        timePicker = view.findViewById(R.id.preference_time_picker_time_picker);

        // Stays null when the preference is another type or holds no time; the picker then keeps
        // its own initial time.
        Integer minutesAfterMidnight = null;
        DialogPreference preference = getPreference();
        if(preference instanceof TimePickerPreference) {
            TimePickerPreference timePreference = ((TimePickerPreference)preference);
            minutesAfterMidnight = timePreference.getTime();
        }

        if(minutesAfterMidnight != null) {

            // Splits minutes after midnight into hours and minutes: 570 gives hours 9 and minutes
            // 30.
            int hours = minutesAfterMidnight / 60;
            int minutes = minutesAfterMidnight % 60;
            // The 12- or 24-hour mode follows the device setting, and it is only applied when a
            // stored time exists.
            boolean is24hour = DateFormat.is24HourFormat(getContext());

            timePicker.setIs24HourView(is24hour);
            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minutes);

        }

        AppCompatButton acceptButton = view.findViewById(R.id.preference_button_accept);
        acceptButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(DEBUG_TAG, "acceptButton.setOnClickListener");
                    TimePickerPreferenceDialog.this.shouldPersist = true;
                    TimePickerPreferenceDialog.this.dismiss();
                }
            }
        );

        AppCompatButton cancelButton = view.findViewById(R.id.preference_button_cancel);
        cancelButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(DEBUG_TAG, "cancelButton.setOnClickListener");
                    TimePickerPreferenceDialog.this.shouldPersist = false;
                    TimePickerPreferenceDialog.this.dismiss();
                }
            }
        );

        traverseView(view);

    }

    @Override
    public void onStart() {
        Log.e(DEBUG_TAG, "onStart");

        super.onStart();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // If the user hasn't clicked the accept button
        if(!shouldPersist)
            return;

        int hours;
        int minutes;

        // getHour and getMinute exist from API 23; older versions use the deprecated getters,
        // which give the same 0–23 hour and 0–59 minute.
        if (Build.VERSION.SDK_INT >= 23) {
            hours = timePicker.getHour();
            minutes = timePicker.getMinute();
        } else {
            hours = timePicker.getCurrentHour();
            minutes = timePicker.getCurrentMinute();
        }

        // For example, 9:30 gives 570; the full range is 0 to 1439.
        int minutesAfterMidnight = (hours * 60) + minutes;

        Log.d("@Lang-timer" , hours + ":" + minutes + " - " + minutesAfterMidnight);
        DialogPreference preference = getPreference();
        if (preference instanceof TimePickerPreference) {
            TimePickerPreference timePreference = ((TimePickerPreference) preference);
            timePreference.setTime(minutesAfterMidnight);
            setAlarmManager(minutesAfterMidnight);
        }

    }

    /**
     * Recurses into every ViewGroup and sets BaseActivity.DEFAULT_FONT on leaf views that are
     * TextView, Button or DialogTitle; the groups themselves are not changed.
     */
    public static void traverseView(View v){
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                traverseView(vg.getChildAt(i));
            }
        } else {
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                textView.getParent();
                textView.setTypeface(BaseActivity.DEFAULT_FONT);
            }
            else if (v instanceof Button) {
                Button btn = (Button) v;
                btn.setTypeface(BaseActivity.DEFAULT_FONT);
            }
            else if (v instanceof DialogTitle) {
                DialogTitle dt = (DialogTitle) v;
                dt.setTypeface(BaseActivity.DEFAULT_FONT);
            }
        }
    }

    /**
     * Schedules for today's date at rememberTime minutes after midnight; a time already past today
     * is moved on by one day so the first reminder comes tomorrow.
     */
    private void setAlarmManager(int rememberTime) {

        Calendar calendar = Calendar.getInstance();
        // Moves the calendar to midnight today in the default time zone, so rememberTime can be
        // added below as milliseconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // rememberTime * 60 * 1000 is int arithmetic, which fits because the largest value, 1439,
        // gives 86,340,000. For 570 the alarm is 9:30 today; if it is already 10:00, the check
        // below adds a day.
        long alarmTime = calendar.getTimeInMillis() + rememberTime * 60 * 1000;
        if (alarmTime <= System.currentTimeMillis()) {
            alarmTime += AlarmManager.INTERVAL_DAY;
        }

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, RememberReceiver.class);
        // An equal intent with the same request code yields the same PendingIntent, so a new
        // setting replaces the earlier repeating alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1589, notificationIntent, 0);
        // This is an inexact repeating alarm, so the system may shift each daily delivery;
        // RTC_WAKEUP wakes the device for it.
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pi);
    }

}
