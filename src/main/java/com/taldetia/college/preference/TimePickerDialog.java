/*
 * Shows a reminder-settings dialog for a TimePickerPreference: a time picker holding minutes since
 * midnight, seven weekday toggles and a mute switch. onBindDialogView finds the views, loads the
 * weekday flags from preferences (or turns all days on), fills the picker from the preference,
 * wires the accept and cancel buttons, sets the font and paints the toggles. Taps change only the
 * in-memory weekDays object. Nothing is saved until the dialog closes after accept. Then
 * onDialogClosed writes the time to the preference, schedules a one-shot alarm to RememberReceiver
 * and stores the weekday JSON and the mute flag.
 */
package com.taldetia.college.preference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.DialogPreference;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.PreferenceHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimePickerDialog extends PreferenceDialogBase {

    private TimePicker timePicker;
    /**
     * Set in onAttach before super runs. Every preference read and write, colour lookup and alarm
     * call here goes through it, so those need the fragment attached.
     */
    private Context context;
    /**
     * Only the accept button sets this true, and cancel sets it false. onDialogClosed reads this
     * field, not its own parameter, to decide whether to save.
     */
    private boolean positiveResult = false;
 /**
  * Each day has a label that toggles it on tap and an icon that is visible only while the day is
  * on. setupDayToggles pairs them by Calendar day.
  */
 private TextView saturdayLabel;

    private TextView sundayLabel;

    private TextView mondayLabel;

    private TextView wednesdayLabel;

    private TextView tuesdayLabel;

    private TextView thursdayLabel;

    private TextView fridayLabel;

    private AppCompatImageView saturdayIcon;

    private AppCompatImageView sundayIcon;

    private AppCompatImageView mondayIcon;

    private AppCompatImageView wednesdayIcon;

    private AppCompatImageView tuesdayIcon;

    private AppCompatImageView thursdayIcon;

    private AppCompatImageView fridayIcon;


    /**
     * Starts from the saved mute flag and is written back only on accept.
     */
    private SwitchCompat muteSwitch;
    /**
     * Weekday flags keyed by the decimal string of a Calendar day constant, e.g. "7" for
     * Calendar.SATURDAY. A missing key reads as false through optBoolean.
     */
    private JSONObject weekDays;

    /**
     * Public no-argument constructor so the framework can recreate the fragment; its state comes
     * back through the arguments set in newInstance.
     */
    public TimePickerDialog() {
    }

    /**
     * Stores the preference key under "key" in a one-entry arguments bundle. Arguments survive
     * fragment recreation, unlike constructor parameters.
     */
    public static TimePickerDialog newInstance(String key) {
        TimePickerDialog instance = new TimePickerDialog();

        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);

        instance.setArguments(bundle);

        return instance;
    }


    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Runs each time the dialog view is bound. findViews must come first, and loadWeekDays must
     * run before setupDayToggles, which reads weekDays to paint each day.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Log.e("TimePickerDialog", "onBindDialogView");

        findViews(view);

        loadWeekDays();

        // Stays null when the preference is not a TimePickerPreference or has no time. The picker
        // then keeps its own default, and its 24-hour mode is not set.
        Integer timeMinutes = null;
        DialogPreference dialogPreference = getPreference();
        if (dialogPreference instanceof TimePickerPreference) {
            TimePickerPreference timePickerDeal = (TimePickerPreference) dialogPreference;
            timeMinutes = timePickerDeal.getTime();
        }

        if (timeMinutes != null) {
            // Splits minutes since midnight into hour and minute, e.g. 510 gives hour 8 and minute
            // 30.
            int hour = timeMinutes / 60;
            int minutes = timeMinutes % 60;

            // Follows the device's 12/24-hour setting.
            boolean is24h = DateFormat.is24HourFormat(getContext());
            timePicker.setIs24HourView(is24h);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minutes);


        }

        AppCompatButton acceptButton = (AppCompatButton) view.findViewById(R.id.preference_button_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TimePickerDialog", "acceptButton.setOnClickListener");
                positiveResult = true;
                dismiss();
            }
        });

        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.preference_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TimePickerDialog", "cancelButton.setOnClickListener");
                positiveResult = false;
                dismiss();
            }

        });

        // Walks the whole bound view tree and sets the shared font on its text views.
        applyTypeface(view);

        setupDayToggles();
    }

    /**
     * Reads the saved weekday JSON; if it is null or empty, builds a fresh object with all seven
     * days on. A malformed saved string makes the JSONObject constructor throw, which is only
     * printed, so this call does not set weekDays.
     */
    private void loadWeekDays() {
        try {

            String weekDaysJson = PreferenceHelper.getString(context, "reminderWeekDays");
            if (!CommonUtils.isNullOrEmpty(weekDaysJson)) {
                weekDays = new JSONObject(weekDaysJson);

            } else {
                weekDays = new JSONObject();
                weekDays.put(String.valueOf(Calendar.SATURDAY), true);
                weekDays.put(String.valueOf(Calendar.SUNDAY), true);
                weekDays.put(String.valueOf(Calendar.MONDAY), true);
                weekDays.put(String.valueOf(Calendar.TUESDAY), true);
                weekDays.put(String.valueOf(Calendar.WEDNESDAY), true);
                weekDays.put(String.valueOf(Calendar.THURSDAY), true);
                weekDays.put(String.valueOf(Calendar.FRIDAY), true);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints every day from weekDays before attaching its tap handler, then sets the mute switch.
     * The saved mute flag defaults to true when none is stored.
     */
    private void setupDayToggles() {

        updateDayView(saturdayIcon, Calendar.SATURDAY, saturdayLabel);
        updateDayView(sundayIcon, Calendar.SUNDAY, sundayLabel);
        updateDayView(mondayIcon, Calendar.MONDAY, mondayLabel);
        updateDayView(tuesdayIcon, Calendar.TUESDAY, tuesdayLabel);
        updateDayView(wednesdayIcon, Calendar.WEDNESDAY, wednesdayLabel);
        updateDayView(thursdayIcon, Calendar.THURSDAY, thursdayLabel);
        updateDayView(fridayIcon, Calendar.FRIDAY, fridayLabel);

        setDayClickListener(saturdayLabel, Calendar.SATURDAY, saturdayIcon);
        setDayClickListener(sundayLabel, Calendar.SUNDAY, sundayIcon);
        setDayClickListener(mondayLabel, Calendar.MONDAY, mondayIcon);
        setDayClickListener(tuesdayLabel, Calendar.TUESDAY, tuesdayIcon);
        setDayClickListener(wednesdayLabel, Calendar.WEDNESDAY, wednesdayIcon);
        setDayClickListener(thursdayLabel, Calendar.THURSDAY, thursdayIcon);
        setDayClickListener(fridayLabel, Calendar.FRIDAY, fridayIcon);

        boolean isMuted = PreferenceHelper.getBoolean(context,"dailyNotificationMute" , true);
        muteSwitch.setChecked(isMuted);

    }

    /**
     * Each tap flips the day's flag and repaints just that day. Example: Monday ("2") true becomes
     * false and its icon is hidden. A day with no key reads false, so its first tap turns it on.
     */
    private void setDayClickListener(TextView textView, int day, AppCompatImageView icon) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    weekDays.put(String.valueOf(day), !weekDays.optBoolean(String.valueOf(day)));
                    updateDayView(icon, day, textView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On days get the accent colour tinted over the label background and a visible icon. Off days
     * get the grey colour, and GONE removes the icon from the layout. The label must have a
     * background drawable, because getBackground is tinted directly.
     */
    private void updateDayView(AppCompatImageView icon, int day, TextView textView) {
        boolean active = weekDays.optBoolean(String.valueOf(day));
        if (active) {
            int color = ContextCompat.getColor(context, R.color.colorAccent);
            textView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);

            int color = ContextCompat.getColor(context, R.color.medGrayText);
            textView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * Looks up every view by id in the bound layout. The other setup methods use these fields, so
     * this must run first.
     */
    private void findViews(View view) {
        timePicker = (TimePicker) view.findViewById(R.id.preference_time_picker_time_picker);
        fridayLabel = (TextView) view.findViewById(R.id.tvFri);
        thursdayLabel = (TextView) view.findViewById(R.id.tvThu);
        tuesdayLabel = (TextView) view.findViewById(R.id.tvTue);
        mondayLabel = (TextView) view.findViewById(R.id.tvMon);
        wednesdayLabel = (TextView) view.findViewById(R.id.tvWen);
        saturdayLabel = (TextView) view.findViewById(R.id.tvSat);
        sundayLabel = (TextView) view.findViewById(R.id.tvSun);

        fridayIcon = (AppCompatImageView) view.findViewById(R.id.ivFri);
        thursdayIcon = (AppCompatImageView) view.findViewById(R.id.ivThu);
        tuesdayIcon = (AppCompatImageView) view.findViewById(R.id.ivTue);
        mondayIcon = (AppCompatImageView) view.findViewById(R.id.ivMon);
        wednesdayIcon = (AppCompatImageView) view.findViewById(R.id.ivWen);
        saturdayIcon = (AppCompatImageView) view.findViewById(R.id.ivSat);
        sundayIcon = (AppCompatImageView) view.findViewById(R.id.ivSun);

        muteSwitch = (SwitchCompat) view.findViewById(R.id.switchMute);
    }

    @Override
    public void onStart() {
        Log.e("TimePickerDialog", "onStart");
        super.onStart();
    }

    /**
     * Saves only when the accept button has set the positiveResult field. The parameter of the
     * same name is shadowed and not read.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (this.positiveResult) {
            int hour, minute;
            // getHour and getMinute exist from API 23; older versions use getCurrentHour and
            // getCurrentMinute.
            if (Build.VERSION.SDK_INT >= 23) {
                hour = timePicker.getHour();
                minute = timePicker.getMinute();
            } else {
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
            }
            // Packs the picked time as minutes since midnight, e.g. 21:45 gives 21*60+45 = 1305,
            // the same form that onBindDialogView splits back into hour and minute.
            int timeMinutes = hour * 60 + minute;
            Log.d("@Lang-timer", hour + ":" + minute + " - " + timeMinutes);
            DialogPreference dialogPreference = getPreference();
            // The time, alarm, weekdays and mute flag are saved only for a TimePickerPreference;
            // for any other preference, accept saves nothing.
            if (dialogPreference instanceof TimePickerPreference) {
                TimePickerPreference timePickerDeal = (TimePickerPreference) dialogPreference;
                timePickerDeal.setTime(timeMinutes);
                scheduleReminder(timeMinutes);


                PreferenceHelper.setString(context, "reminderWeekDays", weekDays.toString());
                PreferenceHelper.setBoolean(context, "dailyNotificationMute", muteSwitch.isChecked());
            }
        }
    }

    /**
     * Recurses through view groups and sets BaseActivity's shared font on every leaf TextView,
     * buttons included.
     */
    public static void applyTypeface(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTypeface(vg.getChildAt(i));
            }
        } else if (v instanceof TextView) {
            TextView txt = (TextView) v;
            txt.getParent();
            txt.setTypeface(BaseActivity.behdadFont);
        } else if (v instanceof Button) {
            ((Button) v).setTypeface(BaseActivity.behdadFont);
        } else if (v instanceof DialogTitle) {
            ((DialogTitle) v).setTypeface(BaseActivity.behdadFont);
        }
    }

    /**
     * Schedules one alarm that broadcasts to RememberReceiver at the next time of day matching
     * timeMinutes.
     */
    private void scheduleReminder(int timeMinutes) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Adds the offset to today's midnight, with seconds cleared. The int product stays small:
        // the largest picker value, 1439, gives 86,340,000 ms.
        long alarmTime = calendar.getTimeInMillis() + timeMinutes * 60 * 1000;
        // If today's time has already passed, the alarm moves to tomorrow. For example, at 22:00
        // with 1305 (21:45), it moves one day ahead.
        if (alarmTime <= System.currentTimeMillis()) {
            alarmTime += AlarmManager.INTERVAL_DAY;
        }


        AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        Intent intent = new Intent(context, RememberReceiver.class);


        // A fixed request code and no flags give the same PendingIntent each time, so a new set
        // replaces the alarm from an earlier save rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1589, intent, 0);
        // set is one-shot. RTC_WAKEUP uses wall-clock time and can wake the device.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    }
}
