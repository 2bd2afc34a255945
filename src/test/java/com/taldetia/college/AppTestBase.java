package com.taldetia.college;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.taldetia.college.Data.DrawerItem;
import com.taldetia.college.backend.AuthApi;
import com.taldetia.college.backend.Backend;
import com.taldetia.college.common.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    public void startBackend() throws Exception {
        backend = Backend.get();
        AppConfig.BASE_URL = backend.baseUrl();
        BaseActivity.userProfile = null;
        createProviders();
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts (Robolectric's runner creates none). */
    static void createProviders() throws Exception {
        Context context = context();
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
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

    /** The position of the home drawer's item with this id. */
    protected static int drawerPosition(MainActivity main, int id) {
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        int position = 0;
        while (((DrawerItem) drawer.getAdapter().getItem(position)).getId() != id)
            position++;
        return position;
    }

    /** Signs up on the phone page shown: the phone, then the code that the SMS stand-in sent; waits until the page closes. */
    protected static void signUpWithSmsCode(AuthenticationActivity auth, String phone) {
        ((EditText) auth.findViewById(R.id.txtPhone)).setText(phone);
        auth.findViewById(R.id.btnOk).performClick();
        waitFor(() -> auth.findViewById(R.id.txtCode) != null);
        ((EditText) auth.findViewById(R.id.txtCode)).setText(AuthApi.smsCodes.get(phone));
        auth.findViewById(R.id.btnOk).performClick();
        waitFor(auth::isFinishing);
    }
}
