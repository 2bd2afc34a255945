/*
 * Lets the user pick a text-to-speech speed with a 0–100 seek bar and hear a sample before saving.
 * The bar starts from the preference's stored value, and releasing it speaks an English example at
 * that rate. Accept writes the bar value through SpeechSpeedPreference, and closing restores the
 * saved rate and stops speech. A bar value v maps to rate v / 50, so 50 is normal speed.
 */
package com.taldetia.college.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.libs.SpeechPlayer;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SpeechSpeedDialog extends PreferenceDialogFragmentCompat {

    private BaseActivity baseActivity;
    private DiscreteSeekBar seekBar;
    private SpeechPlayer speaker;

    /**
     * PreferenceDialogFragmentCompat reads the "key" argument to find its preference through the
     * target fragment. getPreference() therefore works only when the caller also sets that target,
     * as SettingsFragment does.
     */
    public static SpeechSpeedDialog newInstance(String key) {
        final SpeechSpeedDialog fragment = new SpeechSpeedDialog();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        baseActivity = (BaseActivity) context;
        super.onAttach(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // create TTS object
        speaker = new SpeechPlayer(baseActivity);

        // get seek bar
        seekBar = (DiscreteSeekBar) view.findViewById(R.id.preference_speech_speed_seek_bar);
        seekBar.setMax(100);

        // set value from pref
        int speechSpeed = ((SpeechSpeedPreference) getPreference()).getSpeechSpeed();

        // -1 means no value has been stored yet, so the bar starts at 50.
        seekBar.setProgress(speechSpeed == -1 ? 50 : speechSpeed);

        AppCompatButton acceptButton = (AppCompatButton) view.findViewById(R.id.preference_button_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("SpeechSpeedDialog", "acceptButton.setOnClickListener");
                saveSpeed();
                dismiss();
            }
        });

        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.preference_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("SpeechSpeedDialog", "acceptButton.cancelButton.setOnClickListener");
                dismiss();
            }
        });

        AppCompatButton defaultButton = (AppCompatButton) view.findViewById(R.id.preference_button_default);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only moves the bar back to 50; nothing is saved until accept.
                seekBar.setProgress(50);
            }
        });

        CommonUtils.applyAppFont(view);

        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Example: progress 75 gives a rate of 1.5, 25 gives 0.5 and 100 gives 2.0.
                float speed = seekBar.getProgress() / 50.0F;
                speaker.setSpeechRate(speed);

                speaker.speak("This is an example");
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        Log.e("SpeechSpeedDialog", "onDialogClosed");

        // restore the saved speech speed after the example speech
        int savedSpeed = ((SpeechSpeedPreference) getPreference()).getSpeechSpeed();
        // Undoes the preview rate. The saved value, or 50 when unset, is converted the same way,
        // so a saved 40 sets the rate back to 0.8 whether the dialog was accepted or cancelled.
        float speed = (float) (savedSpeed == -1 ? 50 : savedSpeed) / 50.0F;
        speaker.setSpeechRate(speed);
        speaker.stop();
    }

    private void saveSpeed() {
        ((SpeechSpeedPreference) getPreference()).setSpeechSpeed(seekBar.getProgress());
    }
}
