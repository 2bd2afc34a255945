package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.taldetia.college.Data.Chapter;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.dialogs.Translator;
import com.taldetia.college.libs.DateFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CoreTest extends AppTestBase {

    private ServerResponse send(ContentValues values) {
        ServerResponse[] reply = new ServerResponse[1];
        ApiClient.sendInBackground(context(), String.format(AppConfig.ApiEndpoints.MY_PROFILE, "en"), values,
                response -> reply[0] = response);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    private String lastCall() {
        synchronized (backend.log) {
            return backend.log.get(backend.log.size() - 1);
        }
    }

    @Test
    public void apiClientSendsTheTokenAsHeaderAndPostsOnlyWithFormFields() throws Exception {
        String key = backend.newUser(true).getString("key");
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), key);

        ServerResponse profile = send(values);
        assertEquals(200, profile.getStatusCode());
        assertEquals(key, new JSONObject(profile.getBody()).getString("key"));
        assertEquals("GET /v1/members/my_profile", lastCall());

        values.put("first_name", "Sara");
        ServerResponse updated = send(values);
        assertEquals("POST /v1/members/my_profile", lastCall());
        assertEquals("Sara", new JSONObject(updated.getBody()).getString("first_name"));

        assertEquals(401, send(new ContentValues()).getStatusCode());
    }

    @Test
    public void cacheEvictsTheOldestItemWhenFull() {
        Cache<Chapter> units = Cache.getUnitCache(); // three items, as LangApplication makes it
        for (long id = 1; id <= 4; id++) {
            Chapter chapter = new Chapter();
            chapter.setId(id);
            units.cacheItem(context(), chapter);
        }
        assertEquals(3, units.getNumCachedItems(context()));
        assertNull(units.getItem(1L));
        assertNotNull(units.getItem(4L));
        assertEquals("unit_2,unit_3,unit_4", PreferenceHelper.getString(context(), "CACHED_UNITS_LIST"));
    }

    @Test
    public void dateFormatterGivesJalaliDates() {
        long noonUtc = 1533297600000L; // 2018-08-03 12:00 UTC
        assertEquals("1397/05/12", DateFormatter.fromTimestamp(noonUtc).toString());
        assertEquals("1403/01/01", DateFormatter.fromTimestamp(1710936000000L).toString()); // 2024-03-20, Nowruz

        DateFormatter month = new DateFormatter(Locale.US);
        month.setTimeInMillis(noonUtc);
        month.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(4, month.get(Calendar.MONTH));
        assertEquals("2018-07-23", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(month.getTime()));
    }

    @Test
    public void firstRunWritesDefaultsAndTheServerTranslationsWin() {
        signedInGuest();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> PreferenceHelper.getString(splash, "translatorfa") != null);

        assertTrue(PreferenceHelper.getBoolean(splash, splash.getString(R.string.preference_play_voice_key), false));
        assertEquals(1080, PreferenceHelper.getInt(splash, splash.getString(R.string.preference_learning_notification_time_key), -1));
        assertEquals("Enter your mobile number to sign up",
                Translator.translate(splash, "input_your_phone_number", "fa", R.string.yes));
        assertEquals(splash.getString(R.string.yes), Translator.translate(splash, "no_such_text", "fa", R.string.yes));
    }

    @Test
    public void tutorialNextWalksThePagesThenCloses() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        for (int page = 1; page <= 3; page++) {
            tutorial.findViewById(R.id.ivNext).performClick();
            assertEquals(page, tutorial.viewPager.getCurrentItem());
        }
        tutorial.findViewById(R.id.ivNext).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
