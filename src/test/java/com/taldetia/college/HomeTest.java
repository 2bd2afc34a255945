/*
 * Robolectric tests that drive the home screen and every screen it opens, against the backend and
 * preferences set up by AppTestBase. Each test first seeds a user, either with signedInGuest or
 * with a backend user written into the default preferences, and then builds MainActivity.
 * Robolectric does not launch started activities, so a test takes the next started Intent, builds
 * that activity by hand with open, and hands its result back to the opener through receiveResult.
 * The helpers home, unitCard, unitName and sessionSlot reach into the unit gallery and the session
 * panel.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetia.college.Data.DrawerItem;
import com.taldetia.college.backend.AccountApi;
import com.taldetia.college.backend.LessonsApi;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.fragments.DayDiscountDialog;
import com.taldetia.college.libs.multipleChoiseQuestion.PictureMultipleChoice;
import com.taldetia.college.preference.SettingsActivity;
import com.taldetia.galleryview.GalleryView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HomeTest extends AppTestBase {

    /**
     * setup() runs the whole start-up lifecycle, so the returned activity is resumed and its views
     * are inflated.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The home screen as the splash opens it, once the units are on the gallery. */
    private MainActivity home() {
        MainActivity main = open(MainActivity.class, new Intent(context(), MainActivity.class));
        RecyclerView units = ((GalleryView) main.findViewById(R.id.galleryView)).getRecyclerView();
        // findViewHolderForAdapterPosition returns null until a card is laid out, so this waits
        // for a bound first card as well as a non-empty adapter; unitCard relies on that.
        waitFor(() -> units.getAdapter().getItemCount() > 0 && units.findViewHolderForAdapterPosition(0) != null);
        return main;
    }

    private static View unitCard(MainActivity main, int position) {
        return ((GalleryView) main.findViewById(R.id.galleryView)).getRecyclerView()
                .findViewHolderForAdapterPosition(position).itemView;
    }

    private static String unitName(MainActivity main, int position) {
        RecyclerView.ViewHolder card = ((GalleryView) main.findViewById(R.id.galleryView)).getRecyclerView()
                .findViewHolderForAdapterPosition(position);
        // Returns "" while the card is unbound, so a waitFor can poll this without a
        // NullPointerException while the gallery reloads.
        return card == null ? "" : ((TextView) card.itemView.findViewById(R.id.tvSubTitle)).getText().toString();
    }

    private static View sessionSlot(MainActivity main, int slot) {
        // Resolves the slot's id by name, so slot 2 looks up panelSession2, then returns its
        // panelMain child, the view the tests click.
        return main.findViewById(main.getResources().getIdentifier("panelSession" + slot, "id", main.getPackageName()))
                .findViewById(R.id.panelMain);
    }

    @Test
    public void showsTheUnitsOfTheLevelAndOpensFreeSessionsOnly() {
        signedInGuest();
        MainActivity main = home();
        // The guest's level holds two units, and the first one is named "Hello".
        assertEquals(2, ((GalleryView) main.findViewById(R.id.galleryView)).getRecyclerView().getAdapter().getItemCount());
        assertEquals("Hello", unitName(main, 0));

        unitCard(main, 0).performClick();
        waitFor(() -> main.findViewById(R.id.panelSessions).getVisibility() == View.VISIBLE);
        // Slot 2 must show its lock icon, which marks it as a paid session.
        assertEquals(View.VISIBLE, sessionSlot(main, 2).findViewById(R.id.ivLock).getVisibility());

        sessionSlot(main, 1).performClick();
        Intent session = shadowOf(main).getNextStartedActivity();
        assertEquals(SessionViewActivity.class.getName(), session.getComponent().getClassName());
        // The session travels as a JSON string extra, so the test matches its id inside that text.
        assertTrue(session.getStringExtra("session").contains("\"id\":111"));

        sessionSlot(main, 2).performClick();
        // A locked slot opens the discount dialog rather than a session. The intent from slot 1
        // was already taken, so the null below shows that nothing else was started.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(DayDiscountDialog.class.getCanonicalName()) != null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aNewGuestFromTheSplashSeesTheUnreadTicketBadgeAndTheDiscountTileCountingDown() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash signs in a new guest and finishes. The guest's key is then read back from the
        // stored profile.
        waitFor(splash::isFinishing);
        JSONObject user = backend.users.get(new JSONObject(PreferenceHelper.getString(splash, "userProfile")).getString("key"));
        user.put("credit", 1);
        // Creates a support ticket over plain HTTP, with the guest's token, for unit 11. The reply
        // JSON carries the new ticket id under "ticket".
        okhttp3.Response created = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(backend.baseUrl() + "/v1/ticket/create").header("Authorization", "Token " + user.getString("key"))
                .post(new okhttp3.FormBody.Builder().add("unit_id", "11").add("first_message_text", "Why?").build()).build()).execute();
        // A reply on that ticket is what the badge should count, as "1".
        AccountApi.answer(backend, new JSONObject(created.body().string()).getLong("ticket"), "Because.", false);

        MainActivity main = home();
        TextView badge = (TextView) main.findViewById(R.id.tvUnreadMessage);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        unitCard(main, 0).performClick();
        waitFor(() -> main.findViewById(R.id.panelSessions).getVisibility() == View.VISIBLE);
        View tile = main.findViewById(R.id.panelSession9);
        // The discount tile stays hidden until the guest has been in a session.
        assertEquals(View.INVISIBLE, tile.getVisibility());
        // the tile shows once the guest has been in a session
        sessionSlot(main, 1).performClick();
        Intent session = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(SessionViewActivity.class, session).setup();
        // Even a cancelled result from the session screen is enough to show the tile.
        shadowOf(main).receiveResult(session, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, tile.getVisibility());
        // the stand-in's three days, counting down; one task at a time, as idling the looper here
        // runs the frames and ticks of all three days at once
        TextView title = (TextView) tile.findViewById(R.id.tvTitle);
        // Runs single tasks, at most 1000, until the title shows the expected prefix. The cap lets
        // the assert below fail instead of the test hanging.
        for (int i = 0; i < 1000 && !title.getText().toString().startsWith("\u06F7\u06F1:\u06F5"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        String first = title.getText().toString();
        // Then steps until the text changes once, which is the next tick of the countdown.
        for (int i = 0; i < 1000 && title.getText().toString().equals(first); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(first.startsWith("\u06F7\u06F1:\u06F5"));
        // The later text sorts below the first, which means the count went down.
        assertTrue(title.getText().toString().compareTo(first) < 0);

        tile.findViewById(R.id.panelMain).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra defaults to 0, so the check fails unless the page position 1 was really
        // passed.
        assertEquals(1, next.getIntExtra(ParamKey.PagePosition.name(), 0));
    }

    @Test
    public void loggingOutFromTheProfileStartsOverAsAGuest() throws Exception {
        JSONObject member = backend.newUser(false);
        // commit() writes synchronously, so the profile and level 1 are stored before the home
        // screen is built.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("userProfile", member.toString())
                .putInt("level", 1).commit();
        MainActivity main = home();
        main.findViewById(R.id.tvProfile).performClick();
        Intent profileIntent = shadowOf(main).getNextStartedActivity();
        ProfileActivity profile = open(ProfileActivity.class, profileIntent);
        profile.findViewById(R.id.tvLogout).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertTrue(profile.isFinishing());

        // Hands the profile's result to the home screen, which reacts by starting the splash again
        // and clearing the stored profile.
        shadowOf(main).receiveResult(profileIntent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(PreferenceHelper.getStringOrDefault(main, "userProfile", "").isEmpty());
        // The key is copied into a local so that the lambda can capture it. The backend record
        // must be dropped after logout.
        String key = member.getString("key");
        waitFor(() -> !backend.users.containsKey(key));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        JSONObject member = backend.newUser(false);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("userProfile", member.toString()).putInt("level", 1).commit();
        MainActivity main = home();

        // Maps drawer item ids to the expected component class name, or to the intent action for
        // the share chooser and the view link, which carry no component.
        Map<Integer, String> screens = new HashMap<>();
        screens.put(14, AuthenticationActivity.class.getName());
        screens.put(5, TutorialListActivity.class.getName());
        screens.put(8, VideoDownloadActivity.class.getName());
        screens.put(6, SettingsActivity.class.getName());
        screens.put(2, Intent.ACTION_CHOOSER);
        screens.put(13, DiscountCodesActivity.class.getName());
        screens.put(9, PaymentHistoryActivity.class.getName());
        screens.put(11, ContactActivity.class.getName());
        screens.put(4, AboutUsActivity.class.getName());
        screens.put(3, ContactActivity.class.getName());
        screens.put(17, Intent.ACTION_VIEW);
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        // Twelve items: the eleven ids in the map plus the update check, 16.
        assertEquals(12, drawer.getAdapter().getCount());
        Map<Integer, Intent> opened = new HashMap<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            int id = ((DrawerItem) drawer.getAdapter().getItem(i)).getId();
            if (id == 16)
                continue; // the update check: see below
            // Passes a null view with the position as both position and id. Each item must start
            // an activity here, or the next line gets null.
            drawer.performItemClick(null, i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            opened.put(id, intent);
            assertEquals(screens.get(id), intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        // The sign-in item opens AuthenticationActivity on page 1.
        assertEquals(1, opened.get(14).getIntExtra(ParamKey.PagePosition.name(), 0));

        // Ids 3 and 11 both open ContactActivity; the test uses the intent from item 3.
        ContactActivity contact = open(ContactActivity.class, opened.get(3));
        contact.findViewById(R.id.btnContactPhone).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone button dials the support number from resources as a tel: URI.
        assertEquals("tel:" + contact.getString(R.string.support_number), dial.getData().toString());

        TutorialListActivity tutorials = open(TutorialListActivity.class, opened.get(5));
        tutorials.findViewById(R.id.btnTutorialVideo).performClick();
        assertEquals(TutorialVideoActivity.class.getName(), shadowOf(tutorials).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenLevelIsStoredAndTheHomeScreenReloadsIt() {
        signedInGuest();
        MainActivity main = home();
        // The right toolbar icon opens the level picker.
        main.findViewById(R.id.ivIconRightToolbar).performClick();
        Intent levelIntent = shadowOf(main).getNextStartedActivity();
        LevelActivity levels = open(LevelActivity.class, levelIntent);
        // the stand-in enables levels 1..3: level 4 stays grey
        waitFor(() -> ((TextView) levels.findViewById(R.id.tvTitle3)).getCurrentTextColor() == levels.getResources().getColor(R.color.colorAccent));
        assertEquals(levels.getResources().getColor(R.color.darkGrayText), ((TextView) levels.findViewById(R.id.tvTitle4)).getCurrentTextColor());

        levels.findViewById(R.id.btnPreIntermediate).performClick();
        // Choosing a level takes a confirmation dialog before the picker stores it and finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertTrue(levels.isFinishing());
        // The pre-intermediate button stores level 2.
        assertEquals(2, PreferenceHelper.getInt(levels, "level", 0));

        shadowOf(main).receiveResult(levelIntent, shadowOf(levels).getResultCode(), shadowOf(levels).getResultIntent());
        // After the result comes back, the home screen reloads, and the first unit becomes the one
        // for level 2.
        waitFor(() -> "At the cafe".equals(unitName(main, 0)));
    }

    @Test
    public void thePlacementTestSetsTheLevelTheAnswersGive() throws Exception {
        signedInGuest();
        PlacementActivity placement = open(PlacementActivity.class, new Intent(context(), PlacementActivity.class));
        // Waits for the progress bar and the first question page.
        waitFor(() -> placement.findViewById(R.id.progress).getVisibility() == View.VISIBLE && page(placement, 0) != null);
        // all of the first seven right, then three right and four wrong: the second block is failed
        for (int i = 0; i < 14; i++) {
            Fragment question = page(placement, i);
            // Each page's arguments hold the question as JSON, with the index of the right option
            // under "answer".
            int answer = new JSONObject(question.getArguments().getString(ParamKey.PlacementQuestion.name())).getInt("answer");
            // Questions 0 to 9 get the right answer. Later ones get the next option round four, so
            // answer 3 becomes 0, which is always a different option.
            int choice = i < 10 ? answer : (answer + 1) % 4;
            ((PictureMultipleChoice) question.getView().findViewById(R.id.multipleChoice)).getItemView(choice).performClick();
            // After the fourteenth answer (i = 13) the pager jumps straight to page 21, the result
            // page, not to page 14.
            final int next = i < 13 ? i + 1 : 21;
            waitFor(() -> page(placement, next) != null && page(placement, next).getView() != null);
        }
        View result = page(placement, 21).getView();
        // The result page names the easy level, and its button stores level 2 and returns
        // RESULT_OK.
        assertEquals(placement.getString(R.string.level_easy), ((TextView) result.findViewById(R.id.tvLevelName)).getText().toString());

        result.findViewById(R.id.btnLevel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(placement).getResultCode());
        assertEquals(2, PreferenceHelper.getInt(placement, "level", 0));
    }

    private static Fragment page(PlacementActivity placement, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // returns null until that page has been created.
        return placement.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    @Test
    public void theUpdateCheckOpensTheUpdateScreenOnlyForANewerVersion() throws Exception {
        signedInGuest();
        MainActivity main = home();
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        int update = drawerPosition(main, 16);

        drawer.performItemClick(null, update, update);
        // A one-element array lets the lambda store the intent it finds, because captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(UpdateWarningActivity.class.getName(), next[0].getComponent().getClassName());
        // The update screen receives the version name and the download URL of the latest version
        // on the backend.
        assertEquals("1.4.0", next[0].getStringExtra("version_name"));

        UpdateWarningActivity warning = open(UpdateWarningActivity.class, next[0]);
        warning.findViewById(R.id.btnOk).performClick();
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping OK queues a DownloadManager request whose URI equals the "url" extra.
        assertEquals(next[0].getStringExtra("url"), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        int code = LessonsApi.latestVersion.getInt("version_code");
        // latestVersion is static and shared, so version_code 1 is set only inside the try. The
        // finally block restores it for the other tests.
        LessonsApi.latestVersion.put("version_code", 1);
        try {
            drawer.performItemClick(null, update, update);
            // With no newer version, the check only shows the up-to-date toast and starts nothing.
            waitFor(() -> main.getString(R.string.str_app_is_updated).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            LessonsApi.latestVersion.put("version_code", code);
        }
    }

    @Test
    public void theFirstRunGoesThroughTheLevelsToHome() {
        signedInGuest();
        // The firstTime extra makes the home screen start the level picker at once and finish.
        MainActivity main = open(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("firstTime", true));
        Intent levelIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LevelActivity.class.getName(), levelIntent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LevelActivity levels = open(LevelActivity.class, levelIntent);
        // Waits until level 1's title has its loaded colour before clicking.
        waitFor(() -> ((TextView) levels.findViewById(R.id.tvTitle1)).getCurrentTextColor() == levels.getResources().getColor(R.color.sessionMediumPass));
        levels.findViewById(R.id.btnElementary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
        // Confirming starts MainActivity exactly once; a second start would show here.
        assertNull(shadowOf(levels).getNextStartedActivity());
    }

    @Test
    public void aSignUpOnThePaymentPageOfTheBadgeShowsTheMemberInTheDrawer() throws Exception {
        JSONObject guest = signedInGuest();
        // Keeps the controller so that the home screen can be paused and resumed after the
        // sign-up.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup();
        MainActivity main = home.get();
        // The shimmering tile opens the discount dialog, and its purchase button starts the
        // payment page.
        main.findViewById(R.id.shimmer_view_container).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(DayDiscountDialog.class.getCanonicalName()) != null);
        main.getSupportFragmentManager().findFragmentByTag(DayDiscountDialog.class.getCanonicalName()).getView()
                .findViewById(R.id.btnPurchase).performClick();
        // the payment page, opened with no request code; the guest signs up from it
        AuthenticationActivity auth = open(AuthenticationActivity.class, shadowOf(main).getNextStartedActivity());
        auth.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> auth.findViewById(R.id.txtPhone) != null);
        // Builds a unique phone number from the guest id: "0938" plus seven zero-padded digits, so
        // id 42 gives 09380000042. Locale.ROOT keeps the digits ASCII.
        String phone = String.format(Locale.ROOT, "0938%07d", guest.getLong("user_id"));
        signUpWithSmsCode(auth, phone);

        // The drawer header shows the member's phone only after the pause and resume.
        home.pause().resume();
        View header = (View) main.findViewById(R.id.ivAvatar).getParent();
        assertEquals(phone, ((TextView) header.findViewById(R.id.tvPhone)).getText().toString());
        // The name line shows the str_profile text.
        assertEquals(main.getString(R.string.str_profile), ((TextView) header.findViewById(R.id.tvName)).getText().toString());
    }
}
