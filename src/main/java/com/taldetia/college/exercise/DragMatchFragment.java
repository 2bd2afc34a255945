/*
 * Runs one drag-and-match exercise page in which the user drags answer cards into blanks inside
 * sentences. It reads the page position and question JSON from the arguments, builds the option
 * list from the question's distractors plus each blank's correct answer, shuffles it, and hands
 * DragAndDropBlankQuestion an adapter that creates the sentence rows and the draggable cards. Each
 * drop or removal updates answers, keyed "row-column". When every slot is filled, checkCompletion
 * scores the page and reports to the activity; the page callback lets the activity evaluate or
 * retry. Scores are kept in counters shared on ExerciseViewActivity, and a one-time hand animation
 * demonstrates the first drag.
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

public class DragMatchFragment extends Fragment {
    /**
     * Stays null when the question argument is missing or not valid JSON, and onCreateView then
     * returns a bare layout.
     */
    private Exercise questionData;
    /**
     * Shuffled option array; answer ids reported by the drag view are indexes into it.
     */
    private JSONArray options;
    private DragAndDropBlankQuestion dragView;
    private TextView titleView;

    private List<BlankTextView> blankViews = new ArrayList<>();

    /**
     * Maps each slot key "row-column" to the dropped option index, or -1 when empty; every slot is
     * pre-registered, so size() is the slot count.
     */
    private Map<String, Integer> answers = new HashMap<>();
    /**
     * Maps the same slot keys to the correct answer text filled in by fillBlanks.
     */
    private Map<String, String> correctAnswers = new HashMap<>();

    private ExerciseViewActivity exerciseActivity;
    private int wrongColor;
    private int correctColor;

    /**
     * Underscores as long as the longest option text plus three, so every blank is wide enough for
     * any card.
     */
    private String blankPlaceholder;
    /**
     * Key of the first slot registered; the tutorial hand animates toward it.
     */
    private String firstBlankKey = null;
    /**
     * Number of slots currently holding an answer; the page is checked when it reaches
     * answers.size().
     */
    private int filledCount = 0;
    /**
     * Guarantees each slot key adds to totalScore at most once, even when the question views are
     * created again.
     */
    private Set<String> countedKeys = new HashSet<>();
    private ObjectAnimator handAnimationX, handAnimationY;
    /**
     * Card whose text equals the correct answer of firstBlankKey; the hand animation starts there.
     */
    private View firstCorrectView = null;

    int pagePosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        exerciseActivity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Blank views exist only after the adapter has built the rows, and this hint can arrive
        // before onCreateView.
        if (isVisibleToUser && !blankViews.isEmpty()) {
            showTutorialHand();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drag_match, container, false);
        readArguments();

        // Without question data no listeners or page callback are registered.
        if (questionData == null)
            return rootView;

        bindViews(rootView);
        setupQuestion();
        setDropListener(dragView);
        exerciseActivity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {
            private int dragCount, dropCount;

            @Override
            public int evaluate() {
                // evaluateAnswers returns 1 when all slots are correct, 0 when none is wrong but
                // some are empty, and -k for k wrong slots.
                int value = evaluateAnswers();

                //--- Scoring
                if (value == 1) {
                    // An all-correct page adds its slot count to answeredCount.
                    exerciseActivity.answeredCount += answers.size();
                }
                if (value < 0) {
                    // Example: two wrong slots give -2, so wrongCount grows by 2 and the page
                    // returns 0.
                    exerciseActivity.wrongCount += Math.abs(value);
                    value = 0;
                }
                // Any result other than all correct reveals the correct answers.
                if(value !=1)
                    dragView.revealAnswers();
                return value;
            }

            @Override
            public void retry() {
                // Clears the drag view's answers and marks and resets filledCount; the entries in
                // answers are left as they are.
                dragView.clearAnswers();
                dragView.clearMarks();
                dragCount = dropCount = 0;
                filledCount = 0;
            }
        });

        return rootView;
    }

    private void bindViews(View rootView) {
        dragView = (DragAndDropBlankQuestion) rootView.findViewById(R.id.multipleChoice);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setTypeface(BaseActivity.behdadFont);
        // Both tutorial anchors are reset so the adapter built next picks them again from its new
        // views.
        firstCorrectView = null;
        firstBlankKey = null;
    }


    private void setupQuestion() {
        correctColor = ContextCompat.getColor(exerciseActivity, R.color.trueAnswerPictureMultiple);
        wrongColor = ContextCompat.getColor(exerciseActivity, R.color.falseAnswerPictureMultiple);

        //----- Setting the question title locale
        titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.dragmatch.name())));
        // A JSONException anywhere in this block is swallowed, leaving the drag view without an
        // adapter.
        try {
            //------ Parsing the question answers
            correctAnswers = new HashMap<>();
            // fillBlanks fills blanksJson with one sentence per row and correctAnswers with
            // "row-column" keys, which must match the keys the drop listener builds.
            JSONArray blanksJson = new JSONArray();
            try {
                // Answers that are not a JSON array leave only the correct answers as options.
                options = new JSONArray(questionData.getAnswers());
            } catch (JSONException e) {
                options = new JSONArray();
            }
            questionData.fillBlanks(questionData.getText(), correctAnswers, blanksJson);

            //--- Add correct answers to options
            for (Map.Entry<String, String> entry : correctAnswers.entrySet()) {
                // Each correct answer is appended as {"text": value}; two blanks with the same
                // answer produce two identical cards.
                JSONObject correctAnswer = new JSONObject();
                correctAnswer.put(ResponseField.text.name(), entry.getValue());
                options.put(options.length(), correctAnswer);
            }

            //--- Shuffle options
            options = CommonUtils.shuffleJsonArray(options);
            blankPlaceholder = "";
            // Example: options "cat" and "horse" give five underscores, and the three added below
            // make eight.
            for (int i = 0; i < options.length(); i++) {
                Exercise.Answer answerTxt = questionData.parseAnswer(options.optString(i));
                if (answerTxt.text != null && answerTxt.text.length() > blankPlaceholder.length()) {
                    blankPlaceholder = "";
                    for (int j = 0; j < answerTxt.text.length(); j++) {
                        blankPlaceholder += "_";
                    }
                }
            }
            blankPlaceholder += "___";
            //----- Setup drag view
            setupAdapter(options, blanksJson, dragView);

        } catch (JSONException e) {
        }
    }


    private void readArguments() {
        // Reading page index
        final Bundle arguments = getArguments();
        // pagePosition stays 0 when the argument is missing.
        if (arguments != null && arguments.containsKey(ParamKey.PagePosition.name())) {
            pagePosition = arguments.getInt(ParamKey.PagePosition.name());
        }

        // Reading question data
        if (arguments != null && arguments.containsKey(ResponseField.questiontext_set.name())) {
            String jsonStr = arguments.getString(ResponseField.questiontext_set.name());
            try {
                JSONObject object = new JSONObject(jsonStr);
                // A parse failure leaves questionData null.
                questionData = new Exercise().parseJson(object);
            } catch (JSONException e) {
            }
        }
    }

    private void setDropListener(DragAndDropBlankQuestion dropCanvas) {

        dropCanvas.setDropAnswerToQuestion(new DragAndDropBlankQuestion.DropListener() {

            @Override
            public void onAnswerDropped(int answerId, int rowIndex, int columnIndex) {

                // Slot keys use the same "row-column" format as correctAnswers, so evaluation can
                // look up the expected text directly.
                answers.put("" + rowIndex + "-" + columnIndex, answerId);
                filledCount++;

                // The page is scored automatically once the filled count equals the number of
                // slots.
                if (filledCount == answers.size()) {
                    checkCompletion();
                }
            }

            @Override
            public void onAnswerRemoved(int answerId, int rowIndex, int columnIndex) {

                // A removed answer returns its slot to the -1 empty marker.
                answers.put("" + rowIndex + "-" + columnIndex, -1);
                filledCount--;

            }

            @Override
            public void onDragStarted(int layout) {
                // The first drag removes the tutorial hand and cancels both animators so they stop
                // moving a detached view.
                View tutorialHand = dropCanvas.findViewWithTag("hand");
                if (tutorialHand != null) {
                    tutorialHand.clearAnimation();
                    if (handAnimationX != null)
                        handAnimationX.cancel();
                    if (handAnimationY != null)
                        handAnimationY.cancel();
                    dropCanvas.removeView(tutorialHand);
                }
            }
        });
    }

    /**
     * Scores like the page callback's evaluate, but does not add to wrongCount or reveal answers;
     * negatives are sent to handleAnswer as 0.
     */
    private void checkCompletion() {

        int value = evaluateAnswers();

        //--- Scoring
        if (value == 1) {
            exerciseActivity.answeredCount += answers.size();
        }
        if (value < 0) {
            value = 0;
        }
        exerciseActivity.handleAnswer(value, false);
    }

    /**
     * Marks each slot and returns 1, 0 or -k as traced in evaluate; the result depends only on
     * counts, so HashMap iteration order does not matter.
     */
    private int evaluateAnswers() {
        int answerState = 1;
        for (Map.Entry<String, Integer> tempAnswer : answers.entrySet()) {
            String[] keys = tempAnswer.getKey().split("-");
            int row = CommonUtils.parseIntOrDefault(keys[0]);
            int column = CommonUtils.parseIntOrDefault(keys[1]);
            if (tempAnswer.getValue() == -1) {
                dragView.markAnswer(row, column, false);
                // An empty slot drops a perfect state to 0 but never raises an already negative
                // one.
                if (answerState == 1 || answerState == 0)
                    answerState = 0;
            } else {
                // The stored value indexes the shuffled options, and the match is by text, so any
                // card with the correct text counts as right.
                Exercise.Answer optionMatched = questionData.parseAnswer(options.optString(tempAnswer.getValue()));
                if (optionMatched != null) {
                    if (optionMatched.text.equals(correctAnswers.get(tempAnswer.getKey()))) {
                        dragView.markAnswer(row, column, true);
                    } else {
                        // The first wrong slot moves from 1 to 0 before decrementing, so k wrong
                        // slots always end at -k.
                        if (answerState == 1)
                            answerState = 0;

                        --answerState;
                        dragView.markAnswer(row, column, false);
                    }
                }
            }
        }

        // answerStates gets 1 for all correct, -1 for incomplete without errors and 0 when any
        // slot is wrong.
        if (answerState == 1) {
            exerciseActivity.answerStates.put(questionData.getId(), 1);
        } else if (answerState == 0) {
            exerciseActivity.answerStates.put(questionData.getId(), -1);
        } else {
            exerciseActivity.answerStates.put(questionData.getId(), 0);
        }

        // Marks are queued per slot above and shown together here.
        dragView.applyMarks();

        return answerState;
    }

    // Set up drag view
    private void setupAdapter(final JSONArray options, final JSONArray blanks, DragAndDropBlankQuestion dropCanvas) {

        final int darkGrayColor = ContextCompat.getColor(exerciseActivity, R.color.darkGrayText);
        final int evaluationColor = ContextCompat.getColor(exerciseActivity, R.color.evaluationColor);

        final int padding = CommonUtils.dpToPx(exerciseActivity, 5);
        final int margin = CommonUtils.dpToPx(exerciseActivity, 8);

        // The adapter recreates every row, so blank views, answers and the filled count start
        // empty.
        blankViews = new ArrayList<>();
        answers = new HashMap<>();
        filledCount = 0;
        dropCanvas.setAdapter(new DragAndDropBlankQuestion.BlankQuestionAdapter() {
            @Override
            public int getQuestionCount() {
                return blanks.length();
            }

            @Override
            public int getAnswerCount() {
                return options.length();
            }

            @Override
            public BlankTextView createQuestionView(ViewGroup parentView, int index) {

                BlankTextView blankTv = new BlankTextView(exerciseActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                blankTv.setTextSize(CommonUtils.dpToPx(exerciseActivity, 17));
                params.setMargins(0, margin, 0, 0);
                blankTv.setLayoutParams(params);
                // Every "__" in the sentence becomes the placeholder, which is also set as the
                // target word; getTargets() below supplies this row's slots.
                blankTv.setText(blanks.optString(index).replaceAll("__", blankPlaceholder));
                blankTv.setTargetWord(blankPlaceholder);
                blankTv.setTextColor(darkGrayColor);
                blankViews.add(blankTv);

                // Each target index i yields slot key "index-i"; it is registered as empty once,
                // and totalScore grows only the first time countedKeys sees it.
                for (int i = 0; i < blankTv.getTargets().size(); i++) {
                    if (!answers.containsKey(index + "-" + i)) {
                        if (countedKeys.add(index + "-" + i))
                            exerciseActivity.totalScore++;
                        answers.put(index + "-" + i, -1);
                    }
                    // Only the first slot key created is kept as the tutorial target.
                    if (firstBlankKey == null)
                        firstBlankKey = index + "-" + i;
                }
                return blankTv;
            }

            @Override
            public View createAnswerView(ViewGroup parentView, int index) {
                Exercise.Answer answerTxt = questionData.parseAnswer(options.optString(index));

                LinearLayout linearLayout = new LinearLayout(exerciseActivity);

                CardView cardView = new CardView(exerciseActivity);

                TextView textView = new TextView(exerciseActivity);

                textView.setPadding(padding, padding, padding, padding);
                linearLayout.setPadding(padding, padding, 0, 0);

                textView.setText(answerTxt.text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(exerciseActivity, 17));
                textView.setTag("tvText");
                textView.setTextColor(Color.WHITE);
                cardView.addView(textView);
                cardView.setCardBackgroundColor(evaluationColor);
                linearLayout.addView(cardView);

                // This match needs firstBlankKey to be set already, that is, a row created before
                // this card; otherwise the lookup returns null and nothing matches.
                if (firstCorrectView == null && answerTxt.text.equals(correctAnswers.get(firstBlankKey))) {
                    firstCorrectView = linearLayout;
                }

                return linearLayout;
            }

            @Override
            public void markAnswerView(View answerView, int RowIndex, int ColumnIndex, boolean isCorrect) {
                // Blank text views get the colour on their text, answer cards on their card
                // background with white text, and other views as background.
                int backgroundColor = correctColor;
                if (!isCorrect) {
                    backgroundColor = wrongColor;
                }

                if (answerView instanceof TextView) {
                    ((TextView) answerView).setTextColor(backgroundColor);
                } else if (answerView instanceof LinearLayout) {
                    CardView cardView = (CardView) ((LinearLayout) answerView).getChildAt(0);
                    cardView.setCardBackgroundColor(backgroundColor);
                    TextView tv = (TextView) answerView.findViewWithTag("tvText");
                    tv.setTextColor(Color.WHITE);
                } else {
                    answerView.setBackgroundColor(backgroundColor);
                }
            }

            @Override
            public void showCorrectAnswer(View answerView, int RowIndex, int ColumnIndex) {
                // Shows the expected text for this slot on the card, in the correct colour.
                CardView cardView = (CardView) ((LinearLayout) answerView).getChildAt(0);
                cardView.setCardBackgroundColor(correctColor);
                TextView tv = (TextView) answerView.findViewWithTag("tvText");
                tv.setTextColor(Color.WHITE);
                tv.setText(correctAnswers.get(RowIndex + "-" + ColumnIndex));
            }
        });

    }

    public void showTutorialHand() {
        // Positions are read after a 600 ms delay on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Does nothing without a matching card or a host activity.
                if (firstCorrectView == null || exerciseActivity == null) {
                    return;
                }

                //----- Only when the activity allows the tutorial
                if (!exerciseActivity.tutorialIdle) {
                    return;
                }
                //----- Making sure if it's the first time the user is playing
                if (PreferenceHelper.getBoolean(exerciseActivity, "dragAndMatchTutorial", false)) {
                    return;
                }
                //----- Mark the drag and match tutorial as shown
                PreferenceHelper.setBoolean(exerciseActivity, "dragAndMatchTutorial", true);
                //--- Setup and start the tutorial animation
                AppCompatImageView imageView = new AppCompatImageView(exerciseActivity);
                imageView.setImageResource(R.drawable.ic_hand_clicked);
                dragView.addView(imageView);
                int[] locationOnScreen = new int[2];
                firstCorrectView.getLocationOnScreen(locationOnScreen);
                int[] dragViewLocation = new int[2];
                dragView.getLocationOnScreen(dragViewLocation);
                // Screen coordinates are made relative to dragView and moved to the view's centre;
                // example: card at screen x 300, dragView at 20, width 100 gives 330.
                int correctViewX = locationOnScreen[0] - dragViewLocation[0] + (firstCorrectView.getWidth() / 2);
                int correctViewY = locationOnScreen[1] - dragViewLocation[1] + (firstCorrectView.getHeight() / 2);
                imageView.setX(correctViewX);
                imageView.setY(correctViewY);
                String[] keys = firstBlankKey.split("-");

                int row = CommonUtils.parseIntOrDefault(keys[0]);
                int column = CommonUtils.parseIntOrDefault(keys[1]);
                View blankTextView = blankViews.get(row).getTargets().get(column);

                int[] blankCenter = new int[2];
                blankTextView.getLocationOnScreen(blankCenter);
                // The blank's centre is converted the same way, giving the end point of the hand's
                // path.
                blankCenter[0] -= dragViewLocation[0];
                blankCenter[1] -= dragViewLocation[1];
                blankCenter[0] += (blankTextView.getWidth() / 2);
                blankCenter[1] += (blankTextView.getHeight() / 2);
                // Both animators use 2000 ms, an 800 ms start delay and infinite restarts, so X
                // and Y move together along one straight path.
                ObjectAnimator animationX = ObjectAnimator.ofFloat(imageView, "translationX", new float[]{correctViewX, blankCenter[0]})
                        .setDuration(2000L);
                animationX.setStartDelay(800L);
                animationX.setRepeatMode(ValueAnimator.RESTART);
                animationX.setRepeatCount(ValueAnimator.INFINITE);
                animationX.start();
                ObjectAnimator animationY = ObjectAnimator.ofFloat(imageView, "translationY", new float[]{correctViewY, blankCenter[1]})
                        .setDuration(2000L);
                animationY.setStartDelay(800L);
                animationY.setRepeatMode(ValueAnimator.RESTART);
                animationY.setRepeatCount(ValueAnimator.INFINITE);
                animationY.start();
                // Kept in fields so onDragStarted can cancel them.
                handAnimationX = animationX;
                handAnimationY = animationY;
                // The "hand" tag lets onDragStarted find this view and remove it.
                imageView.setTag("hand");

            }
        }, 600);
    }
}
