package com.taldetia.college;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.taldetia.college.backend.Backend;
import com.taldetia.college.common.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app's classes under Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.get();
        AppConfig.BASE_URL = backend.baseUrl();
        BaseActivity.userProfile = null;
    }

    protected static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Runs the main looper (its clock moving on) until the condition holds, 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a new guest of the stand-in as the splash does, and returns it. */
    protected JSONObject signedInGuest() {
        JSONObject user = backend.newUser(true);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("userProfile", user.toString()).putInt("level", 1).commit();
        return user;
    }
}
