/*
 * Lets the user pick a text-to-speech rate on a 0–100 seek bar and stores the bar value in a
 * SpeechSpeedPreference. The bar value becomes a rate by dividing by 50, so 50 is normal speed,
 * and releasing the thumb speaks a sample at that rate. Accept writes the bar value to the
 * preference before dismissing and cancel only dismisses. onDialogClosed then resets the speaker
 * to the stored rate and stops it.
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
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.TextToSpeak;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SpeechSpeedPreferenceDialog extends PreferenceDialogFragmentCompat {

    private static final String DEBUG_TAG = "SpeechSpeedDialog";

    private BaseActivity context;
    private DiscreteSeekBar seekBar;
    private TextToSpeak textToSpeak;

    public static SpeechSpeedPreferenceDialog newInstance(String key) {

        final SpeechSpeedPreferenceDialog fragment =
                new SpeechSpeedPreferenceDialog();

        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);

        return fragment;

    }

    /**
     * The host must be a BaseActivity or the cast throws; the reference is used to build the
     * TextToSpeak in onBindDialogView.
     */
    @Override
    public void onAttach(Context context) {
        this.context = (BaseActivity) context;
        super.onAttach(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        textToSpeak = new TextToSpeak(this.context);

        seekBar = view.findViewById(R.id.preference_speech_speed_seek_bar);
        seekBar.setMax(100);
        int speechSpeed = ((SpeechSpeedPreference) getPreference()).getSpeechSpeed();
        // A stored -1 stands for no saved speed, which is shown as the middle value 50.
        seekBar.setProgress(speechSpeed == -1 ? 50 : speechSpeed);

        AppCompatButton acceptButton = view.findViewById(R.id.preference_button_accept);
        acceptButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(DEBUG_TAG, "acceptButton.setOnClickListener");
                    persistPreferenceValue();
                    SpeechSpeedPreferenceDialog.this.dismiss();
                }
            }
        );

        AppCompatButton cancelButton = view.findViewById(R.id.preference_button_cancel);
        cancelButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(DEBUG_TAG, "acceptButton.cancelButton.setOnClickListener");
                    SpeechSpeedPreferenceDialog.this.dismiss();
                }
            }
        );

        AppCompatButton defaultButton = view.findViewById(R.id.preference_button_default);
        defaultButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only moves the bar; nothing is saved unless accept is pressed
                        // afterwards.
                        seekBar.setProgress(50);
                    }
                }
        );

        Utils.traverseView(view);

        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // The rate is progress / 50 in float: 25 gives 0.5, 50 gives 1.0, 100 gives 2.0
                // and 0 gives 0.
                textToSpeak.setSpeechRate((float) seekBar.getProgress() / 50);
                textToSpeak.speak("This is an example");
            }
        });

    }

    /**
     * Runs on every close and ignores positiveResult. Because accept persists before it dismisses,
     * the speed read here is already the newly chosen value.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        Log.e(DEBUG_TAG, "onDialogClosed");
        float speechSpeed = ((SpeechSpeedPreference) getPreference()).getSpeechSpeed();
        // Uses the same mapping as the seek bar, with -1 treated as 50, so an unset preference
        // falls back to a rate of 1.0.
        textToSpeak.setSpeechRate((speechSpeed == -1 ? 50f : speechSpeed) / 50);
        textToSpeak.stop();
    }

    /**
     * Saves the raw bar value 0–100, not the rate; the division by 50 happens each time the value
     * is applied.
     */
    private void persistPreferenceValue() {

        int speechSpeed = seekBar.getProgress();
        SpeechSpeedPreference preference = ((SpeechSpeedPreference) getPreference());
        preference.setSpeechSpeed(speechSpeed);

    }

}
