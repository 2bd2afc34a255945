/*
 * Speaks English text through one TextToSpeech engine held in static fields and shared by every
 * instance. The engine starts asynchronously: the constructor or speak creates it, and its onInit
 * either marks it ready and speaks the last text asked for meanwhile, or opens the install flow.
 * If creating it throws, the constructor sends the user to install a speech engine. stop releases
 * the engine for all instances.
 */
package com.taldetia.college.libs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.PreferenceHelper;

import java.util.Locale;

public class SpeechPlayer {
    /**
     * Shared by every SpeechPlayer and set back to null by stop, so one instance's stop releases
     * the engine for all the others too.
     */
    public static TextToSpeech textToSpeech;
    public static final int MY_DATA_CHECK_CODE = 990;
    /**
     * speak reads this to choose between talking now and parking the text in pendingText; onInit
     * clears it again on failure or when it throws.
     */
    private static boolean hasTextToSppech;
    // True from the engine's creation until its onInit; pendingText waits for that call.
    private static boolean initPending;
    private static String pendingText;

    /**
     * The activity kept so that speak can rebuild the engine after stop or a failed start.
     */
    private BaseActivity context;

    public SpeechPlayer(BaseActivity context) {
        this.context = context;
        if (textToSpeech == null) {
            try {
                instanceTextToSpeech(context);
            } catch (Exception e) {
                startTextToSpeechInstall(context);
            }
        }
    }

    /**
     * Tries three targets in turn: the system action that installs speech data, then the store
     * app's page for a speech engine, then that page on the web when no store app handles market
     * links.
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

    public static void instanceTextToSpeech(final BaseActivity activity) {
        // onInit runs later. hasTextToSppech stays false until it reports SUCCESS; then a text
        // asked for meanwhile is spoken, and on failure the install flow opens for it.
        initPending = true;
        textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                initPending = false;
                try {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.setLanguage(Locale.US);
                        hasTextToSppech = true;
                        if (pendingText != null)
                            textToSpeech.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        hasTextToSppech = false;
                        Log.e("error", "Initilization Failed!");
                        if (pendingText != null)
                            startTextToSpeechInstall(activity);
                    }
                    pendingText = null;
                } catch (Exception ex) {
                    hasTextToSppech = false;
                }
            }
        });
        // The preference uses a scale where 50 is normal speed: the default 45 gives 45 / 50 =
        // 0.9, a little slower than normal, and 75 would give 1.5.
        float speechRate = PreferenceHelper.getInt(activity, activity.getString(R.string.preference_learning_speech_speed_key), 45);
        if (textToSpeech != null) {
            textToSpeech.setLanguage(Locale.US);
            textToSpeech.setSpeechRate(speechRate / 50f);
        }
    }

    /**
     * QUEUE_FLUSH cuts off whatever is being spoken. Each call overwrites pendingText, so only the
     * last text asked for before the engine is ready gets spoken.
     */
    public void speak(String text) {
        if (textToSpeech != null && hasTextToSppech) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            // The text waits for the engine's onInit. An engine still starting is kept; a missing
            // or failed one is recreated.
            pendingText = text;
            if (textToSpeech != null && initPending) {
                return;
            }
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            instanceTextToSpeech(context);
        }

    }

    /**
     * The next speak call from any instance recreates the engine and speaks once its onInit
     * reports success.
     */
    public void stop() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /**
     * Takes the engine's own scale, where 1.0 is normal, not the preference number. The value is
     * not stored, so a rebuilt engine goes back to the preference rate.
     */
    public void setSpeechRate(float speechRate) {
        if (textToSpeech != null) {
            textToSpeech.setSpeechRate(speechRate);
        }
    }
}
