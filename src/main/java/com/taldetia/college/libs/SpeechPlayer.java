package com.taldetia.college.libs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.PreferenceHelper;

import java.util.Locale;

/**
 * All instances share one static engine, so stop() on any instance affects the rest.
 */
public class SpeechPlayer {
    public static TextToSpeech textToSpeech;
    public static final int MY_DATA_CHECK_CODE = 990;
    private static boolean hasTextToSppech;

    private BaseActivity context;

    public SpeechPlayer(BaseActivity context) {
        this.context = context;
        // Only the first instance creates the engine. Later instances reuse it.
        if (textToSpeech == null) {
            try {
                instanceTextToSpeech(context);
            } catch (Exception e) {
                startTextToSpeechInstall(context);
            }
        }
    }

    /**
     * Tries the TTS data installer first, then the Play Store app, then the web store page. The
     * final fallback is not caught.
     */
    private static void startTextToSpeechInstall(BaseActivity activity) {
        try {
            Intent installTTSIntent = new Intent();
            installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            activity.startActivity(installTTSIntent);
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.tts")));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.tts")));
            }
        }
    }

    public static void instanceTextToSpeech(BaseActivity activity) {
        // onInit runs later. hasTextToSppech stays false until it reports SUCCESS.
        textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.setLanguage(Locale.US);
                        hasTextToSppech = true;
                    } else {
                        hasTextToSppech = false;
                        Log.e("error", "Initilization Failed!");
                    }
                } catch (Exception ex) {
                    hasTextToSppech = false;
                }
            }
        });
        // The stored value defaults to 45 and is divided by 50, so 50 is the normal rate and 45
        // gives 0.9.
        float speechRate = PreferenceHelper.getInt(activity, activity.getString(R.string.preference_learning_speech_speed_key), 45);
        if (textToSpeech != null) {
            textToSpeech.setLanguage(Locale.US);
            textToSpeech.setSpeechRate(speechRate / 50f);
        }
    }

    public void speak(String text) {
        if (textToSpeech != null && hasTextToSppech) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            // This path recreates the engine and does not speak the text. If init has not
            // succeeded after 50 ms, the install flow opens.
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            instanceTextToSpeech(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (textToSpeech == null || !hasTextToSppech) {
                        startTextToSpeechInstall(context);
                    }
                }
            }, 50);
        }

    }

    public void stop() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            // Nulling lets the next constructor or speak() create a fresh engine.
            textToSpeech = null;
        }
    }

    /**
     * The rate is passed as-is, unlike the stored preference, which is divided by 50.
     */
    public void setSpeechRate(float speechRate) {
        if (textToSpeech != null) {
            textToSpeech.setSpeechRate(speechRate);
        }
    }
}
