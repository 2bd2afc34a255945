/*
 * Builds a fill-in-the-blanks exercise page from a question set passed as JSON in the arguments,
 * turning each line of text into a BlankQuestionView whose blanks are checked against expected
 * answers keyed "row-column". onCreateView reads the arguments, binds views, builds the blanks,
 * then registers listeners, including the page callback the hosting ExerciseViewActivity uses to
 * evaluate or retry this page. A queue of unfilled blanks drives focus: typing the expected number
 * of characters removes a blank and focuses the next one, and an empty queue makes the page grade
 * itself and report to the activity. Grading updates counters and answer states held on the
 * activity and raises a lock panel that blocks input until retry.
 */
package com.taldetia.college.exercise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.squareup.picasso.Picasso;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.blankQuestion.BlankQuestionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.taldetia.college.common.CommonUtils.dpToPx;
import static com.taldetia.college.common.CommonUtils.isKeyboardVisible;
import static com.taldetia.college.common.CommonUtils.isNullOrEmpty;
import static com.taldetia.college.common.CommonUtils.parseIntOrDefault;

/**
 * A fragment showing a fill-in-the-blanks exercise.
 */
public class FillBlanksFragment extends Fragment {


    private LinearLayout mainPanel;
    private ImageView imageView;
    private TextView titleView;
    private NestedScrollView scrollView;
    private View lockPanel;

    /**
     * Set by the cast in onAttach, so the host must be an ExerciseViewActivity or attaching throws
     * ClassCastException.
     */
    private ExerciseViewActivity activity;
    private List<BlankQuestionView> blankQuestions = new ArrayList<>();
    /**
     * Maps "row-column" of each blank to its expected text, as filled by questionSet.fillBlanks;
     * row is the line index and column the blank's position within that line.
     */
    private Map<String, String> answers = new HashMap<>();
    private int lastIndex = -1;
    /**
     * Blanks still waiting for input, in reading order; the head is the one that receives focus.
     */
    private Queue<EditText> emptyBlanks = new LinkedList<>();
    /**
     * The set's own answers array plus one entry per blank; its length is what gets added to the
     * activity's total score.
     */
    private JSONArray answersJson;
    private boolean keyboardVisible;
    /**
     * When false, completing a blank does not move focus or trigger automatic grading; evaluate
     * turns it off and retry turns it back on.
     */
    private boolean autoAdvance = true;
    /**
     * Keeps the total score from being added twice if the view is built again for the same
     * fragment instance.
     */
    private boolean scoreCounted;
    private int correctColor;
    private int wrongColor;
    int pagePosition;
    Exercise questionSet;
    private int pendingColor;
    /**
     * First blank created; showTutorial only checks that one exists.
     */
    View firstBlank = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The tutorial is only requested when the page becomes visible; showTutorial re-checks its
        // own conditions after a delay.
        if (visible) {
            showTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fill_blanks, container, false);

        readArguments();
        // If the arguments gave no parsable question set, the bare layout is shown and no page
        // callback is registered.
        if (questionSet == null) return view;
        // bindViews must run first because setupBlanks writes into titleView, imageView and
        // mainPanel.
        bindViews(view);
        setupBlanks(view);
        bindListeners(view);

