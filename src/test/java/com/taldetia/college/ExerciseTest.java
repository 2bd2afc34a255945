/*
 * Runs ExerciseViewActivity through each question type of exercise tests served by the test
 * backend, checking how each page judges answers, the try-again and next flow, and the result
 * page. answerStates holds the judgement for each question under the key test id times 100 plus
 * question number, so 1113 * 100 + 8 = 111308. A value of 1 means right and 0 wrong, and -1 is
 * seen after a wrong spoken answer. intent() prepares the device first, with tutorial flags, a
 * media duration, the microphone permission and a Google recognition service, so the speech pages
 * can run. Helpers find the current page by the pager's fragment tag and drive widgets by type and
 * text, by touch events and by injected recogniser results.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.SpeechPlayer;
import com.taldetia.college.libs.blankQuestion.BlankQuestionView;
import com.taldetia.college.libs.blankQuestion.BlankTextView;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExerciseTest extends AppTestBase {

    /**
     * Id of the twelve-page exercise test; the answerStates keys in wrongThenTryAgain and
     * rightAndNext are built from it.
     */
    private static final long TEST = 1113;
    /**
     * Set by each test before any helper runs; page(), card(), say() and the judgement helpers all
     * read it.
     */
    private ExerciseViewActivity activity;

    /** Opens an exercise test the way SessionViewActivity.openExercise does. */
    private ExerciseViewActivity open(long test) {
        return Robolectric.buildActivity(ExerciseViewActivity.class, intent(test)).setup().get();
    }

    private Intent intent(long test) {
        // Marks three tutorials as already seen so their overlays do not open over the pages.
        for (String seen : new String[]{"practiseTrayAgainTutorial", "practiseNextTutorial", "speakingMuteTutorial"}) {
            PreferenceHelper.setBoolean(context(), seen, true);
        }
        // the device's sound effects, speech engine and Google speech recogniser
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A Google search package with a RecognitionService is installed and RECORD_AUDIO is
        // granted, so the speech recogniser finds a service and the microphone is allowed.
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(context().getPackageManager()).installPackage(google);
        ComponentName recogniser = new ComponentName(google.packageName, "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(context().getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(context().getPackageManager()).addIntentFilterForService(recogniser, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        // AutoPlay is off, and the session id and test id are passed as the session screen passes
        // them.
        return new Intent(context(), ExerciseViewActivity.class)
                .putExtra(ParamKey.AutoPlay.name(), false)
                .putExtra(ResponseField.session_id.name(), 111L)
                .putExtra(ResponseField.id.name(), test);
    }

    @Test
    public void everyPageJudgesItsAnswerAndTheResultPageShowsTheGrade() throws Exception {
        JSONObject user = signedInGuest();
        activity = open(TEST);
        waitFor(() -> page() != null);
        // Eleven question pages plus the result page.
        assertEquals(12, activity.viewPager.getAdapter().getCount());

        // fill in the blanks: "I [went] to school yesterday. / She [is] my sister."
        List<BlankQuestionView> lines = all(page(), BlankQuestionView.class);
        // One blank is wrong (gone), so the page judges question 1 wrong; fixing only that blank
        // makes it right.
        lines.get(0).getEditTexts().get(0).setText("gone");
        lines.get(1).getEditTexts().get(0).setText("is");
        wrongThenTryAgain(1);
        lines.get(0).getEditTexts().get(0).setText("went");
        rightAndNext(1);

        // spelling: "c[a]t / d[o]g"
        List<EditText> letters = all(page(), EditText.class);
        letters.get(0).setText("e");
        letters.get(1).setText("o");
        wrongThenTryAgain(2);
        letters.get(0).setText("a");
        rightAndNext(2);

        // matchmaking: "The sky is [blue]. / Grass is [green]." among "red"
        List<BlankTextView> rows = all(page(), BlankTextView.class);
        // The cards first go into the swapped blanks so both are wrong; after try again they are
        // dragged into the right blanks.
        drag(card("green"), rows.get(0).getTargets().get(0));
        drag(card("blue"), rows.get(1).getTargets().get(0));
        wrongThenTryAgain(3);
        drag(card("blue"), rows.get(0).getTargets().get(0));
        drag(card("green"), rows.get(1).getTargets().get(0));
        rightAndNext(3);

        // drag and match: "I [drink] water. / They [eat] bread." among "sleep"
        rows = all(page(), BlankTextView.class);
        drag(card("eat"), rows.get(0).getTargets().get(0));
        drag(card("drink"), rows.get(1).getTargets().get(0));
        wrongThenTryAgain(4);
        drag(card("drink"), rows.get(0).getTargets().get(0));
        drag(card("eat"), rows.get(1).getTargets().get(0));
        rightAndNext(4);

        // multiple choice: "Which one is a fruit?"
        assertEquals("Which one is a fruit?", ((TextView) page().findViewById(R.id.tvText)).getText().toString());
        click(text(page(), "Chair"));
        wrongThenTryAgain(5);
        click(text(page(), "Apple"));
        rightAndNext(5);

        // the spoken form: the question is heard, not shown
        assertEquals(View.GONE, page().findViewById(R.id.tvText).getVisibility());
        // tapped while the speech engine is still starting: it is spoken once the engine is ready
        page().findViewById(R.id.btnSpeech).performClick();
        // The speech engine's start is completed by hand after the tap; the text queued by the tap
        // is spoken then.
        shadowOf(SpeechPlayer.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Good night", shadowOf(SpeechPlayer.textToSpeech).getLastSpokenText());
        click(text(page(), "Good morning"));
        wrongThenTryAgain(6);
        click(text(page(), "Good night"));
        rightAndNext(6);

        // unscramble: "I / like / green / apples" among "red"
        waitFor(() -> word("apples") != null);
        // Tapping the chips in reverse order builds a wrong sentence; the second loop taps them in
        // the right order.
        for (String word : new String[]{"apples", "green", "like", "I"}) {
            click(word(word));
        }
        wrongThenTryAgain(7);
        for (String word : new String[]{"I", "like", "green", "apples"}) {
            click(word(word));
        }
        rightAndNext(7);

        // speaking: "Good morning, teacher." said wrong, then right
        assertEquals(View.VISIBLE, activity.speakingTypeIcon.getVisibility());
        // A wrong spoken answer shows the answer panel, and after 1.6 s of looper time the state
        // is -1, not the 0 that wrongThenTryAgain waits for, so this page is checked here
        // directly.
        say("good night");
        waitFor(() -> page().findViewById(R.id.panelAnswer).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(-1, (int) activity.answerStates.get(TEST * 100 + 8));
        // The right sentence is then judged right and the pager moves on without a try-again step.
        say("good morning teacher");
        rightAndNext(8);

        // reading: two questions on the passage
        List<ReadingQuestion> questions = all(page(), ReadingQuestion.class);
        // The first option of both questions is wrong for question one; the second option of
        // question one with the first of question two is right.
        all(questions.get(0), RadioButton.class).get(0).performClick();
        all(questions.get(1), RadioButton.class).get(0).performClick();
        wrongThenTryAgain(9);
        all(questions.get(0), RadioButton.class).get(1).performClick();
        all(questions.get(1), RadioButton.class).get(0).performClick();
        rightAndNext(9);

        // listening: one question on the recording
        ReadingQuestion question = all(page(), ReadingQuestion.class).get(0);
        all(question, RadioButton.class).get(1).performClick();
        wrongThenTryAgain(10);
        all(question, RadioButton.class).get(0).performClick();
        rightAndNext(10);

        // multiple answers: a wrong pair picked, then Next shows the right ones and moves on
        waitFor(() -> text(page(), "Table") != null);
        click(text(page(), "Red"));
        click(text(page(), "Table"));
        // Picking a wrong pair judges question 11 wrong, but the pager stays on page 10 until Next
        // moves it to the result page 11.
        waitFor(() -> Integer.valueOf(0).equals(activity.answerStates.get(TEST * 100 + 11)));
        assertEquals(10, activity.viewPager.getCurrentItem());
        activity.nextButton.performClick();
        waitFor(() -> activity.viewPager.getCurrentItem() == 11);

        // the result page: the counts kept while answering and the grade the server computed
        waitFor(() -> activity.grade == 91);
        assertEquals("16", ((TextView) page().findViewById(R.id.tvAllQuestion)).getText().toString());
        assertEquals("15", ((TextView) page().findViewById(R.id.tvTrueQuestion)).getText().toString());
        assertEquals("1", ((TextView) page().findViewById(R.id.tvWrongQuestion)).getText().toString());
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("10 of 11 right: your grade is 91.",
                ((TextView) message.findViewById(R.id.tvDescription)).getText().toString());
        // The backend keeps the grade in test_grades under the test id.
        assertEquals(91, backend.users.get(user.getString("key")).getJSONObject("test_grades").getInt("1113"));

        // Next on the result page closes the screen and returns the grade and the test id as the
        // result.
        activity.nextButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(91, shadowOf(activity).getResultIntent().getIntExtra(ResponseField.grade.name(), 0));
        assertEquals(TEST, shadowOf(activity).getResultIntent().getLongExtra(ResponseField.id.name(), 0));
    }

    @Test
    public void multipleAnswersWithOnlyOneOfTwoRightPickedIsNotJudgedRight() {
        signedInGuest();
        activity = open(1114);
        waitFor(() -> page() != null);
        // Test 1114 begins with a question that one tap on Apple answers and that moves on by
        // itself; the fill-in page then moves on once both blanks are right.
        click(text(page(), "Apple"));
        waitFor(() -> activity.viewPager.getCurrentItem() == 1 && page() != null);
        settle();
        List<BlankQuestionView> lines = all(page(), BlankQuestionView.class);
        lines.get(0).getEditTexts().get(0).setText("went");
        lines.get(1).getEditTexts().get(0).setText("is");
        waitFor(() -> activity.viewPager.getCurrentItem() == 2 && page() != null && text(page(), "Blue") != null);
        settle();
        // one of the two colours picked, then Next
        click(text(page(), "Blue"));
        // With only Blue of the two colours chosen, Next judges question 11 wrong and raises
        // wrongCount to 1.
        activity.nextButton.performClick();
        assertEquals(0, (int) activity.answerStates.get(1114L * 100 + 11));
        assertEquals(1, activity.wrongCount);
    }

    @Test
    public void aSpokenAnswerBelowThePassMarkIsCountedWrongWhenChecked() {
        signedInGuest();
        activity = open(1115);
        waitFor(() -> page() != null);
        settle();
        // A spoken answer below the pass mark followed by Next is counted wrong: state 0 and
        // wrongCount 1.
        say("good night");
        activity.nextButton.performClick();
        assertEquals(0, (int) activity.answerStates.get(1115L * 100 + 8));
        assertEquals(1, activity.wrongCount);
    }

    @Test
    public void aGradeThatFailsAfterTheExerciseIsClosedOffersNoRetry() {
        signedInGuest();
        ActivityController<ExerciseViewActivity> screen = Robolectric.buildActivity(ExerciseViewActivity.class, intent(1115)).setup();
        activity = screen.get();
        waitFor(() -> page() != null);
        // With the backend down, sending the grade fails; the finally block resets the flag so
        // later tests reach the backend again.
        backend.down = true;
        try {
            // the result page sends the grade; the screen is closed before the reply
            activity.viewPager.setCurrentItem(1, false);
            Dialog progress = ShadowDialog.getLatestDialog();
            screen.pause().stop().destroy();
            waitFor(() -> !progress.isShowing());
            // The progress dialog closes and no dialog takes its place, so no retry is offered for
            // a closed screen.
            assertSame(progress, ShadowDialog.getLatestDialog());
        } finally {
            backend.down = false;
        }
    }

    @Test
    public void aTestTheServerDoesNotHaveShowsTheRetryPanel() {
        signedInGuest();
        // 999 is an id the backend has no test for, so the retry panel shows and the pager has no
        // pages.
        activity = open(999);
        waitFor(() -> activity.tryAgainPanel.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.viewPager.getAdapter() == null ? 0 : activity.viewPager.getAdapter().getCount());
    }

    // --- helpers

    private View page() {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + activity.viewPager.getCurrentItem());
        return fragment == null ? null : fragment.getView();
    }

    /** The page judged its question wrong and stays; try again clears it. */
    private void wrongThenTryAgain(int question) {
        int page = activity.viewPager.getCurrentItem();
        // Waits for a wrong judgement, then runs three seconds of looper time to show that the
        // pager does not advance on its own.
        waitFor(() -> Integer.valueOf(0).equals(activity.answerStates.get(TEST * 100 + question)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(page, activity.viewPager.getCurrentItem());
        // The second try-again button clears the page for a new answer.
        activity.tryAgainButton2.performClick();
        settle();
    }

    /** The page judged its question right and the pager moves on. */
    private void rightAndNext(int question) {
        int page = activity.viewPager.getCurrentItem();
        waitFor(() -> Integer.valueOf(1).equals(activity.answerStates.get(TEST * 100 + question)));
        // A right answer advances the pager by one page; the wait also requires the next page's
        // view to exist.
        waitFor(() -> activity.viewPager.getCurrentItem() == page + 1 && page() != null);
        settle();
    }

    private static void settle() {
        // 200 ms of main-looper time let animations and posted work finish between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Matches nested inside a match are collected too, so a search for TextView also finds the
        // EditTexts inside a matching group.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            // Only shown views match, so hidden views with the same text are passed over; the text
            // is trimmed before comparing.
            if (view.getText().toString().trim().equals(text) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Clicks the nearest view that takes clicks. */
    private static void click(View view) {
        // Walks up the parents until one has a click listener, because the text views found by
        // text() often sit inside a clickable row or chip.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** An answer card still in the pool (not standing in a blank). */
    private View card(String answer) {
        for (TextView view : all(page(), TextView.class)) {
            // Answer texts are TextViews tagged tvText, and the card is their grandparent; a card
            // whose third ancestor is a BlankTextView already stands in a blank and is skipped, so
            // drags take cards from the pool.
            if ("tvText".equals(view.getTag()) && view.getText().toString().equals(answer)) {
                View card = (View) view.getParent().getParent();
                if (!(card.getParent().getParent().getParent() instanceof BlankTextView)) {
                    return card;
                }
            }
        }
        return null;
    }

    /** A word chip of the unscramble page still to be placed. */
    private View word(String word) {
        View words = page().findViewById(R.id.panelWords);
        return words == null ? null : text(words, word);
    }

    /** Drags a card onto a blank with the finger. */
    private static void drag(View card, View target) {
        // Settles first so layout has placed both views before their screen positions are read.
        settle();
        int[] from = new int[2], to = new int[2];
        card.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        float x = to[0] + target.getWidth() / 2f, y = to[1] + target.getHeight() / 2f;
        // The finger goes down just inside the card's top-left corner, then moves and lifts at the
        // target's centre, with event times of 0, 50 and 100 ms.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0] + 1, from[1] + 1, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Holds the mic button while the recogniser hears the sentence. */
    private void say(String sentence) {
        View mic = page().findViewById(R.id.btnSpeech);
        // Pressing and releasing the mic starts recognition; the shadow recogniser is then made to
        // report the sentence with confidence 0.9.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentence)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f});
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // the recogniser is let go a second after the button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
