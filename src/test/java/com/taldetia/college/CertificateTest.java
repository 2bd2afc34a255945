/*
 * Covers the certificate flow: the certificate page (AuthenticationActivity at page position 3)
 * with its payment and start buttons, the two-step TestingLicenceActivity, the holder's details
 * form, and the paged certificate history. The backend never takes a payment, so tests set
 * licence_paid on the backend record to unlock the test. answerStep walks the ViewPager page by
 * page and clicks only options whose text is in RIGHT. A step counts as finished when the
 * activity's state field reaches 2. views and page locate widgets by type or by the visible pager
 * fragment rather than by id.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taldetia.college.Data.TestStatus;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertificateTest extends AppTestBase {

    /** The right option of each question of certificate.json. */
    private static final List<String> RIGHT = Arrays.asList("goes", "In a bakery", "He rides his bike", "A ticket", "will stay", "At ten");

    /** The certificate page as the unit list's degree item opens it. */
    private ActivityController<AuthenticationActivity> certificatePage() {
        // Returns only after btnPayment has text, so callers always read a page that has loaded
        // its licence status.
        ActivityController<AuthenticationActivity> page = Robolectric.buildActivity(AuthenticationActivity.class,
                new Intent(context(), AuthenticationActivity.class).putExtra(ParamKey.PagePosition.name(), 3)).setup();
        waitFor(() -> text(page.get(), R.id.btnPayment).length() > 0);
        return page;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidLicenceStopsAtPaymentUntilPaid() throws Exception {
        JSONObject user = signedInGuest();
        ActivityController<AuthenticationActivity> page = certificatePage();
        AuthenticationActivity activity = page.get();
        assertEquals("Pay 490,000 toman", text(activity, R.id.btnPayment));

        activity.findViewById(R.id.btnPayment).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent bank = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        // Resuming after the browser makes the page check the payment; licence_paid is not set, so
        // the unsuccessful-payment toast shows and btnTestStart starts nothing.
        page.pause().resume();
        waitFor(() -> context().getString(R.string.str_msg_unsuccessful_payment).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btnTestStart).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the bank took the payment (set by test code only): paying again opens the test
        backend.users.get(user.getString("key")).put("licence_paid", true);
        // With licence_paid now set on the backend, the resume check disables btnPayment, and
        // btnTestStart then starts TestingLicenceActivity at step 1.
        activity.findViewById(R.id.btnPayment).performClick();
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        page.pause().resume();
        waitFor(() -> !activity.findViewById(R.id.btnPayment).isEnabled());
        activity.findViewById(R.id.btnTestStart).performClick();
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestingLicenceActivity.class.getName(), test.getComponent().getClassName());
        assertEquals(1, test.getIntExtra(ParamKey.step.name(), 0));
    }

    @Test
    public void paidTestRunsBothStepsIsGradedAndListedInHistory() throws Exception {
        JSONObject user = signedInGuest();
        // licence_paid is set before the page opens, so btnTestStart works at once.
        backend.users.get(user.getString("key")).put("licence_paid", true);
        ActivityController<AuthenticationActivity> page = certificatePage();
        page.get().findViewById(R.id.btnTestStart).performClick();
        Intent intent = shadowOf(page.get()).getNextStartedActivity();

        TestingLicenceActivity activity = Robolectric.buildActivity(TestingLicenceActivity.class, intent).setup().get();
        // Step one has three pages, and -1 matches no question index, so every question is
        // answered; its result fragment then shows the step-one finish message.
        answerStep(activity, 3, -1);
        View result = activity.getSupportFragmentManager().findFragmentById(R.id.frameResult).getView();
        waitFor(() -> ((TextView) result.findViewById(R.id.tvMessage)).getText().toString()
                .equals(activity.getString(R.string.certificateStepOneTestFinish)));
        activity.findViewById(R.id.btnGetLicence).performClick();   // "go to step two"
        // Question numbering restarts at 0 in each answerStep call, so 1 is the second question of
        // this step.
        answerStep(activity, 2, 1);                                   // the last question left unanswered

        // 5 of the 6 questions right: 83% is a B
        waitFor(() -> text(activity, R.id.tvGrade).equals("B"));
        assertEquals("You have finished the certificate test.", ((TextView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frameResult).getView().findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // the certificate request: the holder's details
        activity.findViewById(R.id.btnGetLicence).performClick();
        waitFor(() -> activity.findViewById(R.id.txtFirstName) != null);
        // The details form appears in the same activity; its fields are found by resource name so
        // that one loop can fill them all.
        String[][] fields = {{"txtFirstName", "Sara"}, {"txtLastName", "Karimi"}, {"txtIdentityCode", "0012345678"},
                {"txtPostalCode", "1234567890"}, {"txtAddress", "12 Park Street"}};
        for (String[] field : fields) {
            ((EditText) activity.findViewById(activity.getResources().getIdentifier(field[0], "id", activity.getPackageName()))).setText(field[1]);
        }
        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor(activity::isFinishing);
        // Submitting stores the form under licence_valid_info on the backend record, which ends
        // the activity.
        JSONObject stored = backend.users.get(user.getString("key")).getJSONObject("licence_valid_info");
        assertEquals("0012345678", stored.getString("identity_code"));

        CertificateHistoryActivity history = Robolectric.buildActivity(CertificateHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rvDegree);
        // The only row is the test just finished, shown with its grade and the pending-insurance
        // status.
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("B", ((TextView) row.findViewById(R.id.tvGrade)).getText().toString());
        assertEquals(history.getString(R.string.pendingInsurance), ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
    }

    /** Answers the question sets of a step page by page (all but the question numbered skip), and finishes it. */
    private void answerStep(TestingLicenceActivity activity, int pages, int skip) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Waits for the pager to be visible with an adapter and at least one page, since the
        // questions load before the step starts.
        waitFor(() -> pager.getVisibility() == View.VISIBLE && pager.getAdapter() != null && pager.getChildCount() > 0);
        // The timer text is kept so the check after the loop can prove that the countdown moved.
        String timer = text(activity, R.id.tvTimer);
        int question = 0;
        for (int i = 0; i < pages; i++) {
            for (ReadingQuestion row : views(page(activity, i).getView(), ReadingQuestion.class)) {
                for (RadioButton option : views(row, RadioButton.class)) {
                    // For every question except skip, the options whose text is in RIGHT are
                    // clicked, which leaves the skipped question unanswered.
                    if (question != skip && RIGHT.contains(option.getText().toString())) {
                        option.performClick();
                    }
                }
                question++;
            }
            activity.findViewById(R.id.btnNext).performClick();
            // Two seconds of main-looper time per page let the countdown tick; the timer assertion
            // after the loop depends on this.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertNotEquals("the countdown runs", timer, text(activity, R.id.tvTimer));
        // The page after the last question set holds the step's finish button, found as the first
        // libs Button there.
        views(page(activity, pages).getView(), com.taldetia.college.libs.Button.class).get(0).performClick();
        // state 2 together with btnGetLicence marks the step's result screen.
        waitFor(() -> activity.state == 2 && activity.findViewById(R.id.btnGetLicence) != null);
    }

    private static Fragment page(TestingLicenceActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        waitFor(() -> pager.getCurrentItem() == position);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Neighbouring pages are created too, so only a fragment whose view sits directly in
            // the pager and whose user-visible hint is set counts as the current page.
            if (fragment.getView() != null && fragment.getView().getParent() == pager && fragment.getUserVisibleHint()) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A matching view is returned without searching inside it, so matches nested under a match
        // are not collected.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void aStatusWithoutAPackageStillReadsItsPassedTests() {
        // A null current_test with no package field parses to a null subscription package while
        // the one passed test is still read.
        TestStatus status = new TestStatus().parse("{\"passed_tests\": [{\"id\": 7, \"grade\": \"B\"}], \"current_test\": null}");
        assertNull(status.getSubscriptionPackage());
        assertEquals(1, status.getPassedTests().size());
    }

    @Test
    public void historyLoadsTheNextPageOnlyAtTheBottom() throws Exception {
        JSONObject user = signedInGuest();
        // Twelve completed tests are stored on the backend record; the history shows the first
        // ten, then loads the rest.
        JSONArray tests = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            tests.put(new JSONObject().put("id", 1000 + i).put("level", 1).put("grade", "C").put("state", "test_completed")
                    .put("used_time", 1700000000000L + i));
        }
        backend.users.get(user.getString("key")).put("certificate_tests", tests);

        CertificateHistoryActivity history = Robolectric.buildActivity(CertificateHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rvDegree);
        waitFor(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
        // A 20-pixel scroll leaves the list short of its end, so no second page may load, as the
        // assertion after the idle wait checks.
        list.smoothScrollBy(0, 20);
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        assertEquals("no new page in the middle of the list", 10, list.getAdapter().getItemCount());
        // Scrolling far past the end reaches the bottom, which loads the remaining two tests, 12
        // in all.
        list.smoothScrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }
}
