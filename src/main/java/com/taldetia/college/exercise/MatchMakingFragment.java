/*
 * Shows a drag-and-drop fill-in-the-blanks exercise. The question is parsed from the arguments,
 * and a shuffled pool of answer chips is built from the question's own answers plus each blank's
 * correct text. An adapter then lets DragAndDropBlankQuestion create the sentence rows and the
 * chips. Drops and removals update answerMap, and once the drop count equals the number of blanks
 * the answers are checked and passed to the activity. The page callback registered with the
 * activity grades or resets the page on demand, and a one-time hand animation demonstrates
 * dragging the first blank's correct chip onto that blank.
 */
package com.taldetia.college.exercise;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.blankQuestion.BlankTextView;
import com.taldetia.college.libs.blankQuestion.DragAndDropBlankQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchMakingFragment extends Fragment {
    /**
     * Page index under which the callback is registered with the activity; it stays 0 when the
     * arguments lack it.
     */
    int position;
    private int correctColor;
    private int wrongColor;

    private TextView titleView;
    private DragAndDropBlankQuestion blankQuestionView;

    private ExerciseViewActivity activity;
    private Exercise question;
    private JSONArray answerOrder;
    /**
     * Keyed "questionIndex-targetIndex"; the value is the dropped chip's index in answerOrder, or
     * -1 while that blank is empty.
     */
    private Map<String, Integer> answerMap = new HashMap<>();
    /**
     * Correct text for each blank, keyed the same way as answerMap, so the two maps can be
     * compared entry by entry.
     */
    private Map<String, String> correctAnswers = new HashMap<>();
    private List<BlankTextView> blankViews = new ArrayList<>();
    /**
     * Final and never cleared in bindViews, so a blank's point is added to the activity's
     * totalScore only once, even when the view is rebuilt.
     */
    private final Set<String> scoredBlanks = new HashSet<>();
    private ObjectAnimator handAnim, handAnim2;

    /**
     * Underscore run that replaces each "__" in a row; showQuestion rebuilds it from the longest
     * answer.
     */
    String blankText = "____";
    /**
     * Number of blanks currently holding a chip; it is compared with answerMap.size() to detect a
     * full page.
     */
    private int filledCount = 0;
    /**
     * Chip the tutorial hand starts from, and the key of the blank it moves to; both stay null
     * until the adapter creates the views.
     */
    private View firstTargetView = null;
    private String firstBlankKey = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an ExerciseViewActivity, otherwise this cast throws ClassCastException.
        activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean visibility) {
        super.setUserVisibleHint(visibility);
        // Runs every time the page becomes visible; showTutorial itself returns early once the
        // tutorial preference is set.
        if (visibility) {
            showTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_making, container, false);
        readArguments();
        // Without a parsed question the bare layout is returned and no page callback is
        // registered.
        if (question == null) return view;
        // Views must be bound before showQuestion, which sets the title and the adapter, and
        // before setupExerciseCallbacks, which uses blankQuestionView.
        bindViews(view);
        showQuestion();
        setupExerciseCallbacks();

        return view;
    }

    private void bindViews(View view) {
        blankQuestionView = (DragAndDropBlankQuestion) view.findViewById(R.id.matchMaking);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        titleView.setTypeface(BaseActivity.behdadFont);
        // onCreateView can run again on the same instance, so the per-view state is reset here and
        // the adapter refills the maps for the new views.
        firstTargetView = null;
        firstBlankKey = null;
        filledCount = 0;
        answerMap = new HashMap<>();
        correctAnswers = new HashMap<>();
        blankViews = new ArrayList<>();
    }

    private void setupExerciseCallbacks() {
        activity.setPageCallback(position, new ExerciseViewActivity.PracticePage() {
            private int blankCount;
            private int targetCount;

            @Override
            public int evaluate() {
                // checkAnswers(true) adds both correct and wrong counts; any result other than 1
                // also makes the view show the right answers.
                int success = checkAnswers(true);
                if (success != 1)
                    blankQuestionView.revealAnswers();
                return success;
            }

            @Override
            public void retry() {
                // Clears the dropped chips and their colours in the view and zeroes the fill
                // counter so the next full set of drops triggers a submit again.
                blankQuestionView.clearAnswers();
                blankQuestionView.clearMarks();
                targetCount = 0;
                blankCount = 0;
                filledCount = 0;
            }
        });

        blankQuestionView.setDropAnswerToQuestion(new DragAndDropBlankQuestion.DropListener() {
            @Override
            public void onAnswerDropped(int answer, int questionIndex, int targetIndex) {
                // Overwrites any earlier value for the same blank, so the map keeps one entry per
                // blank.
                answerMap.put(questionIndex + "-" + targetIndex, answer);
                filledCount++;
                // answerMap has one entry per blank, so equality means every blank has a chip; for
                // example, with 3 blanks the third drop makes filledCount 3 and submits.
                if (filledCount == answerMap.size()) {
                    submitAnswers();
                }
            }

            @Override
            public void onAnswerRemoved(int answer, int questionIndex, int targetIndex) {
                answerMap.put(questionIndex + "-" + targetIndex, -1);
                filledCount--;
            }

            @Override
            public void onDragStarted(int index) {
                // The first drag removes the tutorial hand and cancels both infinite animators
                // started by showTutorial.
                View handView = blankQuestionView.findViewWithTag("hand");
                if (handView != null) {
                    handView.clearAnimation();
                    if (handAnim != null)
                        handAnim.cancel();
                    if (handAnim2 != null)
                        handAnim2.cancel();
                    blankQuestionView.removeView(handView);
                }
            }
        });
    }


    // Returns 1 when all blanks are correct, 0 when any is wrong, -1 when blanks are left empty without wrong ones
    private int checkAnswers(boolean last) {
        // status starts at 1; an empty blank moves it to -1 unless it is already 0, and a wrong
        // chip sets 0 for good. For example, empty then wrong gives -1 then 0, while wrong then
        // empty stays 0.
        int correctAnswer = 0;
        int wrongAnswer = 0;
        int status = 1;
        for (Map.Entry<String, Integer> answerEntry : answerMap.entrySet()) {
            // Splits the key back into the row index and the target index inside that row.
            String[] pairKey = answerEntry.getKey().split("-");
            int questionIndex = CommonUtils.parseIntOrDefault(pairKey[0]);
            int targetIndex = CommonUtils.parseIntOrDefault(pairKey[1]);
            if (answerEntry.getValue() == -1) {
                blankQuestionView.markAnswer(questionIndex, targetIndex, false);
                if (status == 1 || status == -1)
                    status = -1;
            } else {
                // The stored value indexes the shuffled answerOrder, and the chip is judged by its
                // text, so two chips with equal text count the same. If the parse returns null,
                // the blank is neither counted nor allowed to change status.
                Exercise.Answer selectedAnswer = question.parseAnswer(answerOrder.optString(answerEntry.getValue()));
                if (selectedAnswer != null) {
                    if (selectedAnswer.text.equals(correctAnswers.get(answerEntry.getKey()))) {
                        blankQuestionView.markAnswer(questionIndex, targetIndex, true);
                        correctAnswer++;
                    } else {
                        blankQuestionView.markAnswer(questionIndex, targetIndex, false);
                        wrongAnswer++;
                        status = 0;
                    }
                }
            }
        }

        // A final check (evaluate) adds both counts. An automatic check adds correct answers only
        // when every blank is right, so 2 correct and 1 wrong with last false add nothing.
        if (last) {
            activity.answeredCount += correctAnswer;
            activity.wrongCount += wrongAnswer;
        }
        if (status == 1 && !last)
            activity.answeredCount += correctAnswer;

        // The status is stored per question id and replaces any earlier result for this question.
        activity.answerStates.put(question.getId(), status);
        // Applies the markAnswer calls from the loop to the view in one step.
        blankQuestionView.applyMarks();
        return status;
    }

    private void submitAnswers() {
        // Automatic check after the last blank is filled; its status is handed to the activity as
        // a non-final answer.
        int success = checkAnswers(false);
        activity.handleAnswer(success, false);
    }

    private void showQuestion() {
        // Colours read by markAnswerView and showCorrectAnswer in the adapter.
        correctColor = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
        wrongColor = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);

        titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.matchmaking.name())));
        JSONArray questionsValue;
        try {
            questionsValue = new JSONArray();
            try {
                // Unparseable answers leave an empty pool, so the chips are just the correct texts
                // added below.
                answerOrder = new JSONArray(question.getAnswers());
            } catch (JSONException e) {
                answerOrder = new JSONArray();
            }
            // Afterwards questionsValue is read as the list of sentence rows and correctAnswers as
            // the blank-key-to-text map.
            question.fillBlanks(question.getText(), correctAnswers, questionsValue);
            // Each correct text is appended as a {text: ...} chip, so the pool holds the
            // question's own answers plus one chip per blank.
            for (Map.Entry<String, String> correctAnswer : correctAnswers.entrySet()) {
                JSONObject answer = new JSONObject();
                answer.put(ResponseField.text.name(), correctAnswer.getValue());
                answerOrder.put(answerOrder.length(), answer);
            }
            // Shuffled so the chip order does not follow the blank order.
            answerOrder = CommonUtils.shuffleJsonArray(answerOrder);
            // The blank is as wide as the longest answer plus some spare room
            int longestWordLength = 0;
            blankText = "";
            // blankText becomes as many underscores as the longest chip text, and three more are
            // added after the loop; for example, a longest text "apple" gives 8 underscores.
            for (int i = 0; i < answerOrder.length(); i++) {
                Exercise.Answer answer = question.parseAnswer(answerOrder.optString(i));
                if (answer.text.length() > longestWordLength) {
                    longestWordLength = answer.text.length();
                    blankText = "";
                    for (int j = 0; j < answer.text.length(); j++) {
                        blankText += "_";
                    }
                }
            }
            blankText += "___";

            // A JSONException from any put above skips this call, leaving the view without an
            // adapter.
            blankQuestionView.setAdapter(createBlankAdapter(answerOrder, questionsValue));
        } catch (JSONException e) {
        }
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        // Both keys are optional; a missing question keeps question null.
        if (bundle != null && bundle.containsKey(ParamKey.PagePosition.name())) {
            position = bundle.getInt(ParamKey.PagePosition.name());
        }

        if (bundle != null && bundle.containsKey(ResponseField.questiontext_set.name())) {
            String json = bundle.getString(ResponseField.questiontext_set.name());
            try {
                JSONObject jObj = new JSONObject(json);
                // A parse failure leaves question null, which onCreateView treats as nothing to
                // show.
                question = new Exercise().parseJson(jObj);
            } catch (JSONException e) {
            }
        }
    }

    private DragAndDropBlankQuestion.BlankQuestionAdapter createBlankAdapter(final JSONArray answerOrder, final JSONArray blankTexts) {

        // Sizes are converted from dp to pixels once and shared by every view the adapter creates.
        final int padding = CommonUtils.dpToPx(activity, 4);
        final int textSize = CommonUtils.dpToPx(activity, 17);
        CommonUtils.dpToPx(activity, 8);
        final int darkGrayText = ContextCompat.getColor(activity, R.color.darkGrayText);
        final int boxColor = ContextCompat.getColor(activity, R.color.evaluationColor);

        return new DragAndDropBlankQuestion.BlankQuestionAdapter() {
            @Override
            public int getQuestionCount() {
                // One question view per sentence row, and one answer view per chip in the shuffled
                // pool.
                return blankTexts.length();
            }

            @Override
            public int getAnswerCount() {
                return answerOrder.length();
            }

            @Override
            public BlankTextView createQuestionView(ViewGroup parent, int questionIndex) {
                BlankTextView blankTextView = new BlankTextView(activity);
                blankTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                blankTextView.setTextSize(textSize);
                // Every "__" in the row becomes the padded underscore run, and the same run is
                // passed to setTargetWord; getTargets is then read for this row's blanks.
                blankTextView.setText(blankTexts.optString(questionIndex).replaceAll("__", blankText));
                blankTextView.setTargetWord(blankText);
                blankTextView.setTextColor(darkGrayText);
                // Add targets to answer map
                for (int i = 0; i < blankTextView.getTargets().size(); i++) {
                    // The containsKey guard keeps a rebuild from resetting a blank that already
                    // has an entry, and scoredBlanks.add is true only the first time a key is
                    // seen.
                    if (!answerMap.containsKey(questionIndex + "-" + i)) {
                        answerMap.put(questionIndex + "-" + i, -1);
                        if (scoredBlanks.add(questionIndex + "-" + i))
                            activity.totalScore++;
                    }

                    // Records the first blank of the first row created that has any blanks, so it
                    // is the one the tutorial points at.
                    if (firstBlankKey == null)
                        firstBlankKey = questionIndex + "-" + i;
                }
                // Rows are appended in creation order, and showTutorial looks a row up by its
                // questionIndex in this list.
                blankViews.add(blankTextView);
                return blankTextView;
            }

            @Override
            public View createAnswerView(ViewGroup parent, int index) {
                Exercise.Answer answer = question.parseAnswer(answerOrder.optString(index));
                LinearLayout layout = new LinearLayout(activity);
                CardView cardView = new CardView(activity);
                TextView textView = new TextView(activity);
                textView.setTypeface(BaseActivity.behdadFont);
                textView.setPadding(padding, padding, padding, padding);
                layout.setPadding(0, padding, 0, 0);
                textView.setText(answer.text);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTag("tvText");
                cardView.addView(textView);
                cardView.setCardBackgroundColor(boxColor);
                layout.addView(cardView);
                // The tutorial starts from the first chip whose text matches the correct text of
                // firstBlankKey.
                if (firstTargetView == null) {
                    if (answer.text.equals(correctAnswers.get(firstBlankKey)))
                        firstTargetView = layout;
                }

                return layout;
            }

            @Override
            public void markAnswerView(View view, int index, int subIndex, boolean correct) {
                // Marked chips get a green or red card while their text stays white.
                int color = correctColor;
                if (!correct)
                    color = wrongColor;

                // Only the LinearLayout wrappers built by createAnswerView are recoloured.
                if (view instanceof LinearLayout) {
                    LinearLayout layout = (LinearLayout) view;
                    CardView cardView = (CardView) layout.getChildAt(0);
                    cardView.setCardBackgroundColor(color);

                    TextView textView = (TextView) view.findViewWithTag("tvText");
                    textView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void showCorrectAnswer(View view, int index, int subIndex) {
                CardView cardView = (CardView) ((LinearLayout) view).getChildAt(0);
                cardView.setCardBackgroundColor(correctColor);

                TextView textView = (TextView) view.findViewWithTag("tvText");
                textView.setTextColor(Color.WHITE);

                // Replaces the chip's text with the correct text for that blank's key, so the
                // blank shows the right answer.
                textView.setText(correctAnswers.get(index + "-" + subIndex));
            }
        };
    }

    public void showTutorial() {
        // Positions are read 600 ms after becoming visible, once the row and chip views have been
        // laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firstTargetView != null && activity != null) {
                    // If the activity is not idle, the method returns before the preference is
                    // written, so a later visibility change can still show the tutorial.
                    if (!activity.tutorialIdle)
                        return;
                    boolean matchMakingTutorial = PreferenceHelper.getBoolean(activity, "matchMakingTutorial", false);
                    if (matchMakingTutorial)
                        return;
                    // The flag is saved before the animation starts, so the hand appears at most
                    // once per stored preference.
                    PreferenceHelper.setBoolean(activity, "matchMakingTutorial", true);


                    // A hand moves from the first answer to its blank to show the drag gesture
                    AppCompatImageView hand = new AppCompatImageView(activity);
                    hand.setImageResource(R.drawable.ic_hand_clicked);
                    blankQuestionView.addView(hand);
                    int[] xy = new int[2];
                    firstTargetView.getLocationOnScreen(xy);
                    int[] screenCoords = new int[2];
                    blankQuestionView.getLocationOnScreen(screenCoords);
                    // Converts both points to coordinates inside blankQuestionView and then to
                    // view centres; a chip at screen (300,900) sized 120x60, in a container at
                    // (0,200), starts at (360,730).
                    xy[0] = xy[0] - screenCoords[0];
                    xy[1] = xy[1] - screenCoords[1];
                    xy[0] += firstTargetView.getWidth() / 2;
                    xy[1] += firstTargetView.getHeight() / 2;

                    final int start_x = xy[0];
                    final int start_y = xy[1];
                    hand.setX(start_x);
                    hand.setY(start_y);

                    String[] pairKey = firstBlankKey.split("-");
                    int questionIndex = CommonUtils.parseIntOrDefault(pairKey[0]);
                    int targetIndex = CommonUtils.parseIntOrDefault(pairKey[1]);
                    // The target view of the first blank inside its row is where the hand ends.
                    View targetView = blankViews.get(questionIndex).getTargets().get(targetIndex);
                    int[] targetXY = new int[2];
                    targetView.getLocationOnScreen(targetXY);
                    targetXY[0] = targetXY[0] - screenCoords[0];
                    targetXY[1] = targetXY[1] - screenCoords[1];
                    targetXY[0] += targetView.getWidth() / 2;
                    targetXY[1] += targetView.getHeight() / 2;
                    final int end_x = targetXY[0];
                    final int end_y = targetXY[1];


                    // X and Y animate separately over 2000 ms after an 800 ms delay and restart
                    // forever; they are kept in fields so onDragStarted can cancel them.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(hand, "translationX", new float[]{start_x, end_x}).setDuration(2000L);
                    anim.setStartDelay(800L);
                    anim.setRepeatMode(ValueAnimator.RESTART);
                    anim.setRepeatCount(ValueAnimator.INFINITE);
                    anim.start();
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(hand, "translationY", new float[]{start_y, end_y}).setDuration(2000L);
                    anim2.setStartDelay(800L);
                    anim2.setRepeatMode(ValueAnimator.RESTART);
                    anim2.setRepeatCount(ValueAnimator.INFINITE);
                    anim2.start();
                    handAnim = anim;
                    handAnim2 = anim2;
                    // onDragStarted finds the hand by this tag.
                    hand.setTag("hand");
                }
            }
        }, 600);
    }
}
