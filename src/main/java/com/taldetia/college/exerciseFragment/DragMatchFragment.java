/*
 * Shows a drag-and-drop fill-in-the-blank exercise that is built from a UnitTest JSON passed in
 * the fragment arguments. onCreateView parses that JSON. It then builds a candidate answer list in
 * which every correct blank text is added to the given answers, and feeds question and answer
 * views to DragAndDropBlankQuestion through an adapter. Drops and cancels update answerMap, which
 * is keyed "question-line". Once as many drops are counted as there are blanks, the answers are
 * scored automatically. The activity can also call the registered evaluation callback, which
 * scores the answers and reveals the correct ones. The first time the page becomes visible, a
 * one-time hand animation shows dragging the correct card onto the first blank.
 */
package com.taldetia.college.exerciseFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.taldetia.college.Data.UnitTest;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.blankQuestion.BoxBlankQuestion;
import com.taldetia.college.libs.blankQuestion.DragAndDropBlankQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DragMatchFragment extends Fragment {

    /**
     * Page index read from the arguments; it registers this page's evaluation callback with the
     * activity.
     */
    int position;

    private ExerciseViewActivity mContext;
    private UnitTest unitTest;
    /**
     * Candidate answers, each entry parsed by unitTest.getAnswerJson; an entry's index is the
     * answerPosition reported by drops and stored in answerMap.
     */
    private JSONArray answers;
    /**
     * Underscore placeholder that replaces each "__" in question text, sized in initData.
     */
    private String target;

    private TextView tvTitle;
    private DragAndDropBlankQuestion matchMaking;

    private int trueColor;
    private int falseColor;

    /**
     * Question views in creation order, indexed by question position; showTutorial finds the
     * tutorial blank here.
     */
    private List<BoxBlankQuestion> boxBlankQuestions = new ArrayList<>();

    /**
     * Maps "questionPosition-lineIndex" to the dropped answer's index in answers, or -1 while the
     * blank is empty.
     */
    private Map<String, Integer> answerMap = new HashMap<>();
    /**
     * Correct answer text for each blank, under the same "questionPosition-lineIndex" keys as
     * answerMap; filled by calculateQuestions.
     */
    private Map<String, String> answerStringMap = new HashMap<>();

    private String tutorialKey = null;

    /**
     * Drops minus cancels; auto-evaluation fires when this equals the number of blanks.
     */
    private int numberRespond = 0;

    /**
     * Answer card the tutorial hand starts from; it is the first card whose text matches the
     * tutorialKey blank.
     */
    private View tutorialView = null;

    /**
     * Kept so a tap on any answer can stop the endless tutorial animation.
     */
    private ObjectAnimator handAnimatorX = null;
    private ObjectAnimator handAnimatorY = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !boxBlankQuestions.isEmpty()) {
            showTutorial();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drag_match, container, false);
        initArguments();
        if (unitTest != null) {
            init(view);
            initData();
            setAnswer(matchMaking);
            mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {

                private int trueAnswers = 0;
                private int falseAnswers = 0;

                @Override
                public int evaluation() {
                    int ret = getEvaluationAnswer();
                    if (ret == 1) {
                        mContext.trueAnswers += answerMap.size();
                    }
                    if (ret < 0) {
                        mContext.falseAnswers += Math.abs(ret);
                        ret = 0;
                    }
                    mContext.evaluationAnswers(ret, false);

                    if (ret != 1) {
                        matchMaking.showCorrectAnswers();
                    }

                    return ret;
                }

                @Override
                public void tryAgain() {
                    matchMaking.clearView();
                    falseAnswers = 0;
                    trueAnswers = 0;
                    numberRespond = 0;
                }

            });
        }
        return view;
    }

    private void init(View view) {
        matchMaking = (DragAndDropBlankQuestion) view.findViewById(R.id.multipleChoice);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        // Cleared so a recreated view picks its tutorial blank and card afresh from the new
        // adapter.
        tutorialView = null;
        tutorialKey = null;
    }

    private void initData() {
        trueColor = ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple);
        falseColor = ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple);
        tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.dragmatch.name())));

        // calculateQuestions splits the text into question strings and records each blank's
        // correct text. Each of those texts is then appended as a {text: ...} object, so every
        // correct answer has a draggable card next to the supplied answers.
        try {
            answerStringMap = new HashMap<>();
            JSONArray questions = new JSONArray();
            answers = new JSONArray(unitTest.getAnswers());
            unitTest.calculateQuestions(unitTest.getText(), answerStringMap, questions);

            for (Map.Entry<String, String> entry : answerStringMap.entrySet()) {
                JSONObject object = new JSONObject();
                object.put(ServerKeys.text.name(), entry.getValue());
                answers.put(answers.length(), object);
            }

            // Reorders the combined list through Utils.getUnSortJson before cards are built;
            // answer indices refer to this new order.
            answers = Utils.getUnSortJson(answers);

            // Blank placeholder as long as the longest answer, plus some extra room
            target = "";

            // Keeps the longest answer length in underscores. For example, answers "cat" and
            // "horse" give "_____", and the three extra below make eight underscores.
            for (int i = 0; i < answers.length(); i++) {
                UnitTest.Answer answer = unitTest.getAnswerJson(answers.optString(i));
                if (answer.text != null && answer.text.length() > target.length()) {
                    target = "";
                    for (int j = 0; j < answer.text.length(); j++) {
                        target += "_";
                    }
                }
            }

            target += "___";

            // Only reached if all JSON parsing succeeded; a JSONException leaves the widget
            // without an adapter.
            setAdapter(answers, questions, matchMaking);
        } catch (JSONException ignored) {
        }
    }

    private void initArguments() {
        // position stays 0 if absent; unitTest stays null if the JSON is missing or malformed.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(Keys.PagePosition.name()))
            position = arguments.getInt(Keys.PagePosition.name());

        if (arguments != null && arguments.containsKey(ServerKeys.questiontext_set.name())) {
            String json = arguments.getString(ServerKeys.questiontext_set.name());
            try {
                JSONObject object = new JSONObject(json);
                unitTest = new UnitTest().getByJson(object);
            } catch (JSONException ignored) {
            }
        }
    }

    private void setAnswer(DragAndDropBlankQuestion matchMaking) {
        // For example, with three blanks the third drop makes numberRespond 3, which equals
        // answerMap's size 3, so evaluateAnswers runs.
        matchMaking.setDropAnswerToQuestion(new DragAndDropBlankQuestion.DropAnswerToQuestion() {
            @Override
            public void onDropAnswer(int answerPosition, int questionPosition, int lineIndex) {
                answerMap.put(questionPosition + "-" + lineIndex, answerPosition);
                numberRespond++;
                if (numberRespond == answerMap.size())
                    evaluateAnswers();
            }

            @Override
            public void onCancelAnswer(int answerPosition, int questionPosition, int lineIndex) {
                // Marks the blank empty again and undoes its drop count.
                answerMap.put(questionPosition + "-" + lineIndex, -1);
                numberRespond--;
            }

            @Override
            public void onClick(int answerPosition) {
                View hand = matchMaking.findViewWithTag("hand");
                if (hand != null) {
                    hand.clearAnimation();
                    if (handAnimatorX != null)
                        handAnimatorX.cancel();
                    if (handAnimatorY != null)
                        handAnimatorY.cancel();
                    matchMaking.removeView(hand);
                }
            }
        });
    }

    /**
     * Auto-evaluation variant: it records the score but neither adds to falseAnswers nor reveals
     * correct answers.
     */
    private void evaluateAnswers() {
        int ret = getEvaluationAnswer();
        if (ret == 1)
            mContext.trueAnswers += answerMap.size();
        if (ret < 0)
            ret = 0;
        mContext.evaluationAnswers(ret, false);
    }

    /**
     * Returns 1 when all blanks are correct, 0 when some are empty, or minus the number of wrong answers.
     */
    private int getEvaluationAnswer() {
        // The result does not depend on HashMap order. An empty blank only lowers 1 to 0, and a
        // wrong one takes 1 to -1 and then keeps decrementing. For example, empty then wrong gives
        // 1→0→-1, and wrong then empty gives -1, which stays -1.
        int ret = 1;

        for (Map.Entry<String, Integer> entry : answerMap.entrySet()) {
            String[] tmp = entry.getKey().split("-");
            int questionIndex = Utils.toInt(tmp[0]);
            int lineIndex = Utils.toInt(tmp[1]);
            if (entry.getValue() == -1) {
                matchMaking.evaluationResult(questionIndex, lineIndex, false);
                if (ret == 1 || ret == 0) {
                    ret = 0;
                }
            } else {
                UnitTest.Answer answer = unitTest.getAnswerJson(answers.optString(entry.getValue()));
                // An unparsable answer counts neither as right nor as wrong.
                if (answer == null)
                    continue;

                // Answers are compared by text, so two cards with equal text can be used for each
                // other.
                if (answer.text.equals(answerStringMap.get(entry.getKey()))) {
                    matchMaking.evaluationResult(questionIndex, lineIndex, true);
                    continue;
                }

                if (ret == 1)
                    ret = 0;
                ret--;

                matchMaking.evaluationResult(questionIndex, lineIndex, false);
            }
        }

        // answerSet stores 1 when all blanks are correct, -1 when blanks are only unfilled, and 0
        // when any blank is wrong.
        if (ret == 1)
            mContext.answerSet.put(unitTest.getId(), 1);
        else if (ret == 0)
            mContext.answerSet.put(unitTest.getId(), -1);
        else
            mContext.answerSet.put(unitTest.getId(), 0);

        return ret;
    }

    private void setAdapter(final JSONArray answers, final JSONArray questions, final DragAndDropBlankQuestion matchMaking) {
        final int textColor = ContextCompat.getColor(mContext, R.color.darkGrayText);
        final int cardColor = ContextCompat.getColor(mContext, R.color.evaluationColor);

        final int answerPadding = Utils.dpToPX(mContext, 5);
        final int padding = Utils.dpToPX(mContext, 8);

        boxBlankQuestions = new ArrayList<>();
        // Takes back the blanks counted in the previous build, because getQuestionView adds them
        // again into the fresh answerMap.
        mContext.allQuestions -= answerMap.size();
        answerMap = new HashMap<>();
        numberRespond = 0;

        matchMaking.setAdapter(new DragAndDropBlankQuestion.BlankAdapter() {
            @Override
            public int getQuestionCount() {
                return questions.length();
            }

            @Override
            public int getAnswerCount() {
                return answers.length();
            }

            @Override
            public BoxBlankQuestion getQuestionView(ViewGroup parent, final int position) {
                BoxBlankQuestion boxBlankQuestion = new BoxBlankQuestion(mContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                boxBlankQuestion.setTextSize(Utils.dpToPX(mContext, 17));
                params.setMargins(0, padding, 0, 0);
                boxBlankQuestion.setLayoutParams(params);
                String text = questions.optString(position);
                // replaceAll treats "__" as a regex matching two literal underscores, so every
                // pair becomes one target-length blank.
                text = text.replaceAll("__", target);
                boxBlankQuestion.setText(text);
                boxBlankQuestion.setTargetWord(target);
                boxBlankQuestion.setTextColor(textColor);
                boxBlankQuestions.add(boxBlankQuestion);
                // Adds one empty entry per blank. The containsKey guard keeps allQuestions from
                // counting a blank twice if its view is rebuilt.
                for (int i = 0; i < boxBlankQuestion.getTargets().size(); i++) {
                    if (!answerMap.containsKey(position + "-" + i)) {
                        mContext.allQuestions++;
                        answerMap.put(position + "-" + i, -1);
                    }

                    // Ends up as the first blank of the first question view built.
                    if (tutorialKey == null)
                        tutorialKey = position + "-" + i;
                }
                return boxBlankQuestion;
            }

            @Override
            public View getAnswerView(ViewGroup parent, final int position) {
                UnitTest.Answer answer = unitTest.getAnswerJson(answers.optString(position));

                LinearLayout viewMain = new LinearLayout(mContext);
                CardView cardView = new CardView(mContext);

                TextView tvText = new TextView(mContext);
                tvText.setPadding(answerPadding, answerPadding, answerPadding, answerPadding);

                viewMain.setPadding(answerPadding, answerPadding, 0, 0);

                tvText.setText(answer.text);
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpToPX(mContext, 17));
                tvText.setTag("tvText");
                tvText.setTextColor(Color.WHITE);
                cardView.addView(tvText);

                cardView.setCardBackgroundColor(cardColor);
                viewMain.addView(cardView);

                // A match is only found if getQuestionView has already set tutorialKey.
                if (tutorialView == null) {
                    if (answer.text.equals(answerStringMap.get(tutorialKey)))
                        tutorialView = viewMain;
                }

                return viewMain;
            }

            @Override
            public void onChangeAfterCheckAnswer(View view, int questionPosition, int lineIndex, boolean result) {
                int color = trueColor;
                if (!result)
                    color = falseColor;

                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                } else if (view instanceof LinearLayout) {
                    ((CardView) ((LinearLayout) view).getChildAt(0)).setCardBackgroundColor(color);
                    ((TextView) view.findViewWithTag("tvText")).setTextColor(Color.WHITE);
                } else {
                    view.setBackgroundColor(color);
                }
            }

            @Override
            public void showCorrectAnswer(View view, int questionPosition, int lineIndex) {
                int color = trueColor;
                ((CardView) ((LinearLayout) view).getChildAt(0)).setCardBackgroundColor(color);
                TextView tvText = (TextView) view.findViewWithTag("tvText");
                tvText.setTextColor(Color.WHITE);
                tvText.setText(answerStringMap.get(questionPosition + "-" + lineIndex));
            }

        });
    }

    public void showTutorial() {
        // The 600 ms delay leaves time for layout, so screen locations and sizes are measured. The
        // preference flag limits the tutorial to once per install of the stored setting.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tutorialView != null && mContext != null && mContext.canShowTutorial && !SharedPreferencesHelper.getBoolean(mContext, "dragAndMatchTutorial", false)) {
                    SharedPreferencesHelper.putBoolean(mContext, "dragAndMatchTutorial", true);
                    AppCompatImageView imageView = new AppCompatImageView(mContext);
                    imageView.setImageResource(R.drawable.ic_hand_clicked);
                    matchMaking.addView(imageView);

                    int[] location = new int[2];
                    tutorialView.getLocationOnScreen(location);

                    int[] tmp = new int[2];
                    matchMaking.getLocationOnScreen(tmp);

                    // Coordinates are relative to matchMaking and aimed at the card centre. For
                    // example, a card at screen x 300 in a container at 20, with width 100, gives
                    // x = 330.
                    int x = location[0] - tmp[0] + tutorialView.getWidth() / 2;
                    int y = location[1] - tmp[1] + tutorialView.getHeight() / 2;

                    imageView.setX(x);
                    imageView.setY(y);

                    String[] key = tutorialKey.split("-");
                    int questionIndex = Utils.toInt(key[0]);
                    int lineIndex = Utils.toInt(key[1]);
                    // Looks up the blank from tutorialKey's question and line numbers, giving the
                    // point where the hand ends its drag.
                    View questionView = boxBlankQuestions.get(questionIndex).getTargets().get(lineIndex);
                    int[] questionLocation = new int[2];
                    questionView.getLocationOnScreen(questionLocation);
                    questionLocation[0] = questionLocation[0] - tmp[0];
                    questionLocation[1] = questionLocation[1] - tmp[1];
                    questionLocation[0] += questionView.getWidth() / 2;
                    questionLocation[1] += questionView.getHeight() / 2;

                    // Both animators move from the card centre to the blank centre in 2000 ms
                    // after an 800 ms delay, and restart endlessly until onClick cancels them.
                    ObjectAnimator transactionX = ObjectAnimator.ofFloat(imageView, "translationX", x, questionLocation[0]).setDuration(2000);
                    transactionX.setStartDelay(800);
                    transactionX.setRepeatMode(ValueAnimator.RESTART);
                    transactionX.setRepeatCount(ValueAnimator.INFINITE);
                    transactionX.start();
                    handAnimatorX = transactionX;

                    ObjectAnimator transactionY = ObjectAnimator.ofFloat(imageView, "translationY", y, questionLocation[1]).setDuration(2000);
                    transactionY.setStartDelay(800);
                    transactionY.setRepeatMode(ValueAnimator.RESTART);
                    transactionY.setRepeatCount(ValueAnimator.INFINITE);
                    transactionY.start();
                    handAnimatorY = transactionY;

                    // onClick finds the hand by this tag.
                    imageView.setTag("hand");
                }
            }
        }, 600);
    }
}