        return view;
    }

    private void bindListeners(final View root) {
        // An empty click listener makes the lock panel consume taps, so the graded blanks beneath
        // it cannot be touched while it is visible.
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        activity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {
            @Override
            public int evaluate() {
                // Turned off before final grading because gradeAnswers(true) writes the expected
                // text into blanks, which fires the text watchers; with auto-advance on, they
                // could move focus or start another, non-final grading.
                autoAdvance = false;
                return gradeAnswers(true);
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void retry() {
                lockPanel.setVisibility(View.GONE);
                // Only blanks whose text differs from the expected answer are cleared, re-enabled
                // and queued again; correct ones stay as they were after grading.
                emptyBlanks = new LinkedList<>();
                int gray = ContextCompat.getColor(activity, R.color.darkGrayText);
                if (answers == null) return;
                // answers are keyed by "row-column" of each blank
                int rowNo = 0;
                int colNo = 0;
                for (BlankQuestionView blanks : blankQuestions) {
                    colNo = 0;
                    for (EditText editView : blanks.getEditTexts()) {
                        // Example: expected "went" at "1-0" with text "go" is cleared, tinted gray
                        // and queued; a blank already holding "went" is skipped.
                        if (answers.containsKey(rowNo + "-" + colNo) && !answers.get(rowNo + "-" + colNo)
                                .equals(editView.getText().toString())) {
                            editView.setText("");
                            ((AppCompatEditText) editView).setSupportBackgroundTintList(ColorStateList.valueOf(gray));
                            editView.setTextColor(gray);
                            editView.setEnabled(true);
                            emptyBlanks.add(editView);
                        }
                        colNo++;
                    }
                    rowNo++;
                }
                // Restored last, so filling the re-queued blanks advances focus and grades again
                // once the queue is empty.
                autoAdvance = true;
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, PhotoViewActivity.class);
                i.putExtra(ResponseField.image_url.name() , questionSet.getImage());
                startActivity(i);
            }
        });

        // Runs on every layout pass; the 100 ms delay lets the keyboard finish showing or hiding
        // before its state is read.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only the page the user is looking at reacts to keyboard changes.
                        if (!getUserVisibleHint()) return;
                        boolean visible = isKeyboardVisible(activity);
                        if (keyboardVisible && !visible) {
                            keyboardVisible = false;
                        } else if (!keyboardVisible && visible) {
                            // When the keyboard appears, the view scrolls to the bottom and focus
                            // returns to the first unfilled blank; hiding only records the state.
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            if (emptyBlanks != null && !emptyBlanks.isEmpty())
                                emptyBlanks.peek().requestFocus();
                            keyboardVisible = true;
                        }
                    }
                }, 100);
            }
        });
    }

    // returns 1 when all blanks are correct, 0 when one is wrong, -1 when one is left empty
    @SuppressLint("RestrictedApi")
    private int gradeAnswers(boolean isFinal) {
        // A wrong filled blank fixes the grade at 0, while an empty one lowers it to -1 only if it
        // is not already 0. Example: one correct, one empty and one wrong blank give 0 in any
        // iteration order.
        int totalGrade = 1;
        int correctCount = 0;
        int wrongCount = 0;
        for (Map.Entry<String, String> entry : answers.entrySet()) {
            String[] rawIndex = entry.getKey().split("-");
            int rowNo = parseIntOrDefault(rawIndex[0]);
            int colNo = parseIntOrDefault(rawIndex[1]);
            // Row indexes blankQuestions and column indexes that view's EditTexts, the same
            // numbering setupBlanks used to build the keys.
            AppCompatEditText et = (AppCompatEditText) blankQuestions.get(rowNo).getEditTexts().get(colNo);
            if (et.getText().toString().equals(entry.getValue())) {
                et.setTextColor(correctColor);
                et.setSupportBackgroundTintList(ColorStateList.valueOf(correctColor));
                correctCount++;
            } else {
                if (!et.getText().toString().isEmpty()) {
                    wrongCount++;
                    et.setSupportBackgroundTintList(ColorStateList.valueOf(wrongColor));
                    et.setTextColor(wrongColor);
                    totalGrade = 0;
                } else {
                    et.setSupportBackgroundTintList(ColorStateList.valueOf(pendingColor));
                    et.setTextColor(pendingColor);
                    if (totalGrade == 1 || totalGrade == -1) totalGrade = -1;
                }
                // A final grading reveals the expected text in wrong or empty blanks; the wrong or
                // pending color set above stays.
                if (isFinal)
                    et.setText(entry.getValue());
            }
            // Every graded blank is disabled; retry re-enables only those it clears.
            et.setEnabled(false);
        }

        // A final grading counts both correct and wrong blanks on the activity.
        if (isFinal) {
            activity.answeredCount += correctCount;
            activity.wrongCount += wrongCount;
        }
        // The automatic grading adds correct blanks only when all are right, so three correct
        // blanks add 3, but two correct and one wrong add nothing.
        if (totalGrade == 1 && !isFinal) activity.answeredCount += correctCount;
        // The grade is stored per question id, and the lock panel then blocks further edits.
        activity.answerStates.put(questionSet.getId(), totalGrade);
        lockPanel.setVisibility(View.VISIBLE);
        return totalGrade;
    }

    private void setupBlanks(View view) {
        correctColor = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
        wrongColor = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);
        pendingColor = ContextCompat.getColor(activity, R.color.orange);

        // Each blank is at least maxLength × 8 dp wide, with maxLength at least 5; a longest
        // answer of 7 characters gives 56 dp converted to pixels.
        int charWidth = CommonUtils.dpToPx(activity, 8);
        titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.fillblanks.name())));
        if (!isNullOrEmpty(questionSet.getImage())) {
            Picasso.with(activity).load(questionSet.getImage()).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
            view.findViewById(R.id.cardView).setVisibility(View.GONE);
        }

        try {
            emptyBlanks = new LinkedList<>();
            blankQuestions = new ArrayList<>();
            JSONArray blankJson = new JSONArray();
            answers = new HashMap<>();
            // questionSet.fillBlanks fills answers and blankJson from the question text; blankJson
            // supplies one string per displayed line.
            questionSet.fillBlanks(questionSet.getText(), answers, blankJson);

            try {
                // Falls back to an empty array if the set's answers are not a JSON array, so only
                // the blanks' own entries count then.
                answersJson = new JSONArray(questionSet.getAnswers());
            } catch (JSONException e) {
                answersJson = new JSONArray();
            }
            int maxLength = 5;
            for (Map.Entry<String, String> entry : answers.entrySet()) {
                JSONObject answerJson = new JSONObject();
                answerJson.put(ResponseField.text.name(), entry.getValue());
                // Each blank appends an object holding its expected text under the text field, so
                // every blank adds one point to the total score.
                answersJson.put(answersJson.length(), answerJson);
                if (entry.getValue().length() > maxLength)
                    maxLength = entry.getValue().length();
            }

            for (int i = 0; i < blankJson.length(); i++) {
                BlankQuestionView questionView = new BlankQuestionView(activity);
                questionView.setTextSize(dpToPx(activity, 22));
                // Each "__" in the line is widened to the six-underscore target word given to the
                // view, which also gives the blank more room.
                String text = blankJson.optString(i).replaceAll("__", "______");
                questionView.setText(text);
                questionView.setTargetWord("______");
                mainPanel.addView(questionView);
                int colNo = 0;
                // colNo restarts at 0 for each line, so (i, colNo) matches the keys produced by
                // fillBlanks.
                for (EditText et : questionView.getEditTexts()) {
                    et.setMinWidth(maxLength * charWidth);
                    emptyBlanks.add(et);
                    attachWatcher(questionView, et, i, colNo);

                    if (firstBlank == null)
                        firstBlank = et;

                    colNo++;
                }

                blankQuestions.add(questionView);
            }
            if (!scoreCounted) activity.totalScore += answersJson.length();
            scoreCounted = true;

            // Focus starts on the first blank in reading order.
            if (emptyBlanks != null && !emptyBlanks.isEmpty())
                emptyBlanks.peek().requestFocus();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void attachWatcher(final BlankQuestionView targetQuestion, final EditText et, final int rowNo, final int colNo) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The blank counts as filled once its length equals the expected answer's length,
                // correct or not; for "went", the fourth typed character triggers it.
                if (answers != null && answers.containsKey(rowNo + "-" + colNo)
                        && s.toString().length() == answers.get(rowNo + "-" + colNo).length()) {
                    // The filled blank leaves the queue, in or out of order.
                    emptyBlanks.remove(et);
                    // Called even when auto-advance is off; moveToNext then does nothing.
                    moveToNext(targetQuestion, rowNo, colNo);
                }
            }

            private void moveToNext(BlankQuestionView targetQuestion, int rowNo, int colNo) {
                if (!autoAdvance) return;
                if (!emptyBlanks.isEmpty()) {
                    emptyBlanks.peek().requestFocus();
                } else {
                    // The last filled blank triggers a non-final grading, and the result goes to
                    // the activity's answer handler.
                    int grade = gradeAnswers(false);
                    activity.handleAnswer(grade, false);
                }
            }
        });

    }

    private void bindViews(View view) {
        mainPanel = (LinearLayout) view.findViewById(R.id.panelMain);
        imageView = (ImageView) view.findViewById(R.id.ivImage);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        titleView.setTypeface(BaseActivity.behdadFont);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        lockPanel = view.findViewById(R.id.panelLock);
    }

    /**
     * Parse errors are ignored and leave questionSet null, which makes onCreateView skip all
     * setup.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(ParamKey.PagePosition.name()))
            pagePosition = args.getInt(ParamKey.PagePosition.name());
        // read the question set from arguments
        if (args != null && args.containsKey(ResponseField.questiontext_set.name())) {
            String jsonRaw = args.getString(ResponseField.questiontext_set.name());
            try {
                JSONObject questionJson = new JSONObject(jsonRaw);
                questionSet = new Exercise().parseJson(questionJson);
            } catch (JSONException e) {
            }
        }
    }

    public void showTutorial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 500 ms the tutorial is skipped if the activity is not idle, if it was
                // shown before, or if no blank is left to point at. The preference is set before
                // showing, so it appears at most once while that flag stays stored.
                if (activity != null && !activity.tutorialIdle) return;
                if(PreferenceHelper.getBoolean(activity, "fillBlankTutorial", false)) return;
                if(null == firstBlank) return;
                if(emptyBlanks==null || emptyBlanks.peek()==null) return;
                PreferenceHelper.setBoolean(activity, "fillBlankTutorial", true);
                TapTargetView.showFor(
                        activity,
                        TapTarget.forView(emptyBlanks.peek(), getString(R.string.msg_fillblank_help))
                                .outerCircleColorInt(activity.accentColor)
                                .drawShadow(true)
                                .tintTarget(true)
                                .cancelable(true)
                                .textTypeface(BaseActivity.behdadFont)
                                .titleTextSize(14)
                                .transparentTarget(true)
                                .targetRadius(60)
                );
            }
        }, 500);
    }

}
