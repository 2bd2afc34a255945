/*
 * Robolectric tests that drive the app's account screens end to end: the profile and avatar,
 * payment history and discount codes, teacher questions, the progress chart, settings, the daily
 * reminder and push notifications. Each test stores a member profile in shared preferences, opens
 * real activities with their intents, clicks their views, and polls with waitFor until background
 * replies reach the UI. Server-side effects are checked by reading the member JSONObject and the
 * static maps on AccountApi and AuthApi, such as tickets, purchases and pushTokens. Intents
 * started by one screen are fed into the next, and results are passed back through the shadow
 * activity, so the tests follow the same path as the app's own navigation.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.db.chart.view.StackBarChartView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.taldetia.college.backend.AccountApi;
import com.taldetia.college.backend.AuthApi;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;
import com.taldetia.college.libs.SpeechPlayer;
import com.taldetia.college.preference.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Calendar;

public class AccountTest extends AppTestBase {

    /**
     * Used as the member's phone number; the profile screen is expected to show it converted to
     * Persian digits.
     */
    private static final String PHONE = "09121234567";

    /** A signed-up member with this question credit, stored as the app stores it. */
    private JSONObject signedInMember(int credit) throws Exception {
        // Marks the guest as a confirmed member with this phone and credit; later assertions read
        // server-side changes, such as the new email or used credit, straight from the returned
        // object.
        JSONObject user = signedInGuest().put("confirmed", true).put("phone_number", PHONE).put("credit", credit);
        // commit() writes synchronously, so the profile is in preferences before any activity
        // under test reads it; apply() could leave the write pending.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("userProfile", user.toString()).commit();
        return user;
    }

    @Before
    public void appStartsInPersian() {
        // BaseActivity.language is static and survives across tests, and the settings test
        // switches it to "en", so each test resets it to Persian, which the digit assertions
        // expect.
        BaseActivity.language = "fa";
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out and its start-up requests are sent before the caller gets it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        // A one-slot array lets the polling lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MaterialDialog latestDialog() {
        // Waits for a MaterialDialog that is actually showing; another kind of dialog, or one
        // already dismissed, keeps the poll going.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static RecyclerView listWith(Activity activity, int id, int rows) {
        RecyclerView list = activity.findViewById(id);
        // Waits until the list has bound exactly this many rows, which happens only after the
        // screen's data has arrived; a different count keeps the poll going.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /**
     * The profile refuses a malformed email with a toast and changes nothing, then accepts a valid
     * one and updates the server copy, the static userProfile, the saved preferences and the
     * activity result.
     */
    @Test
    public void theProfileSavesNameAndEmailButRefusesABadEmail() throws Exception {
        JSONObject user = signedInMember(3);
        // as the unit list opens it (request 101)
        ProfileActivity profile = open(new Intent(context(), ProfileActivity.class), ProfileActivity.class);
        // The screen shows the phone and credit in Persian digits because the language is "fa", so
        // the expected strings are converted the same way.
        assertEquals(CommonUtils.toPersianDigitsString(PHONE), text(profile, R.id.tvMobile));
        assertTrue(text(profile, R.id.tvCreditStatus).contains(CommonUtils.toPersianDigitsString("3")));

        // no name nor e-mail yet: the form opens for editing
        ((EditText) profile.findViewById(R.id.txtFirstName)).setText("Sara");
        ((EditText) profile.findViewById(R.id.txtLastName)).setText("Ahmadi");
        ((EditText) profile.findViewById(R.id.txtEmail)).setText("sara@mail");
        profile.findViewById(R.id.btnSave).performClick();
        assertEquals(profile.getString(R.string.enterTheCorrectEmailWarning), ShadowToast.getTextOfLatestToast());
        // first_name still being empty shows that the refused save never reached the member
        // object.
        assertEquals("", user.getString("first_name"));

        ((EditText) profile.findViewById(R.id.txtEmail)).setText("sara@mail.com");
        profile.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Sara Ahmadi".equals(text(profile, R.id.tvFullName)));
        assertEquals("sara@mail.com", user.getString("email"));
        assertEquals("Sara", BaseActivity.userProfile.getFirstName());
        assertEquals("Ahmadi", new JSONObject(PreferenceHelper.getString(profile, "userProfile")).getString("last_name"));
        // After a successful save the profile returns RESULT_OK, and the email field is expected
        // to be locked afterwards.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertFalse(profile.findViewById(R.id.txtEmail).isEnabled());
    }

    /**
     * The avatar path runs from the source chooser to the gallery pick, the crop screen, the
     * upload and the confirmed delete, with the button label flipping between delete and change.
     */
    @Test
    public void aPickedAvatarIsCroppedUploadedAndDeleted() throws Exception {
        JSONObject user = signedInMember(0);
        ProfileActivity profile = open(new Intent(context(), ProfileActivity.class), ProfileActivity.class);
        profile.findViewById(R.id.ivAvatar).performClick();
        RecyclerView sources = latestDialog().getRecyclerView();
        // The chooser lists two sources; the first one is expected to start an ACTION_PICK intent.
        waitFor(() -> sources.getChildCount() == 2);
        sources.getChildAt(0).performClick();
        Intent gallery = nextStarted(profile);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 300 by 200 PNG is written so the crop screen has an image to decode; PNG
            // ignores the quality of 100.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the picked file's URI as the gallery result makes the profile start
        // CropActivity, whose intent is then opened directly.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextStarted(profile);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropActivity cropper = open(crop, CropActivity.class);
        cropper.findViewById(R.id.btnCrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The crop result points to a file that must be non-empty, showing that a cropped image
        // was actually written.
        assertTrue(new File(cropped.getData().getPath()).length() > 0);

        // Passing the crop result back to the profile triggers the upload; profile_picture becomes
        // non-empty only when the server has stored it.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, cropped);
        waitFor(() -> !user.optString("profile_picture").isEmpty());
        waitFor(() -> profile.getString(R.string.str_delete_avatar).equals(text(profile, R.id.btnDeleteAvatar)));
        assertEquals(user.getString("profile_picture"), BaseActivity.userProfile.getProfilePicture());

        profile.findViewById(R.id.btnDeleteAvatar).performClick();
        // Deleting takes a confirmation; only the positive button clears profile_picture on the
        // server and in the saved profile.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> user.optString("profile_picture").isEmpty());
        waitFor(() -> profile.getString(R.string.str_change_profile_picture).equals(text(profile, R.id.btnDeleteAvatar)));
        assertEquals("", new JSONObject(PreferenceHelper.getString(profile, "userProfile")).getString("profile_picture"));
    }

    /**
     * A paid purchase and one unused discount code show in payment history and in the code list,
     * and tapping the code opens the purchase screen carrying it.
     */
    @Test
    public void thePaymentsAndDiscountCodesListTheStandInsEntries() throws Exception {
        JSONObject user = signedInMember(0);
        // a purchase marked paid by test code (the stand-in takes no payment)
        AuthApi.purchases.put(9000L, new JSONObject().put("id", 9000L).put("key", user.getString("key")).put("state", "successful")
                .put("package", new JSONObject().put("id", 2).put("name", "three_months").put("price", 700000)));
        // Gives the member an unused code named WELCOME10, which the profile counts and the code
        // list shows.
        AccountApi.giveCode(user, "WELCOME10", "Welcome gift", 50000, 0);
        // The member is saved again after the purchase and the code are added, so the screens read
        // the member as it now stands.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("userProfile", user.toString()).commit();

        PaymentHistoryActivity payments = open(new Intent(context(), PaymentHistoryActivity.class), PaymentHistoryActivity.class);
        View order = listWith(payments, R.id.rvPackages, 1).getChildAt(0);
        assertEquals("Three months", text(order, R.id.tvTitle));
        // The price of 700000 is expected with grouping separators, as "700,000" followed by the
        // currency text.
        assertTrue(text(order, R.id.tvPrice).startsWith("700,000"));
        assertEquals(View.GONE, payments.findViewById(R.id.panelNoData).getVisibility());

        ProfileActivity profile = open(new Intent(context(), ProfileActivity.class), ProfileActivity.class);
        // The unused-code count is expected to begin with 1, the single code given above.
        assertTrue(text(profile, R.id.tvUnusedDiscountCode).startsWith("1 "));
        profile.findViewById(R.id.panelDiscountCode).performClick();
        DiscountCodesActivity codes = open(nextStarted(profile), DiscountCodesActivity.class);
        View code = listWith(codes, R.id.rvCodes, 1).getChildAt(0);
        assertEquals("WELCOME10", text(code, R.id.tvDiscountCode));
        assertEquals(codes.getString(R.string.notUsed), text(code, R.id.tvStatus));

        // Tapping an unused code is expected to open AuthenticationActivity with the code in the
        // discountCode extra, so the purchase can apply it.
        code.performClick();
        Intent purchase = nextStarted(codes);
        assertEquals(AuthenticationActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("WELCOME10", purchase.getStringExtra(ParamKey.discountCode.name()));
    }

    /** The teacher screen as the unit list opens it (request 1005). */
    private QuestionTeacherActivity openQuestions() throws Exception {
        // The support contact is passed as a JSON string under the support extra, and the unit id
        // as a long.
        Intent intent = new Intent(context(), QuestionTeacherActivity.class)
                .putExtra(ResponseField.unit_id.name(), 11L)
                .putExtra(ResponseField.support.name(), new JSONObject().put("first_name", "Sara").toString());
        return open(intent, QuestionTeacherActivity.class);
    }

    /**
     * Fills the message box and taps send, the same way a user would.
     */
    private static void send(TeacherChatActivity chat, String message) {
        ((EditText) chat.findViewById(R.id.txtMessage)).setText(message);
        chat.findViewById(R.id.btnSend).performClick();
    }

    /**
     * A member with two credits asks a question, which costs one credit; the teacher's voice
     * answer marks the ticket unread, opening it clears that, the audio plays, and a reply adds a
     * third message.
     */
    @Test
    public void aQuestionIsAskedAnsweredWithAudioAndReplied() throws Exception {
        JSONObject user = signedInMember(2);
        QuestionTeacherActivity questions = openQuestions();
        waitFor(() -> questions.findViewById(R.id.panelNoData).getVisibility() == View.VISIBLE);
        questions.findViewById(R.id.btnNewQuestion).performClick();
        Intent ask = nextStarted(questions);
        assertTrue(ask.getBooleanExtra(ResponseField.new_message.name(), false));
        TeacherChatActivity chat = open(ask, TeacherChatActivity.class);

        // An empty message is refused with the required-fields toast and creates no ticket.
        send(chat, "");
        assertEquals(chat.getString(R.string.msg_error_required_fields), ShadowToast.getTextOfLatestToast());
        send(chat, "How do I say hello?");
        waitFor(() -> AccountApi.tickets.values().stream().anyMatch(t -> t.optString("key").equals(user.optString("key"))));
        // The new ticket is the one whose key matches the member's; its id is used to answer it
        // and to open it later.
        long ticket = AccountApi.tickets.values().stream().filter(t -> t.optString("key").equals(user.optString("key")))
                .findFirst().get().getLong("id");
        assertEquals(1, user.getInt("credit"));

        // the teacher answers with a voice message; the list marks the ticket unread
        AccountApi.answer(backend, ticket, "Listen to this", true);
        // Returning RESULT_OK from the chat makes the question list reload and show the answered
        // ticket.
        shadowOf(questions).receiveResult(ask, Activity.RESULT_OK, null);
        View row = listWith(questions, R.id.rvTickets, 1).getChildAt(0);
        waitFor(() -> row.findViewById(R.id.vUnread).getVisibility() == View.VISIBLE);
        // The question screen's own result reports one new message under new_message.
        assertEquals(1, shadowOf(questions).getResultIntent().getIntExtra(ResponseField.new_message.name(), 0));

        row.performClick();
        Intent open = nextStarted(questions);
        assertEquals(ticket, open.getLongExtra(ResponseField.ticket.name(), 0));
        TeacherChatActivity answer = open(open, TeacherChatActivity.class);
        // Two rows are expected: the question and the teacher's answer.
        RecyclerView messages = listWith(answer, R.id.recyclerView, 2);
        // Opening the ticket clears its unread flag on the server.
        waitFor(() -> !AccountApi.tickets.get(ticket).optBoolean("unread"));
        String audio = AccountApi.tickets.get(ticket).getJSONArray("ticketmessage_set").getJSONObject(1).getString("audio");
        // Registers the answer's audio URI with ShadowMediaPlayer as a 3000 ms clip that takes 10
        // ms to prepare; without this, the shadow player has no media to prepare for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(answer, Uri.parse(audio)), new ShadowMediaPlayer.MediaInfo(3000, 10));
        // frames only as the clock moves, so the loading arc's endless animation can't hold the looper
        ShadowChoreographer.setPaused(true);
        messages.getChildAt(1).findViewById(R.id.btnPlayPause).performClick();
        MediaPlayer[] player = new MediaPlayer[1];
        // mediaPlayer is a private field of the chat screen, read by reflection; the poll ends
        // once the player exists and is playing.
        waitFor(() -> (player[0] = ReflectionHelpers.getField(answer, "mediaPlayer")) != null && player[0].isPlaying());

        send(answer, "Thanks!");
        waitFor(() -> AccountApi.tickets.get(ticket).optJSONArray("ticketmessage_set").length() == 3);
    }

    /**
     * Two messages sent before the first has created its ticket must end up in one ticket with two
     * messages, not in two tickets.
     */
    @Test
    public void aSecondMessageSentWhileTheQuestionIsCreatedJoinsItsTicket() throws Exception {
        JSONObject user = signedInMember(2);
        QuestionTeacherActivity questions = openQuestions();
        questions.findViewById(R.id.btnNewQuestion).performClick();
        TeacherChatActivity chat = open(nextStarted(questions), TeacherChatActivity.class);

        send(chat, "How do I say hello?");
        send(chat, "And goodbye?");
        waitFor(() -> AccountApi.tickets.values().stream().anyMatch(t -> t.optString("key").equals(user.optString("key"))
                && t.optJSONArray("ticketmessage_set").length() == 2));
    }

    /**
     * With no credit, sending shows the first-payment warning instead; its positive button opens
     * the purchase screen on page 1, and no ticket is created.
     */
    @Test
    public void aMemberWithoutCreditGetsTheWarningInsteadOfSending() throws Exception {
        signedInMember(0);
        QuestionTeacherActivity questions = openQuestions();
        questions.findViewById(R.id.btnNewQuestion).performClick();
        TeacherChatActivity chat = open(nextStarted(questions), TeacherChatActivity.class);
        int before = AccountApi.tickets.size();

        send(chat, "May I ask?");
        MaterialDialog warning = latestDialog();
        assertEquals(chat.getString(R.string.finishCreditWarningFirstPayment), warning.getContentView().getText().toString());
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        Intent payment = nextStarted(chat);
        assertEquals(AuthenticationActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(1, payment.getIntExtra(ParamKey.PagePosition.name(), 0));
        // An unchanged ticket count shows that the refused message never reached the server.
        assertEquals(before, AccountApi.tickets.size());
    }

    /**
     * Graded tests and today's visit must show as skill rings, a chart column for unit 1 and a
     * visited day in the Persian month calendar.
     */
    @Test
    public void theProgressChartShowsTheGradedUnitTodayAndTheSkills() throws Exception {
        JSONObject user = signedInMember(0);
        // the first session's two tests done (all right, then one of three right) and today's
        // visit, reported as the exercise result page and the home screen report them
        JSONArray all = new JSONArray(), third = new JSONArray();
        // Eleven answers, question ids 111301 to 111311, all graded correct, make up the fully
        // right first test.
        for (int id = 1; id <= 11; id++) {
            all.put(new JSONObject().put("question_id", 111300 + id).put("grade", "correct"));
        }
        third.put(new JSONObject().put("question_id", 111405).put("grade", "correct"));
        // The grade endpoint takes the test id and language; these reports go through ApiClient,
        // the same way the app's screens send them.
        report(String.format(AppConfig.ApiEndpoints.TEST_GRADE, 1113, "fa"), user, all);
        report(String.format(AppConfig.ApiEndpoints.TEST_GRADE, 1114, "fa"), user, third);
        report(AppConfig.ApiEndpoints.DAILY_VISIT, user, null);

        // as the unit list opens it (request 101)
        ProgressActivity progress = open(new Intent(context(), ProgressActivity.class), ProgressActivity.class);
        CircularProgressBar listening = progress.findViewById(R.id.progressListening);
        waitFor(() -> listening.getProgress() == 100);
        // With one test fully right and the other one third right, reading and writing are
        // expected at 66 and listening and speaking at 100; the third argument is the float delta.
        assertEquals(66, ((CircularProgressBar) progress.findViewById(R.id.progressReading)).getProgress(), 0);
        assertEquals(66, ((CircularProgressBar) progress.findViewById(R.id.progressWriting)).getProgress(), 0);
        assertEquals(100, ((CircularProgressBar) progress.findViewById(R.id.progressSpeaking)).getProgress(), 0);

        // unit 1 at 66: a column of the 50 to 69 set
        StackBarChartView chart = progress.findViewById(R.id.barChart);
        // The chart holds three data sets; unit 1's column at 66 is in set 1, while set 0 has 0
        // for the same column.
        assertEquals(3, chart.getData().size());
        assertEquals(CommonUtils.toPersianDigitsString("1"), chart.getData().get(1).getLabel(0));
        assertEquals(66, chart.getData().get(1).getValue(0), 0);
        assertEquals(0, chart.getData().get(0).getValue(0), 0);

        // the month of the Persian calendar: its days, today visited with a session passed
        String today = AccountApi.jalali(LocalDate.now());
        // The Persian date string is read as an eight-character year-and-month prefix followed by
        // the day of the month.
        int dayOfMonth = Integer.parseInt(today.substring(8));
        int monthLength = 0;
        // Counts the days in the current Persian month by starting on its first day (today minus
        // dayOfMonth - 1 days) and stepping forward until the prefix changes; if today is day 5,
        // the count starts four days back.
        while (AccountApi.jalali(LocalDate.now().minusDays(dayOfMonth - 1).plusDays(monthLength)).startsWith(today.substring(0, 8))) {
            monthLength++;
        }
        RecyclerView calendar = progress.findViewById(R.id.calendarRecyclerView);
        int shown = 0;
        View todayCell = null;
        // The first seven children are skipped, so only the day cells are examined; blank cells
        // pad the grid before and after the month's days.
        for (int i = 7; i < calendar.getChildCount(); i++) {
            String text = text(calendar.getChildAt(i), R.id.tvText);
            shown += text.isEmpty() ? 0 : 1;
            if (text.equals(CommonUtils.toPersianDigits(dayOfMonth))) {
                todayCell = calendar.getChildAt(i);
            }
        }
        assertEquals(monthLength, shown);
        // The blank padding in the whole rows must be less than a week: for example, 35 cells
        // holding 31 days leave 4 blanks.
        assertTrue((calendar.getChildCount() - 7) / 7 * 7 - shown < 7);
        // Today's cell shows the passed mark, because of the visit reported for today together
        // with a graded session.
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.ivPassed).getVisibility());

        progress.findViewById(R.id.ivInfoChart).performClick();
        // The info dialog is expected to show the chart help text with its digits converted to
        // Persian.
        assertEquals(CommonUtils.toPersianDigitsString(progress.getString(R.string.chartProgressInfo)),
                latestDialog().getContentView().getText().toString());
    }

    /**
     * Opening the home screen reports today's visit by itself, and its progress button opens the
     * chart with the listening skill filled.
     */
    @Test
    public void theProgressButtonOfHomeShowsTheSkillsAfterTodaysVisit() throws Exception {
        JSONObject user = signedInMember(0);
        JSONArray all = new JSONArray();
        for (int id = 1; id <= 11; id++) {
            all.put(new JSONObject().put("question_id", 111300 + id).put("grade", "correct"));
        }
        report(String.format(AppConfig.ApiEndpoints.TEST_GRADE, 1113, "fa"), user, all);
        // the home screen (in Persian) reports today's visit, then its progress button opens the chart
        MainActivity main = open(new Intent(context(), MainActivity.class), MainActivity.class);
        // visit_days appearing on the server's member record shows that the home screen sent its
        // visit report.
        waitFor(() -> backend.users.get(user.optString("key")).has("visit_days"));
        main.findViewById(R.id.imgProgress).performClick();
        ProgressActivity progress = open(nextStarted(main), ProgressActivity.class);
        CircularProgressBar listening = progress.findViewById(R.id.progressListening);
        waitFor(() -> listening.getProgress() == 100);
    }

    /** Sends a report as the app's screens do (JSON answers, or a plain authorised call). */
    private static void report(String url, JSONObject user, JSONArray answers) throws Exception {
        // The member's key is sent as the Authorization parameter; the answers, when given, go as
        // one JSON string under the json parameter.
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), user.getString("key"));
        if (answers != null) {
            values.put(ParamKey.json.name(), new JSONObject().put("answers", answers).toString());
        }
        ServerResponse[] reply = new ServerResponse[1];
        // The reply arrives on a callback, so it is caught in a one-slot array and polled; any
        // status other than 200 fails the test.
        ApiClient.sendInBackground(context(), url, values, response -> reply[0] = response);
        waitFor(() -> reply[0] != null);
        assertEquals(200, reply[0].getStatusCode());
    }

    /**
     * Searches only the rows the preference list has currently bound, comparing each row's title
     * with the string resource, and clicks the first row that matches.
     */
    private static void clickPreference(PreferenceFragmentCompat settings, int title) {
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.title);
            if (row != null && row.getText().toString().equals(settings.getString(title))) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // A title that has no bound row fails the test at once instead of letting a later wait
        // time out.
        throw new AssertionError("no row " + settings.getString(title));
    }

    private static PreferenceFragmentCompat openSettings() {
        // as the drawer's settings item opens it
        SettingsActivity settings = open(new Intent(context(), SettingsActivity.class), SettingsActivity.class);
        // The settings fragment is hosted in activity_settings_fragment_area and is cast to the
        // support preference fragment.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.activity_settings_fragment_area);
    }

    /**
     * Opens a preference's dialog by clicking its row and returns the dialog's decor view so the
     * caller can find the dialog's own widgets.
     */
    private static View openDialog(PreferenceFragmentCompat settings, int title) {
        clickPreference(settings, title);
        DialogFragment[] dialog = new DialogFragment[1];
        // The preference library adds its dialog fragment under this fixed tag; the poll also
        // waits for the fragment's Dialog, which exists only after the fragment has been shown.
        waitFor(() -> (dialog[0] = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")) != null && dialog[0].getDialog() != null);
        return dialog[0].getDialog().getWindow().getDecorView();
    }

    /**
     * Picking the second language switches the app to English and saves it; a speech speed of 80
     * set on the seek bar is saved and reaches the text-to-speech engine as a rate parameter of
     * 160.
     */
    @Test
    public void theLanguageAndTheSpeechSpeedChosenAreTheOnesUsed() throws Exception {
        signedInMember(0);
        PreferenceFragmentCompat settings = openSettings();
        clickPreference(settings, R.string.pref_language);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Activity screen = settings.getActivity();
        // Item 1 of the language list is expected to be English, as the following assertions
        // check.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        waitFor(() -> BaseActivity.language.equals("en"));
        assertEquals("en", PreferenceHelper.getString(screen, screen.getString(R.string.preference_ui_language_key)));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("en", screen.getResources().getConfiguration().locale.getLanguage());

        // Settings are opened again so the speech-speed dialog belongs to a screen built after the
        // language change.
        PreferenceFragmentCompat rebuilt = openSettings();
        BaseActivity activity = (BaseActivity) rebuilt.getActivity();
        View speed = openDialog(rebuilt, R.string.pref_speech_speed);
        ((SeekBar) speed.findViewById(R.id.preference_speech_speed_seek_bar)).setProgress(80);
        speed.findViewById(R.id.preference_button_accept).performClick();
        // Running the main looper lets the accept handler finish saving before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, PreferenceHelper.getInt(activity, activity.getString(R.string.preference_learning_speech_speed_key), 0));
        // Building a SpeechPlayer sets up the static textToSpeech with the saved speed; the
        // engine's private mParams bundle is read by reflection to see the rate it was given.
        new SpeechPlayer(activity);
        Bundle params = ReflectionHelpers.getField(SpeechPlayer.textToSpeech, "mParams");
        assertEquals(160, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    /**
     * Returns today's local midnight plus the given minutes in milliseconds; 570 minutes (9:30)
     * gives midnight plus 34,200,000.
     */
    private static long todayAt(int minutes) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis() + minutes * 60000L;
    }

    /** The reminder's next run: today at that time, or tomorrow when it has already passed. */
    private static long nextAt(int minutes) {
        long time = todayAt(minutes);
        // A time at or before now counts as passed and moves on by one day of 86,400,000 ms.
        return time <= System.currentTimeMillis() ? time + 86400000L : time;
    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday); slot 0 is
     * padding and never used.
     */
    private static final int[] DAY_LABELS = {0, R.id.tvSun, R.id.tvMon, R.id.tvTue, R.id.tvWen, R.id.tvThu, R.id.tvFri, R.id.tvSat};

    /** Sets the reminder time in the time dialog, toggling today's weekday, and accepts. */
    private static void setReminder(PreferenceFragmentCompat settings, int hour, int minute) {
        View dialog = openDialog(settings, R.string.pref_reminder_time);
        TimePicker picker = dialog.findViewById(R.id.preference_time_picker_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Clicking today's label toggles it, so a first call leaves today out and a second call
        // puts it back.
        dialog.findViewById(DAY_LABELS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]).performClick();
        dialog.findViewById(R.id.preference_button_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the earliest scheduled alarm, then runs the main looper so its receiver posts or skips
     * the notification.
     */
    private static void fire(ShadowAlarmManager alarms) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turning the reminder on arms an 18:00 alarm and saves daily_notification on the server;
     * moving it to 9:30 with today left out fires silently, while with today chosen it posts
     * notification 110, whose disable action clears the setting, the notification and the alarm.
     */
    @Test
    public void theDailyReminderIsArmedPostedOnItsDaysAndTurnedOff() throws Exception {
        JSONObject user = signedInMember(0);
        PreferenceFragmentCompat settings = openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));

        clickPreference(settings, R.string.pref_daily_reminder);
        // Turning the reminder on is expected to schedule its first run for 18:00, today or
        // tomorrow, as nextAt works it out.
        assertEquals(nextAt(18 * 60), alarms.peekNextScheduledAlarm().triggerAtTime);
        // The server's config may hold daily_notification as a boolean or as a string, so the
        // value is compared as text.
        waitFor(() -> user.optJSONObject("config") != null && "true".equals(String.valueOf(user.optJSONObject("config").opt("daily_notification"))));

        // 9:30, today left out: the alarm moves and fires without a notification
        setReminder(settings, 9, 30);
        // A delta of 999 ms lets the scheduled time differ from nextAt by up to just under a
        // second.
        assertEquals(nextAt(9 * 60 + 30), alarms.peekNextScheduledAlarm().triggerAtTime, 999);
        fire(alarms);
        assertNull(notifications.getNotification(110));

        // today chosen again: the reminder is posted, its disable action turns it off
        setReminder(settings, 9, 30);
        fire(alarms);
        Notification reminder = notifications.getNotification(110);
        assertEquals(settings.getString(R.string.remember_notification_title), reminder.extras.getString(Notification.EXTRA_TITLE));
        // After posting, the reminder is expected to be scheduled again for a later run.
        assertNotNull(alarms.peekNextScheduledAlarm());
        // The first action of the notification is the disable action; sending its PendingIntent
        // and running the looper performs it.
        reminder.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.getBoolean(settings.getActivity(), settings.getString(R.string.preference_learning_notification_key), true));
        assertNull(notifications.getNotification(110));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Builds a RemoteMessage from alternating key and value strings; an odd count would throw when
     * reading data[i + 1].
     */
    private static RemoteMessage push(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static Intent tap(int id) {
        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // The shadow PendingIntent keeps the intent it wraps, which is the intent a tap on the
        // notification would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * A fresh start registers the push token with the device's android_id; each push opens its own
     * screen with its own extras, and deliveries and openings are reported.
     */
    @Test
    public void pushesOpenTheirScreensWithTheirOwnExtrasAndAreReported() throws Exception {
        // a fresh start: the token made at start-up reaches the backend, with the android_id and no user yet
        Robolectric.buildActivity(SplashActivity.class).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token comes from FirebaseInstanceId; the poll waits until the splash screen's
        // start-up has sent it to the backend.
        waitFor(() -> AccountApi.pushTokens.containsKey(token));
        JSONObject reports = AccountApi.pushTokens.get(token);
        assertEquals(NetworkUtils.getAndroidId(context()), reports.getString("android_id"));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The two ticket_answered pushes have different ids and data, so each notification must
        // keep its own ticket extra (42 and 43) and not take the other's.
        service.onMessageReceived(push("id", "7", "type", "ticket_answered", "data", "42", "title", "Your teacher answered", "body", "Open it"));
        service.onMessageReceived(push("id", "8", "type", "ticket_answered", "data", "43", "title", "Another answer", "body", "Open it"));
        service.onMessageReceived(push("id", "9", "type", "web", "data", "https://example.org/news", "title", "News", "body", "Read it"));

        Intent first = tap(7);
        assertEquals(TeacherChatActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(42L, first.getLongExtra(ResponseField.ticket.name(), 0));
        assertEquals(43L, tap(8).getLongExtra(ResponseField.ticket.name(), 0));
        assertEquals(WebViewActivity.class.getName(), tap(9).getComponent().getClassName());
        assertEquals("https://example.org/news", tap(9).getStringExtra(ParamKey.Url.name()));
        // All three deliveries are reported under this token, the first by its id "7".
        waitFor(() -> String.valueOf(reports.optJSONArray("push_delivered")).matches(".*\"7\".*") && reports.optJSONArray("push_delivered").length() == 3);

        open(first, TeacherChatActivity.class);
        // Opening the first push's screen reports only that push as opened.
        waitFor(() -> String.valueOf(reports.optJSONArray("push_opened")).equals("[\"7\"]"));
    }

    @Test
    public void aPushWithAnImageCarriesThePicture() throws Exception {
        // A push with an imageUrl and no type is used; the image is served through the test
        // backend's media URL.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push("id", "11",
                "imageUrl", backend.media("cafe_photo.png"), "title", "New in the cafe", "body", "A new picture"));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The picture is fetched before posting, so the notification appears only after a wait.
        waitFor(() -> shadowOf(manager).getNotification(11) != null);
        // EXTRA_PICTURE is present only when the notification carries the fetched picture.
        assertNotNull(shadowOf(manager).getNotification(11).extras.get(Notification.EXTRA_PICTURE));
        // With no type given, tapping the notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), tap(11).getComponent().getClassName());
    }
}

