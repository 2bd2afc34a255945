/*
 * Presents a drag-and-drop matching exercise. The fragment parses a UnitTest from its arguments,
 * builds question lines with blanks and a pool of answer chips, and feeds them to a
 * DragAndDropBlankQuestion through an adapter. Drops and cancels record, for each blank, which
 * answer index sits there in answerMap, keyed "question-line". Once the number of filled blanks
 * reaches the number of blanks, the entries are graded against the expected texts in
 * answerStringMap. Grading updates counters and answerSet on the hosting ExerciseViewActivity,
 * which can also grade or reset the page through the hooks registered here. When the page becomes
 * visible, a hand animation can show once how to drag an answer into the first blank.
 */
package com.taldetia.college.exerciseFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class MatchMakingFragment extends Fragment{
    private ExerciseViewActivity mContext;
    private DragAndDropBlankQuestion matchMaking;
    private TextView tvTitle;
    private UnitTest unitTest;
    /**
     * Each blank's "questionIndex-lineIndex" key maps to the index into answers of the chip
     * dropped there, or -1 while the blank is empty, so its size equals the number of blanks.
     */
    private Map<String, Integer> answerMap = new HashMap<>();
    /**
     * Expected answer text per blank, under the same "question-line" keys as answerMap; read when
     * grading and when revealing correct answers.
     */
    private Map<String, String> answerStringMap = new HashMap<>();
    private int trueColor, falseColor;
    private List<BoxBlankQuestion> boxBlankQuestions = new ArrayList<>();
    int position;
    /**
     * Placeholder for each blank; initData rebuilds it from the answer texts before the adapter
     * substitutes it into the question lines.
     */
    String target = "____";
    /**
     * Counts blanks currently holding a chip; automatic grading fires when it equals
     * answerMap.size().
     */
    private int numberResponse = 0;
    private ObjectAnimator handAnimatorX, handAnimatorY;
    /**
     * Answer pool: the unit test's own answers plus one {text} object per expected blank text,
     * passed through Utils.getUnSortJson.
     */
    private JSONArray answers;
    /**
     * tutorialKey is the first blank key seen by getQuestionView; tutorialView is the first answer
     * chip whose text equals that blank's expected text.
     */
    private View tutorialView = null;
    private String tutorialKey = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be hosted by an ExerciseViewActivity; any other
        // host throws ClassCastException here.
        mContext = (ExerciseViewActivity)context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // Called each time the page becomes visible; the preference flag checked inside
            // showTutorial keeps the hand from reappearing.
            showTutorial();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_making,container,false);
        // Arguments are read first because unitTest decides whether the view is filled; without
        // one, the bare layout is returned and no evaluation hook is registered.
        initArguments();
        if(unitTest != null) {
            init(view);
            initData();
            initEvents();
        }
        return view;
    }

    private void init(View view){
        matchMaking = (DragAndDropBlankQuestion) view.findViewById(R.id.matchMaking);
        tvTitle = (TextView)view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tutorialView = null;
        tutorialKey = null;
        // Removes this fragment's earlier blank count from the activity total before the maps are
        // replaced, so rebuilding the view does not count its blanks twice; getQuestionView adds
        // them back.
        mContext.allQuestions -= answerMap.size();
        answerMap = new HashMap<>();
        answerStringMap = new HashMap<>();
        boxBlankQuestions = new ArrayList<>();
        numberResponse = 0;
    }

    private void initEvents() {
        // Registers the grading hooks under this page's position so the activity can evaluate or
        // reset this page.
        mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {
            private int trueAnswers, falseAnswers;
            @Override
            public int evaluation() {
                // Passing true adds both right and wrong counts to the activity totals; any result
                // other than 1 (all correct) makes the view reveal the correct answers.
                int ret = evaluationData(true);
                if(ret != 1)
                    matchMaking.showCorrectAnswers();
                return ret;
            }

            @Override
            public void tryAgain() {
                matchMaking.clearView();
                // Zeroing numberResponse lets the next complete set of drops trigger automatic
                // grading again.
                this.trueAnswers = this.falseAnswers = numberResponse = 0;
            }
        });
        matchMaking.setDropAnswerToQuestion(new DragAndDropBlankQuestion.DropAnswerToQuestion() {
            @Override
            public void onDropAnswer(int answerPosition, int questionPosition, int lineIndex) {
                // Re-dropping on a blank overwrites its entry, so each blank stays a single key in
                // answerMap.
                answerMap.put(questionPosition + "-" + lineIndex, answerPosition);
                numberResponse ++;
                // all blanks filled: evaluate automatically
                if(numberResponse == answerMap.size()){
                    evaluationAnswers();
                }
            }

            @Override
            public void onCancelAnswer(int answerPosition, int questionPosition, int lineIndex) {
                // -1 marks the blank empty again, which evaluationData reads as unanswered.
                answerMap.put(questionPosition + "-" + lineIndex, -1);
                numberResponse --;
            }

            @Override
            public void onClick(int answerPosition){
                // Touching any answer removes the tutorial hand if it is still present and cancels
                // both looping animators.
                View hand = matchMaking.findViewWithTag("hand");
                if(hand != null){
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
     * Result: starts at 1; an empty blank turns 1 into -1, a wrong chip sets 0, and a later empty
     * blank cannot lift 0 back to -1. So any wrong chip gives 0, otherwise any empty blank gives
     * -1, otherwise 1; e.g. one correct, one empty, one wrong gives 0 in either visiting order.
     */
    private int evaluationData(boolean canCount){
        int ret = 1, trueAnswers = 0, falseAnswers = 0;
        for (Map.Entry<String,Integer> entry : answerMap.entrySet()) {
            String[] tmp = entry.getKey().split("-");
            int questionIndex = Utils.toInt(tmp[0]);
            int lineIndex = Utils.toInt(tmp[1]);
            if(entry.getValue() == -1){
                matchMaking.evaluationResult(questionIndex, lineIndex, false);
                if(ret == 1 || ret == -1)
                    ret = -1;
            } else{
                // The stored value indexes answers; the chip is matched by text, so two chips with
                // equal text are interchangeable.
                UnitTest.Answer answer = unitTest.getAnswerJson(answers.optString(entry.getValue()));
                // A chip that cannot be parsed is neither counted nor allowed to change the
                // result.
                if (answer != null) {
                    if (answer.text.equals(answerStringMap.get(entry.getKey()))) {
                        matchMaking.evaluationResult(questionIndex, lineIndex, true);
                        trueAnswers ++;
                    }
                    else {
                        ret = 0;
                        matchMaking.evaluationResult(questionIndex, lineIndex, false);
                        falseAnswers ++;
                    }
                }
            }
        }

        if(canCount) {
            mContext.trueAnswers += trueAnswers;
            mContext.falseAnswers += falseAnswers;
        }

        // On the automatic path only the correct count is added, and only when every blank is
        // right, so a partly correct attempt adds nothing to the totals here.
        if (ret == 1 && !canCount)
            mContext.trueAnswers += trueAnswers;

        // Records this unit test's latest result in the activity, replacing any earlier one.
        mContext.answerSet.put(unitTest.getId(), ret);
        return ret;
    }

    private void evaluationAnswers(){
        // Automatic grading after the last blank is filled; counts are not fully added here,
        // leaving that to evaluation().
        int isCorrect = evaluationData(false);
        mContext.evaluationAnswers(isCorrect, false);
    }

    private void initData(){
        trueColor = ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple);
        falseColor = ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple);
        tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.matchmaking.name())));
        try {
            // questions is handed to calculateQuestions along with answerStringMap; afterwards the
            // adapter reads question lines from questions and expected texts from answerStringMap.
            JSONArray questions = new JSONArray();
            answers = new JSONArray(unitTest.getAnswers());
            unitTest.calculateQuestions(unitTest.getText(), answerStringMap, questions);
            for (Map.Entry<String,String> entry : answerStringMap.entrySet()) {
                JSONObject object = new JSONObject();
                object.put(ServerKeys.text.name(), entry.getValue());
                // Appending each expected text as a chip makes every blank's correct answer
                // available in the pool.
                answers.put(answers.length(), object);
            }
            answers = Utils.getUnSortJson(answers);
            // blank placeholder as long as the longest answer
            target = "";
            // The placeholder grows only for a strictly longer text; e.g. answers "a", "blue",
            // "cat" give four underscores, then three more are appended for seven.
            for (int i = 0; i < answers.length(); i++) {
                UnitTest.Answer answer = unitTest.getAnswerJson(answers.optString(i));
                if(answer.text.length() > target.length()) {
                    target = "";
                    for (int j = 0; j < answer.text.length(); j++)
                        target += "_";
                }
            }
            target += "___";
            // The adapter is built after target is final because getQuestionView substitutes it
            // into each line.
            matchMaking.setAdapter(getAdapter(answers, questions));
        } catch (JSONException	e) {

        }
    }

    private void initArguments(){
        Bundle bundle = getArguments();

        // If the key is absent, position stays at its default of 0.
        if(bundle != null && bundle.containsKey(Keys.PagePosition.name()))
            position = bundle.getInt(Keys.PagePosition.name());

        if(bundle != null && bundle.containsKey(ServerKeys.questiontext_set.name())){
            String json = bundle.getString(ServerKeys.questiontext_set.name());
            try {
                JSONObject object = new JSONObject(json);
                // A JSON error leaves unitTest null, so onCreateView returns the empty layout.
                unitTest = new UnitTest().getByJson(object);
            } catch (JSONException	e) {

            }
        }
    }

    @NonNull
    private DragAndDropBlankQuestion.BlankAdapter getAdapter(final JSONArray answers, final JSONArray questions){
        // Sizes are converted to pixels; answer chips apply fontSize with COMPLEX_UNIT_PX so it is
        // not scaled again.
        final int padding = Utils.dpToPX(mContext, 5), fontSize = Utils.dpToPX(mContext, 17), paddingB = Utils.dpToPX(mContext, 8);
        final int textColor = ContextCompat.getColor(mContext, R.color.darkGrayText);
        final int cardColor = ContextCompat.getColor(mContext, R.color.evaluationColor);
        return new DragAndDropBlankQuestion.BlankAdapter() {
            @Override
            public int getQuestionCount() {
                return questions.length();
            }

            @Override
            public int getAnswerCount() {
                return answers.length();
            }

            @Override
            public BoxBlankQuestion getQuestionView(ViewGroup parent, int position) {
                BoxBlankQuestion boxBlankQuestion = new BoxBlankQuestion(mContext);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.
                        WRAP_CONTENT);
                boxBlankQuestion.setLayoutParams(params);
                boxBlankQuestion.setTextSize(fontSize);
                String text = questions.optString(position);
                // Every "__" in the line becomes the placeholder, and setTargetWord tells the box
                // which text marks a blank.
                text = text.replaceAll("__", target);
                boxBlankQuestion.setText(text);
                boxBlankQuestion.setTargetWord(target);
                boxBlankQuestion.setTextColor(textColor);
                // Only keys not yet in answerMap raise allQuestions, so building the same line
                // again does not count its blanks twice.
                for (int i = 0; i < boxBlankQuestion.getTargets().size(); i++){
                    if(!answerMap.containsKey(position + "-" + i)) {
                        answerMap.put(position + "-" + i, -1);
                        mContext.allQuestions++;
                    }

                    // The first blank key seen becomes the tutorial target for the rest of this
                    // view's life.
                    if(tutorialKey == null){
                        tutorialKey = position + "-" + i;
                    }
                }
                // Boxes are kept in creation order; showTutorial indexes this list by question
                // index.
                boxBlankQuestions.add(boxBlankQuestion);
                return boxBlankQuestion;
            }

            @Override
            public View getAnswerView(final ViewGroup parent, int position) {
                UnitTest.Answer answer = unitTest.getAnswerJson(answers.optString(position));
                LinearLayout viewMain = new LinearLayout(mContext);
                CardView cardView = new CardView(mContext);
                TextView tvText = new TextView(mContext);
                tvText.setTypeface(BaseActivity.DEFAULT_FONT);
                tvText.setPadding(padding, padding, padding, padding);
                viewMain.setPadding(0, padding, 0, 0);
                tvText.setText(answer.text);
                tvText.setGravity(Gravity.CENTER);
                tvText.setTextColor(Color.WHITE);
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                tvText.setTag("tvText");
                cardView.addView(tvText);
                cardView.setCardBackgroundColor(cardColor);
                viewMain.addView(cardView);
                // The match relies on tutorialKey having been set by getQuestionView; only the
                // first chip with the expected text is taken.
                if(tutorialView == null && answer.text.equals(answerStringMap.get(tutorialKey)))
                    tutorialView = viewMain;
                return viewMain;
            }

            @Override
            public void onChangeAfterCheckAnswer(View view, int questionPosition, int lineIndex, boolean result) {
                int color = trueColor;
                if(!result)
                    color = falseColor;
                if(view instanceof LinearLayout){
                    // Expects the structure built in getAnswerView: a LinearLayout whose first
                    // child is the CardView.
                    CardView cardView = (CardView) ((LinearLayout)view).getChildAt(0);
                    cardView.setCardBackgroundColor(color);
                    TextView tvText = (TextView) view.findViewWithTag("tvText");
                    tvText.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void showCorrectAnswer(View view, int questionPosition, int lineIndex) {
                CardView cardView = (CardView) ((LinearLayout)view).getChildAt(0);
                cardView.setCardBackgroundColor(trueColor);
                TextView tvText = (TextView) view.findViewWithTag("tvText");
                tvText.setTextColor(Color.WHITE);
                // Replaces the chip's text with the expected text for that blank, shown on the
                // correct colour.
                tvText.setText(answerStringMap.get(questionPosition + "-" + lineIndex));
            }
        };
    }

    public void showTutorial(){
        // The 600 ms delay gives layout time to place the views so getLocationOnScreen returns
        // real positions; all conditions are checked when the runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(tutorialView != null && mContext != null && mContext.canShowTutorial && !(boolean)SharedPreferencesHelper.getBoolean(mContext, "matchMakingTutorial", false)) {
                    // The flag is written before animating, so the hand is shown at most once
                    // while the preference stays set.
                    SharedPreferencesHelper.putBoolean(mContext, "matchMakingTutorial", true);
                    int[] location = new int[2];
                    final AppCompatImageView imageView = new AppCompatImageView(mContext);
                    imageView.setImageResource(R.drawable.ic_hand_clicked);
                    matchMaking.addView(imageView);
                    tutorialView.getLocationOnScreen(location);
                    int[] tmp = new int[2];
                    matchMaking.getLocationOnScreen(tmp);
                    // Screen coordinates become matchMaking-relative and centred on the chip; e.g.
                    // a chip at (300,900), 200x80, in a container at (0,400) gives x=400, y=540.
                    int x = location[0] - tmp[0] + tutorialView.getWidth() / 2, y = location[1] - tmp[1] + tutorialView.getHeight() / 2;
                    imageView.setX(x);
                    imageView.setY(y);

                    // The saved key is split back into the indices of the blank the hand should
                    // point to.
                    String[] key = tutorialKey.split("-");
                    int questionIndex = Utils.toInt(key[0]);
                    int lineIndex = Utils.toInt(key[1]);

                    // animate the hand from the answer to the center of its blank
                    View questionView = boxBlankQuestions.get(questionIndex).getTargets().get(lineIndex);
                    location = new int[2];
                    questionView.getLocationOnScreen(location);
                    location[0] -= tmp[0];
                    location[1] -= tmp[1];
                    location[0] += questionView.getWidth() / 2;
                    location[1] += questionView.getHeight() / 2;

                    // Both axes share duration, delay and infinite restart so they stay in step;
                    // the references let onClick cancel them.
                    ObjectAnimator moveAmimationX = ObjectAnimator.ofFloat(imageView, "translationX", x, location[0]).setDuration(2000);
                    moveAmimationX.setStartDelay(800);
                    moveAmimationX.setRepeatMode(ValueAnimator.RESTART);
                    moveAmimationX.setRepeatCount(ValueAnimator.INFINITE);
                    moveAmimationX.start();

                    ObjectAnimator moveAmimationY = ObjectAnimator.ofFloat(imageView, "translationY", y, location[1]).setDuration(2000);
                    moveAmimationY.setStartDelay(800);
                    moveAmimationY.setRepeatMode(ValueAnimator.RESTART);
                    moveAmimationY.setRepeatCount(ValueAnimator.INFINITE);
                    moveAmimationY.start();
                    handAnimatorX = moveAmimationX;
                    handAnimatorY = moveAmimationY;

                    // The tag lets onClick find and remove the hand with findViewWithTag.
                    imageView.setTag("hand");
                }
            }
        }, 600);
    }
}
