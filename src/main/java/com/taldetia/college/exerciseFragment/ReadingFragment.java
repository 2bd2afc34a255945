/*
 * Shows a reading passage on a card that slides up and down over a list of multiple-choice
 * questions, and reports their results into shared fields of the host ExerciseViewActivity.
 * onCreateView runs initArgument, init, initData and initEvent in that order. The passage and
 * questions are parsed from the arguments' JSON, views are looked up, and question rows are built.
 * Then listeners and an evaluation callback for this page position are registered with the
 * activity. The card's position is driven both by a drag gesture and by changeStatePanelReading,
 * which share isExpanded, canTouch, cardHeight and minSize.
 */
package com.taldetia.college.exerciseFragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetia.college.Data.UnitTest;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingFragment extends Fragment {
    /**
     * True while the card rests at translation 0 over the questions; changeStatePanelReading flips
     * it only when its animation ends, and the drag handler sets it just before calling that
     * method to choose the direction.
     */
    boolean isExpanded = true;

    /**
     * Height in pixels the card keeps visible when collapsed; initData replaces this default with
     * the reading_expand_size dimension, and cardHeight - minSize is the distance the card
     * travels.
     */
    private int minSize = 20;

    /**
     * Cleared while a slide animation runs so a new drag cannot start mid-animation; the animation
     * end listeners set it back.
     */
    private boolean canTouch = true;

    private UnitTest unitTest;
    private TextView tvText, tvTitle;
    private LinearLayout panelQuestions;
    private ExerciseViewActivity mContext;
    private View panelReading, vTemp;
    private Button btnReading;
    private CardView panelCard;
    private AppCompatImageView btnExpand;
    private int position;
    /**
     * Set only after layout by the Runnable posted in initData, so it is 0 until the card has been
     * measured.
     */
    public int cardHeight;
    /**
     * Keys are indexes of questions the user has picked an answer for; a repeated pick on the same
     * question does not grow it, so its size counts distinct answered questions.
     */
    private Map<Integer, Integer> answerMap = new HashMap<>();
    private List<ReadingQuestionData> questions;
    /**
     * Keeps the activity's allQuestions from being incremented twice if the view is created again
     * for the same fragment instance.
     */
    private boolean questionsCounted = false;


    @Override
    public void onAttach(Context context) {
        // The host must be an ExerciseViewActivity; any other activity makes this cast throw
        // ClassCastException.
        mContext = (ExerciseViewActivity) context;
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reading_exercise, container, false);
        // initArgument must run before initData, which reads unitTest, and init must run before
        // initData and initEvent, which use the looked-up views.
        initArgument();
        init(rootView);
        initData();
        initEvent();
        return rootView;
    }

    private void initArgument() {
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey(Keys.PagePosition.name())) {
                position = b.getInt(Keys.PagePosition.name());
            }
            if (b.containsKey(ServerKeys.questiontext_set.name())) {
                String json = b.getString(ServerKeys.questiontext_set.name());
                try {
                    JSONObject jReading = new JSONObject(json);
                    // If the string is not valid JSON the exception is swallowed and unitTest
                    // keeps its previous value.
                    unitTest = new UnitTest().getByJson(jReading);
                } catch (JSONException ignored) {
                }
            }
        }
    }


    private void initEvent() {
        // The activity calls evaluation() to score this page with counting and tryAgain() to reset
        // it; both are keyed by this page's position.
        mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {
            @Override
            public int evaluation() {
                return evaluateAnswer(true);
            }

            @Override
            public void tryAgain() {
                // A fresh map restarts the answered count, so every question must be answered
                // again before the automatic check in addQuestion fires.
                answerMap = new HashMap<>();
                vTemp.setVisibility(View.GONE);
                for (int i = 0; i < panelQuestions.getChildCount(); i++) {
                    View view = panelQuestions.getChildAt(i);
                    LinearLayout panelQuation = (LinearLayout) view;
                    ReadingQuestion multipleChoiceQuestion = (ReadingQuestion) panelQuation.findViewById(R.id.multipleChoice);
                    multipleChoiceQuestion.refresh();
                }
            }
        });

        panelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only brings the card back while it is collapsed; when the card is already
                // at rest the tap is ignored.
                if (!isExpanded) {
                    changeStatePanelReading();
                }
            }
        });

        btnReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatePanelReading();
            }
        });
        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatePanelReading();
            }
        });
        // Lets the user drag the card between rest (translation 0) and collapsed (translation
        // -dif), then snaps it to whichever side the last move pointed toward.
        panelReading.setOnTouchListener(new View.OnTouchListener() {
            float firstPosition, lastPosition = 0;
            int buttonSize = Utils.dpToPX(mContext, 40);
            boolean isUp;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float dif = (cardHeight - minSize);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Ignores the gesture while an animation runs, or when the card is collapsed
                    // and the touch starts below the visible strip plus the button height.
                    if ((!isExpanded && event.getY() > (buttonSize + minSize)) || (!canTouch))
                        return false;
                    lastPosition = firstPosition = event.getRawY();
                    btnReading.setVisibility(View.VISIBLE);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float y = event.getRawY() - firstPosition;
                        if (Math.abs(y) <= dif) {
                            // per is the drag as a fraction of the travel. Expanded, dragging up
                            // 100px with dif 500 gives per -0.2, raised to 0.8, so y = (1 - 0.8) *
                            // -500 = -100 and the card follows the finger. Collapsed, dragging
                            // down 100px gives per 0.2 and y = 0.8 * -500 = -400, which is 100px
                            // below the collapsed spot.
                            float per = y / dif;
                            // While resting, the card cannot be dragged further down.
                            if (per > 0 && isExpanded) {
                                return false;
                            }
                            if (per <= 0 && isExpanded) {
                                per += 1;
                                isUp = true;
                            } else {
                                isUp = false;
                            }

                            // A collapsed card dragged upward gives a negative fraction and is not
                            // moved.
                            if (per < 0) {
                                return false;
                            }

                            y = (1 - per) * -dif;
                            panelCard.animate().translationY(y).setDuration(0).start();
                            btnExpand.animate().translationY(y).setDuration(0).start();
                            // A ViewPropertyAnimator keeps its listener for later animations, so
                            // this clears the state-flipping listener set by
                            // changeStatePanelReading before the drag frames run.
                            btnReading.animate().translationY(y).setDuration(0).setListener(null).start();

                            // The reading button fades in as the card nears rest: alpha 0 when
                            // collapsed, 1 at translation 0.
                            btnReading.setAlpha(per);
                            // The direction of the latest move, not of the whole drag, decides
                            // where the card snaps on release.
                            if (event.getRawY() - lastPosition > 0) {
                                isUp = false;
                            } else {
                                isUp = true;
                            }
                            lastPosition = event.getRawY();
                        } else {
                            return false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release less than 3 px from the start point is not treated as a drag
                        // and triggers no snap.
                        if (Math.abs(event.getRawY() - firstPosition) < 3) {
                            return false;
                        }
                        // isExpanded is set to the side the card is leaving, because
                        // changeStatePanelReading animates away from the current state. A final
                        // downward move sets false so the card returns to rest; an upward one sets
                        // true so it collapses.
                        if (!isUp) {
                            isExpanded = false;
                            changeStatePanelReading();
                        } else {
                            isExpanded = true;
                            changeStatePanelReading();
                        }
                    } else {
                        return false;
                    }
                }

                return true;
            }
        });

        // Setting a listener makes vTemp clickable, so once evaluateAnswer shows it, it consumes
        // taps that reach it rather than passing them to views behind it.
        vTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }


    private void init(View rootView) {
        tvText = (TextView) rootView.findViewById(R.id.tvText);
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        panelQuestions = (LinearLayout) rootView.findViewById(R.id.panelQuestions);
        btnExpand = (AppCompatImageView) rootView.findViewById(R.id.btnExpand);
        btnReading = (Button) rootView.findViewById(R.id.btnReading);
        panelCard = (CardView) rootView.findViewById(R.id.panelCard);
        panelReading = rootView.findViewById(R.id.panelReading);
        vTemp = rootView.findViewById(R.id.vTemp);
        // Questions start fully transparent and fade in when the card collapses.
        panelQuestions.setAlpha(0);

        // Draws the card above its siblings so it covers the questions while at rest.
        panelCard.bringToFront();
    }

    private void initData() {
        answerMap = new HashMap<>();

        panelQuestions.removeAllViews();

        minSize = mContext.getResources().getDimensionPixelSize(R.dimen.reading_expand_size);

        tvText.setText(unitTest.getText());
        LayoutInflater inflater = mContext.getLayoutInflater();
        tvTitle.setText(getString(R.string.msg_reading_title));

        int i = 0;
        questions = getQuestions();
        // Each question gets its list index, which becomes its key in answerMap.
        for (ReadingQuestionData q : questions) {
            addQuestion(q.answers, inflater, q.text, q.answerPosition, i++);
            if (!questionsCounted) {
                mContext.allQuestions++;
            }
        }
        questionsCounted = true;

        // Posted so it runs after layout, when getHeight returns the measured card height. The
        // travel height is that value plus 50dp, capped at Utils.getHeight minus 200dp; when
        // capped, the card is also given that fixed height.
        panelCard.post(new Runnable() {
            @Override
            public void run() {
                cardHeight = panelCard.getHeight() + Utils.dpToPX(mContext, 50);
                int maxHeight = Utils.getHeight(mContext) - Utils.dpToPX(mContext, 200);
                if (cardHeight > maxHeight) {
                    cardHeight = maxHeight;
                    panelCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cardHeight));
                }
            }
        });
    }

    /**
     * Inflates one question row, fills in its text and options along with the index of the correct
     * one, and appends it to panelQuestions so child order matches question order.
     */
    private ReadingQuestion addQuestion(final List<String> answers, LayoutInflater inflater, String text, int correct, final int questionIndex) {
        View v = inflater.inflate(R.layout.lst_item_reading_question, panelQuestions, false);
        final ReadingQuestion mcq = (ReadingQuestion) v.findViewById(R.id.multipleChoice);
        mcq.setText(text);

        mcq.setQuestions(answers, correct);
        mcq.setAnswerListener(new ReadingQuestion.SelectedAnswerListener() {
            @Override
            public void onSelectedAnswer(String text, int index) {
                // Once every question has an answer, the page is checked without per-question
                // counting. An all-correct page adds the whole question count to trueAnswers at
                // once, and any result is passed to the activity.
                answerMap.put(questionIndex, 1);
                if (questions.size() == answerMap.size()) {
                    int result = evaluateAnswer(false);
                    if (result == 1) {
                        mContext.trueAnswers += questions.size();
                    }
                    mContext.evaluationAnswers(result, false);
                }
            }
        });

        panelQuestions.addView(v);

        return mcq;
    }

    /**
     * Returns 1 when every question is correct, 0 when any question has a wrong answer selected,
     * and -1 when none is wrong but some are unanswered. With canCounter true it reveals the
     * correct answers and adds each correct question to trueAnswers and each wrongly answered one
     * to falseAnswers; unanswered ones go to neither. Otherwise it only marks the chosen answers.
     */
    private int evaluateAnswer(boolean canCounter) {
        vTemp.setVisibility(View.VISIBLE);
        int result = 1;
        for (int i = 0; i < panelQuestions.getChildCount(); i++) {
            View view = panelQuestions.getChildAt(i);
            LinearLayout panelQuation = (LinearLayout) view;
            ReadingQuestion multipleChoiceQuestion = (ReadingQuestion) panelQuation.findViewById(R.id.multipleChoice);
            if (canCounter) {
                multipleChoiceQuestion.setShowingCorrectAnswer(true);
                if (multipleChoiceQuestion.isCorrect()) {
                    mContext.trueAnswers++;
                } else if (multipleChoiceQuestion.getSelectedIndex() != -1) {
                    mContext.falseAnswers++;
                }
            }else {
                multipleChoiceQuestion.setShowingAnswer(true);
            }

            // Trace: correct then unanswered gives 1 then -1. Wrong then unanswered gives 0 and
            // stays 0, because an unanswered question only sets -1 while result is still 1 or -1.
            if (!multipleChoiceQuestion.isCorrect()) {
                if (multipleChoiceQuestion.getSelectedIndex() == -1 && (result == -1 || result == 1)) {
                    result = -1;
                } else {
                    result = 0;
                }
            }
        }
        // The page result is stored under the passage id, replacing any earlier result for it.
        mContext.answerSet.put(unitTest.getId(), result);

        return result;
    }


    /**
     * Animates the card, chevron and reading button over 600 ms to the opposite state. From rest
     * they move up by cardHeight - minSize while the questions fade in and the button fades out;
     * otherwise they return to 0 and the button fades in. Only the button animation has a
     * listener, and its end flips isExpanded, swaps the chevron and re-enables touch.
     */
    private void changeStatePanelReading() {
        canTouch = false;
        int dif = cardHeight - minSize;
        if (isExpanded) {
            panelCard.animate().translationY(-dif).setDuration(600).start();
            btnExpand.animate().translationY(-dif).setDuration(600).start();
            panelQuestions.animate().alpha(1).setDuration(600).start();

            btnReading.animate().translationY(-dif).alpha(0).setDuration(600).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isExpanded = false;
                    btnExpand.setImageResource(R.drawable.ic_chevron_down);
                    // Hidden after fading so it no longer takes touches; the other branch makes it
                    // visible before fading it back in.
                    btnReading.setVisibility(View.GONE);
                    canTouch = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        } else {
            btnReading.setVisibility(View.VISIBLE);
            panelCard.animate().translationY(0).setDuration(600).start();
            btnExpand.animate().translationY(0).setDuration(600).start();
            btnReading.animate().translationY(0).alpha(1).setDuration(600).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isExpanded = true;
                    btnExpand.setImageResource(R.drawable.ic_chevron_up);
                    canTouch = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Parses unitTest.getAnswers() as a JSON array of questions, each with text and options, where
     * each option has text and is_correct. answerPosition is the index of the last option marked
     * correct and stays 0 if none is. On a JSONException the questions parsed so far are returned.
     */
    private List<ReadingQuestionData> getQuestions() {
        List<ReadingQuestionData> result = new ArrayList<>();
        try {
            JSONArray questions = new JSONArray(unitTest.getAnswers());
            for (int i = 0; i < questions.length(); i++) {
                ReadingQuestionData data = new ReadingQuestionData();
                JSONObject question = questions.optJSONObject(i);
                data.text = question.optString(ServerKeys.text.name());

                JSONArray options = question.optJSONArray(ServerKeys.options.name());
                for (int j = 0; j < options.length(); j++) {
                    JSONObject answer = options.optJSONObject(j);
                    data.answers.add(answer.optString(ServerKeys.text.name()));

                    if (answer.optBoolean(ServerKeys.is_correct.name())) {
                        data.answerPosition = j;
                    }
                }

                result.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * One parsed question: its text, its option texts in order, and the index of the correct
     * option.
     */
    class ReadingQuestionData {
        int answerPosition;
        String text;
        List<String> answers = new ArrayList<>();
    }
}
