package com.taldetia.college.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.taldetia.college.R;
import com.taldetia.college.common.PreferenceHelper;

/**
 * Holds the speech speed as an int from 0 to 100 under this preference's key. The dialog treats 50
 * as normal speed.
 */
public class SpeechSpeedPreference extends DialogPreference {

    /**
     * -1 marks a value not yet loaded.
     */
    private int speechSpeed = -1;

    public SpeechSpeedPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SpeechSpeedPreference(Context context) {
        this(context, null);
    }

    /**
     * A constructor to inflate this Preference from XML.
     *
     * @param context The Context this is associated with.
     * @param attrs   The attributes of the XML tag that is inflating the Preference.
     */
    public SpeechSpeedPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A constructor to inflate this Preference from XML.
     *
     * @param context      The Context this is associated with.
     * @param attrs        The attributes of the XML tag that is inflating the Preference.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public SpeechSpeedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.preference_speech_speed;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Log.e("SpeechSpeedPreference", "onGetDefaultValue");
        // The XML default attribute is never read, so the default is always 50 (normal speed).
        return 50;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Log.e("SpeechSpeedPreference", "onSetInitialValue");
        // defaultValue must be an Integer for this cast to succeed.
        speechSpeed = restoreValue ?
                PreferenceHelper.getIntOrMinusOne(getContext(), getKey()) :
                (int) defaultValue;
    }


    public int getSpeechSpeed() {
        // The value loads lazily. While the field stays -1, every call reads the preference again.
        if (speechSpeed == -1) {
            speechSpeed = PreferenceHelper.getIntOrMinusOne(getContext(), getKey());
        }
        Log.e("SpeechSpeedPreference", "getSpeechSpeed: " + speechSpeed);
        return speechSpeed;
    }

    public void setSpeechSpeed(int speechSpeed) {
        Log.e("SpeechSpeedPreference", "setSpeechSpeed: " + speechSpeed);
        this.speechSpeed = speechSpeed;
        // Both the cache and the stored value are updated, so the dialog's close handler reads the
        // new speed.
        PreferenceHelper.setInt(getContext(), getKey(), speechSpeed);
    }
}
