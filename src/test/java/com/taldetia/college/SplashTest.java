/*
 * Tests the splash screen's guest sign-in. On first run a guest key issued by the backend is
 * stored in "userProfile" with level 1, and MainActivity (marked firstTime) opens with the
 * tutorial on top. While backend.down is set, the retry panel shows and nothing is stored until a
 * retry succeeds.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taldetia.college.common.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTestBase {

    private static String storedProfile(SplashActivity splash) {
        // The default is an empty string, so isEmpty means no profile has been stored yet.
        return PreferenceHelper.getStringOrDefault(splash, "userProfile", "");
    }

    @Test
    public void guestLoginStoresTheProfileAndOpensMainOnFirstRun() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> !storedProfile(splash).isEmpty());

        String key = new JSONObject(storedProfile(splash)).getString("key");
        // The stored key must be one the backend actually issued.
        assertTrue(backend.users.containsKey(key));

        // the intro tutorial opens on top of MainActivity (Robolectric hands the newest first)
        Intent[] next = new Intent[1];
        // Assigns inside the condition so the intent that ends the wait is kept. The second call
        // then returns the earlier MainActivity intent.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(TutorialActivity.class.getName(), next[0].getComponent().getClassName());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("firstTime", false));
        // Level defaults to -1 when unset, so reading 1 proves the level was written.
        assertEquals(1, PreferenceHelper.getInt(splash, "level", -1));
    }

    @Test
    public void showsTheRetryPanelWhileTheBackendIsDownAndRetries() {
        // The finally block clears backend.down even when an assertion fails first.
        backend.down = true;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            View retry = splash.findViewById(R.id.panelTryAgain);
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(splash.getString(R.string.str_msg_connection_error),
                    ((TextView) splash.findViewById(R.id.tvTitle)).getText().toString());
            assertTrue(storedProfile(splash).isEmpty());

            backend.down = false;
            // The flag is cleared before the click, so the retry's sign-in can succeed and store a
            // profile.
            splash.findViewById(R.id.btnTryAgain).performClick();
            waitFor(() -> !storedProfile(splash).isEmpty());
        } finally {
            backend.down = false;
        }
    }
}
