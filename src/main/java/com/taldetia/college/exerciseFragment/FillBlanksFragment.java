/*
 * Shows one fill-in-the-blanks exercise on a page of ExerciseViewActivity. It parses the exercise
 * JSON from the fragment arguments and builds one blank-question view per question line. A queue
 * of unanswered fields moves focus to the next blank once a typed answer reaches the expected
 * length. When that queue empties, or when the activity calls the registered evaluation callback,
 * evaluateData colours each field and updates the activity's counters and answer set, and tryAgain
 * re-opens the fields that differ from their expected answer. Nearly every method uses the
 * activity reference stored in onAttach, so that call must come first.
 */
package com.taldetia.college.exerciseFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.UnitTest;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.blankQuestion.EditTextBlankQuestion;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillBlanksFragment extends Fragment {

    private LinearLayout panelMain;
    /**
     * Indexed by question order, so the first number of an answerMap key selects an entry here.
     */
    private List<EditTextBlankQuestion> questions = new ArrayList<>();
    private ImageView ivImage;
    private TextView tvTitle;
    private JSONArray answers;
    /**
     * Keys have the form "question-blank"; for example "1-0" is the first blank of the second
     * question, and the value is its expected text, filled by calculateQuestions.
     */
    private Map<String, String> answerMap = new HashMap<>();
    int position;
    private ExerciseViewActivity mContext;
    private int previousStatus = -1;
    /**
     * Fields still waiting for input, in layout order; the head is the one that gets focus,
     * entries leave when their typed length matches, and tryAgain refills it.
     */
    private Queue<EditText> emptyEditText = new LinkedList<>();
    private NestedScrollView scrollView;
    /**
     * Remembered between layout passes so the scroll happens only on the change from closed to
     * open keyboard.
     */
    private boolean isOpenedKeyboard;
    private int trueColor, falseColor, emptyColor;

    UnitTest unitTest;
    /**
     * Blocks the text watcher from auto-evaluating while the activity has evaluated or while
     * tryAgain rewrites fields.
     */
    private boolean canCheckAnswer = true;
    /**
     * The fragment instance outlives its view, so this keeps allQuestions from being incremented
     * again when the view is rebuilt.
     */
    private boolean questionsCounted = false;
    /**
     * Set to the first blank field created; showTutorial only checks that it is non-null.
     */
    View showCaseView = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an ExerciseViewActivity, otherwise this cast throws.
        mContext = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every time the page becomes visible; showTutorial's stored flag limits the
        // tutorial to its first successful display.
        if (isVisibleToUser) {
            showTutorial();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fill_blanks, container, false);
        initArguments();
        // If the arguments were missing or unparsable, unitTest stays null and an empty layout is
        // returned with no listeners.
        if (unitTest != null) {
            init(view);
            initData(view);
            initEvents(view);
        }
        return view;
    }

    private void initEvents(final View view) {
        // Registered under the page position so the activity can evaluate or reset this page.
        mContext.setEvaluationEvent(
            position, new ExerciseViewActivity.EvaluationExercise() {
                @Override
                public int evaluation() {
                    // Cleared first because evaluateData(true) writes expected answers into
                    // fields, which fires the text watcher with a matching length and would
                    // otherwise trigger a second evaluation.
                    canCheckAnswer = false;
                    return evaluateData(true);
                }

                @Override
                public void tryAgain() {
                    // Rebuilds the queue: any field whose current text differs from its expected
                    // answer is cleared, tinted grey, re-enabled and queued, while matching fields
                    // stay disabled.
                    emptyEditText = new LinkedList<>();
                    int color = ContextCompat.getColor(mContext, R.color.darkGrayText);
                    int counter = 0, counter2;
                    if(answerMap !=null) {
                        for(EditTextBlankQuestion question : questions) {
                            counter2 = 0;
                            for(EditText editText : question.getEditTexts()) {
                                // counter and counter2 reproduce the answerMap key format, e.g.
                                // "0-1" for question 0's second field.
                                if(answerMap.containsKey(counter + "-" + counter2) && !answerMap.get(counter + "-" + counter2).equals(editText.getText().toString())) {
                                    editText.setText("");
                                    ((AppCompatEditText)editText).setSupportBackgroundTintList(ColorStateList.valueOf(color));
                                    editText.setTextColor(color);
                                    editText.setEnabled(true);
                                    emptyEditText.add(editText);
                                }
                                counter2++;
                            }
                            counter++;
                        }
                    }
                    canCheckAnswer = true;
                }
            });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtra(ServerKeys.image_url.name(), unitTest.getImage());
                startActivity(intent);
            }
        });


        // Fires on every layout pass; the 100 ms delay lets the keyboard finish appearing before
        // its visibility is checked.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (FillBlanksFragment.this.getUserVisibleHint()) {
                            boolean isVisible = Utils.isKeyboardVisible(mContext);
                            if (isOpenedKeyboard && !isVisible) {
                                isOpenedKeyboard = false;
                            } else if (!isOpenedKeyboard && isVisible) { //If keyboard open, scroll down
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                // After scrolling, focus goes back to the first unanswered field.
                                if(emptyEditText!=null && !emptyEditText.isEmpty()) {
                                    emptyEditText.peek().requestFocus();
                                }
                                isOpenedKeyboard = true;
                            }
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * Compares each field with its expected answer by exact, case-sensitive string match. Returns
     * 1 if all are correct, 0 if any is wrong, and -1 if some are empty but none are wrong; for
     * example a correct "0-0" and an empty "0-1" give -1, and a wrong "1-0" makes it 0 whatever
     * the order. Every field ends disabled, and the result is stored in answerSet under the unit
     * test id.
     */
    private int evaluateData(boolean canCount) {
        int trueAnswers = 0, falseAnswers = 0 ,ret = 1;
        for (Map.Entry<String, String> entry : answerMap.entrySet()) {
            String[] tmp = entry.getKey().split("-");
            int questionIndex = Utils.toInt(tmp[0]);
            int lineIndex = Utils.toInt(tmp[1]);
            EditTextBlankQuestion question = questions.get(questionIndex);
            AppCompatEditText editText = (AppCompatEditText) question.getEditTexts().get(lineIndex);
            if (editText.getText().toString().equals(entry.getValue())) {
                editText.setTextColor(trueColor);
                editText.setSupportBackgroundTintList(ColorStateList.valueOf(trueColor));
                trueAnswers++;
            } else {
                if(!editText.getText().toString().isEmpty()) {
                    falseAnswers++;
                    editText.setSupportBackgroundTintList(ColorStateList.valueOf(falseColor));
                    editText.setTextColor(falseColor);
                    ret = 0;
                }else { //Empty answer
                    editText.setSupportBackgroundTintList(ColorStateList.valueOf(emptyColor));
                    editText.setTextColor(emptyColor);
                    // Once ret is 0, an empty field cannot raise it back to -1.
                    if(ret == 1 ||ret == -1 ) {
                        ret = -1;
                    }
                }
                // On an activity-driven check the correct text is shown in wrong and empty fields.
                if (canCount) {
                    editText.setText(entry.getValue());
                }
            }
            editText.setEnabled(false);
        }
        if (canCount) {
            mContext.trueAnswers += trueAnswers;
            mContext.falseAnswers += falseAnswers;
        }
        // On an automatic check, true answers are counted only when every blank is correct, and
        // wrong ones are never counted.
        if(ret == 1 && !canCount) {
            mContext.trueAnswers += trueAnswers;
        }
        mContext.answerSet.put(unitTest.getId(), ret);
        return ret;
    }

    private void initData(View v) {
        trueColor = ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple);
        falseColor = ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple);
        emptyColor = ContextCompat.getColor(mContext, R.color.orange);
        // Width per character of the longest answer, used below to size every field.
        int wordSize = Utils.dpToPX(mContext, 8);
        tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.fillblanks.name())));
        if (!Utils.isEmpty(unitTest.getImage())) {
            Picasso.with(mContext).load(unitTest.getImage()).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
            v.findViewById(R.id.cardView).setVisibility(View.GONE);
        }
        try {
            emptyEditText = new LinkedList<>();
            questions = new ArrayList<>();
            JSONArray questionArray = new JSONArray();
            answerMap = new HashMap<>();
            unitTest.calculateQuestions(unitTest.getText(), answerMap, questionArray);
            try {
                answers = new JSONArray(unitTest.getAnswers());
            } catch (JSONException e) {
                answers = new JSONArray();
            }
            // Fields are at least 5 characters wide; if the longest answer has 9 characters, every
            // field gets a minimum of 9 × 8 dp in pixels.
            int maxSize = 5;
            for (Map.Entry<String, String> entry : answerMap.entrySet()) {
                //insert answers
                JSONObject object = new JSONObject();
                object.put(ServerKeys.text.name(), entry.getValue());
                // Expected answers are appended after any parsed from getAnswers, and the combined
                // length is what gets added to allQuestions.
                answers.put(answers.length(), object);
                if (entry.getValue().length() > maxSize) {
                    maxSize = entry.getValue().length();
                }
            }
            for (int i = 0; i < questionArray.length(); i++) {

                EditTextBlankQuestion question = new EditTextBlankQuestion(mContext);
                question.setTextSize(Utils.dpToPX(mContext, 22));
                // Widens each double-underscore blank to the six-underscore word set as the target
                // on the next lines, so the two strings must stay equal.
                String text = questionArray.optString(i).replaceAll("__", "______");
                question.setText(text);
                question.setTargetWord("______");
                panelMain.addView(question);
                int j = 0;
                for (EditText editText : question.getEditTexts()) {
                    int minPixels = maxSize * wordSize;
                    editText.setMinWidth(minPixels);
                    emptyEditText.add(editText);
                    // i and j give this field the same "question-blank" key used in answerMap.
                    editTextTextChangeListener(question, editText, i, j);
                    if(showCaseView==null){
                        showCaseView = editText;
                    }
                    j++;
                }
                questions.add(question);
            }
            if (!questionsCounted)
                mContext.allQuestions += answers.length();
            questionsCounted = true;
            // Starts the user on the first blank.
            if(emptyEditText!=null && !emptyEditText.isEmpty()) {
                emptyEditText.peek().requestFocus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances on length alone: for an expected "cat", typing "cax" also dequeues the field and
     * moves on, and correctness is checked only in evaluateData.
     */
    private void editTextTextChangeListener(final EditTextBlankQuestion question, final EditText editText, final int index, final int lineIndex) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (answerMap != null) {
                    if (answerMap.containsKey(index + "-" + lineIndex) && s.toString().length() == answerMap.get(index + "-" + lineIndex).length()) {
                        //Remove the edit text and go to next question
                        if(!emptyEditText.isEmpty()) {
                            emptyEditText.remove(editText);
                        }
                        gotoNextQuestion(question, index, lineIndex);
                    }
                }
            }

            // When no field remains queued, auto-evaluates without adding wrong answers to the
            // counters and reports the result to the activity with false.
            private void gotoNextQuestion(EditTextBlankQuestion question, int index, int lineIndex) {
                if (canCheckAnswer) {
                    if (!emptyEditText.isEmpty()) {
                        emptyEditText.peek().requestFocus();
                    } else {
                        int ret = evaluateData(false);
                        mContext.evaluationAnswers(ret, false);
                    }
                }
            }
        });
    }

    private void init(View view) {
        panelMain = (LinearLayout) view.findViewById(R.id.panelMain);
        ivImage = (ImageView) view.findViewById(R.id.ivImage);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        // position stays 0 when the page position extra is absent.
        if (bundle != null && bundle.containsKey(Keys.PagePosition.name())) {
            position = bundle.getInt(Keys.PagePosition.name());
        }
        if (bundle != null && bundle.containsKey(ServerKeys.questiontext_set.name())) {
            String jsonString = bundle.getString(ServerKeys.questiontext_set.name());
            // A parse failure leaves unitTest null, which makes onCreateView skip all setup.
            try {
                JSONObject json = new JSONObject(jsonString);
                unitTest = new UnitTest().getByJson(json);
            } catch (JSONException e) {
            }
        }
    }


    public void showTutorial() {
        // The 500 ms delay lets the fields be laid out before the tap target is measured.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes when there is no activity or when the activity allows tutorials.
                if(!(mContext != null && !mContext.canShowTutorial)) {
                    if (!SharedPreferencesHelper.getBoolean(mContext, "fillBlankTutorial", false)) {
                        if (showCaseView != null && emptyEditText != null && emptyEditText.peek() != null) {
                            // The flag is stored before showing, so later calls skip the tutorial
                            // even if this one is dismissed.
                            SharedPreferencesHelper.putBoolean(mContext, "fillBlankTutorial", true);
                            TapTargetView.showFor(mContext,
                                    TapTarget.forView(emptyEditText.peek(), getString(R.string.msg_fillblank_help)
                                    )
                                            .outerCircleColorInt(mContext.color)
                                            .drawShadow(true)
                                            .tintTarget(true)
                                            .cancelable(true)
                                            .textTypeface(BaseActivity.DEFAULT_FONT)
                                            .titleTextSize(14)
                                            .transparentTarget(true)
                                            .targetRadius(60));
                        }
                    }
                }
            }
        }, 500);

    }

}
