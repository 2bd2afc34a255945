/*
 * Checks the first run of SplashActivity, which writes preference defaults and saves the server's
 * translations under translatorfa, and the next button of TutorialActivity.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.dialogs.Translator;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CoreTest extends AppTestBase {

    @Test
    public void firstRunWritesDefaultsAndTheServerTranslationsWin() {
        signedInGuest();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Translations arrive asynchronously; the saved translatorfa entry shows that the server
        // reply was stored.
        waitFor(() -> PreferenceHelper.getString(splash, "translatorfa") != null);

        assertTrue(PreferenceHelper.getBoolean(splash, splash.getString(R.string.preference_play_voice_key), false));
        assertEquals(1080, PreferenceHelper.getInt(splash, splash.getString(R.string.preference_learning_notification_time_key), -1));
        assertEquals("Enter your mobile number to sign up",
                Translator.translate(splash, "input_your_phone_number", "fa", R.string.yes));
        // A key with no translation falls back to the string resource passed in.
        assertEquals(splash.getString(R.string.yes), Translator.translate(splash, "no_such_text", "fa", R.string.yes));
    }

    @Test
    public void tutorialNextWalksThePagesThenCloses() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The tutorial has pages 0 to 3: each tap advances one page, and a tap on the last page
        // closes the tutorial.
        for (int page = 1; page <= 3; page++) {
            tutorial.findViewById(R.id.ivNext).performClick();
            assertEquals(page, tutorial.viewPager.getCurrentItem());
        }
        tutorial.findViewById(R.id.ivNext).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
