package com.taldetia.college.preference;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.taldetia.college.R;

/**
 * The reminder time, stored under this preference's key as minutes after midnight (-1 for none)
 * and edited in TimePickerDialog.
 */
public class TimePickerPreference extends DialogPreference {

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_time_picker);
    }

    /** Minutes after midnight, or null when no time is set. */
    public Integer getTime() {
        int minutes = getPersistedInt(-1);
        return minutes == -1 ? null : minutes;
    }

    public void setTime(int minutes) {
        persistInt(minutes);
        notifyChanged();
    }
}
