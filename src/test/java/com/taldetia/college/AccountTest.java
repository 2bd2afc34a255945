package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taldetia.college.backend.AccountApi;
import com.taldetia.college.backend.AuthApi;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.preference.RememberReceiver;
import com.taldetia.college.preference.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class AccountTest extends AppTestBase {

    private static final String PHONE = "09121234567";

    /** A signed-up member with this question credit, stored as the app stores it. */
    private JSONObject signedInMember(int credit) throws Exception {
        JSONObject user = signedInGuest().put("confirmed", true).put("phone_number", PHONE).put("credit", credit);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("userProfile", user.toString()).commit();
        return user;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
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
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static RecyclerView listWith(Activity activity, int id, int rows) {
        RecyclerView list = activity.findViewById(id);
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void theProfileSavesNameAndEmailButRefusesABadEmail() throws Exception {
        JSONObject user = signedInMember(3);
        // as the unit list opens it (request 101)
        ProfileActivity profile = open(new Intent(context(), ProfileActivity.class), ProfileActivity.class);
        assertEquals(CommonUtils.toPersianDigitsString(PHONE), text(profile, R.id.tvMobile));
        assertTrue(text(profile, R.id.tvCreditStatus).contains(CommonUtils.toPersianDigitsString("3")));

        // no name nor e-mail yet: the form opens for editing
        ((EditText) profile.findViewById(R.id.txtFirstName)).setText("Sara");
        ((EditText) profile.findViewById(R.id.txtLastName)).setText("Ahmadi");
        ((EditText) profile.findViewById(R.id.txtEmail)).setText("sara@mail");
        profile.findViewById(R.id.btnSave).performClick();
        assertEquals(profile.getString(R.string.enterTheCorrectEmailWarning), ShadowToast.getTextOfLatestToast());
        assertEquals("", user.getString("first_name"));

        ((EditText) profile.findViewById(R.id.txtEmail)).setText("sara@mail.com");
        profile.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Sara Ahmadi".equals(text(profile, R.id.tvFullName)));
        assertEquals("sara@mail.com", user.getString("email"));
        assertEquals("Sara", BaseActivity.userProfile.getFirstName());
        assertEquals("Ahmadi", new JSONObject(PreferenceHelper.getString(profile, "userProfile")).getString("last_name"));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertFalse(profile.findViewById(R.id.txtEmail).isEnabled());
    }

    @Test
    public void aPickedAvatarIsCroppedUploadedAndDeleted() throws Exception {
        JSONObject user = signedInMember(0);
        ProfileActivity profile = open(new Intent(context(), ProfileActivity.class), ProfileActivity.class);
        profile.findViewById(R.id.ivAvatar).performClick();
        RecyclerView sources = latestDialog().getRecyclerView();
        waitFor(() -> sources.getChildCount() == 2);
        sources.getChildAt(0).performClick();
        Intent gallery = nextStarted(profile);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextStarted(profile);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropActivity cropper = open(crop, CropActivity.class);
        cropper.findViewById(R.id.btnCrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertTrue(new File(cropped.getData().getPath()).length() > 0);

        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, cropped);
        waitFor(() -> !user.optString("profile_picture").isEmpty());
        waitFor(() -> profile.getString(R.string.str_delete_avatar).equals(text(profile, R.id.btnDeleteAvatar)));
        assertEquals(user.getString("profile_picture"), BaseActivity.userProfile.getProfilePicture());

        profile.findViewById(R.id.btnDeleteAvatar).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> user.optString("profile_picture").isEmpty());
        waitFor(() -> profile.getString(R.string.str_change_profile_picture).equals(text(profile, R.id.btnDeleteAvatar)));
        assertEquals("", new JSONObject(PreferenceHelper.getString(profile, "userProfile")).getString("profile_picture"));
    }

    @Test
    public void thePaymentsAndDiscountCodesListTheStandInsEntries() throws Exception {
        JSONObject user = signedInMember(0);
        // a purchase marked paid by test code (the stand-in takes no payment)
        AuthApi.purchases.put(9000L, new JSONObject().put("id", 9000L).put("key", user.getString("key")).put("state", "successful")
                .put("package", new JSONObject().put("id", 2).put("name", "three_months").put("price", 700000)));
        AccountApi.giveCode(user, "WELCOME10", "Welcome gift", 50000, 0);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("userProfile", user.toString()).commit();

        PaymentHistoryActivity payments = open(new Intent(context(), PaymentHistoryActivity.class), PaymentHistoryActivity.class);
        View order = listWith(payments, R.id.rvPackages, 1).getChildAt(0);
        assertEquals("Three months", text(order, R.id.tvTitle));
        assertTrue(text(order, R.id.tvPrice).startsWith("700,000"));
        assertEquals(View.GONE, payments.findViewById(R.id.panelNoData).getVisibility());

        ProfileActivity profile = open(new Intent(context(), ProfileActivity.class), ProfileActivity.class);
        assertTrue(text(profile, R.id.tvUnusedDiscountCode).startsWith("1 "));
        profile.findViewById(R.id.panelDiscountCode).performClick();
        DiscountCodesActivity codes = open(nextStarted(profile), DiscountCodesActivity.class);
        View code = listWith(codes, R.id.rvCodes, 1).getChildAt(0);
        assertEquals("WELCOME10", text(code, R.id.tvDiscountCode));
        assertEquals(codes.getString(R.string.notUsed), text(code, R.id.tvStatus));

        code.performClick();
        Intent purchase = nextStarted(codes);
        assertEquals(AuthenticationActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("WELCOME10", purchase.getStringExtra(ParamKey.discountCode.name()));
    }

    /** The teacher screen as the unit list opens it (request 1005). */
    private QuestionTeacherActivity openQuestions() throws Exception {
        Intent intent = new Intent(context(), QuestionTeacherActivity.class)
                .putExtra(ResponseField.unit_id.name(), 11L)
                .putExtra(ResponseField.support.name(), new JSONObject().put("first_name", "Sara").toString());
        return open(intent, QuestionTeacherActivity.class);
    }

    private static void send(TeacherChatActivity chat, String message) {
        ((EditText) chat.findViewById(R.id.txtMessage)).setText(message);
        chat.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void aQuestionIsAskedAnsweredWithAudioAndReplied() throws Exception {
        JSONObject user = signedInMember(2);
        QuestionTeacherActivity questions = openQuestions();
        waitFor(() -> questions.findViewById(R.id.panelNoData).getVisibility() == View.VISIBLE);
        questions.findViewById(R.id.btnNewQuestion).performClick();
        Intent ask = nextStarted(questions);
        assertTrue(ask.getBooleanExtra(ResponseField.new_message.name(), false));
        TeacherChatActivity chat = open(ask, TeacherChatActivity.class);

        send(chat, "");
        assertEquals(chat.getString(R.string.msg_error_required_fields), ShadowToast.getTextOfLatestToast());
        send(chat, "How do I say hello?");
        waitFor(() -> AccountApi.tickets.values().stream().anyMatch(t -> t.optString("key").equals(user.optString("key"))));
        long ticket = AccountApi.tickets.values().stream().filter(t -> t.optString("key").equals(user.optString("key")))
                .findFirst().get().getLong("id");
        assertEquals(1, user.getInt("credit"));

        // the teacher answers with a voice message; the list marks the ticket unread
        AccountApi.answer(backend, ticket, "Listen to this", true);
        shadowOf(questions).receiveResult(ask, Activity.RESULT_OK, null);
        View row = listWith(questions, R.id.rvTickets, 1).getChildAt(0);
        waitFor(() -> row.findViewById(R.id.vUnread).getVisibility() == View.VISIBLE);
        assertEquals(1, shadowOf(questions).getResultIntent().getIntExtra(ResponseField.new_message.name(), 0));

        row.performClick();
        Intent open = nextStarted(questions);
        assertEquals(ticket, open.getLongExtra(ResponseField.ticket.name(), 0));
        TeacherChatActivity answer = open(open, TeacherChatActivity.class);
        RecyclerView messages = listWith(answer, R.id.recyclerView, 2);
        assertTrue(AccountApi.tickets.get(ticket).getBoolean("unread") == false);
        String audio = AccountApi.tickets.get(ticket).getJSONArray("ticketmessage_set").getJSONObject(1).getString("audio");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(answer, Uri.parse(audio)), new ShadowMediaPlayer.MediaInfo(3000, 10));
        messages.getChildAt(1).findViewById(R.id.btnPlayPause).performClick();
        MediaPlayer[] player = new MediaPlayer[1];
        waitFor(() -> (player[0] = org.robolectric.util.ReflectionHelpers.getField(answer, "mediaPlayer")) != null && player[0].isPlaying());

        send(answer, "Thanks!");
        waitFor(() -> AccountApi.tickets.get(ticket).optJSONArray("ticketmessage_set").length() == 3);
    }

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
        assertEquals(before, AccountApi.tickets.size());
    }
}
