/*
 * Shows a reading passage on a card that slides between a resting position and a raised one, with
 * a list of sub-questions below it built from the exercise's answers JSON. Each sub-question is a
 * ReadingQuestion view inflated into questionsPanel. Once every one has a pick, checkAnswers
 * grades them all and the result goes to the activity's handleAnswer. The PracticePage callback
 * lets the activity grade with correct answers revealed, or reset. The fields expanded, canToggle
 * and expandedHeight are shared by the buttons, the drag listener and the animations in
 * toggleExpand, and must stay in step with the card's actual translation.
 */
package com.taldetia.college.exercise;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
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

import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingFragment extends Fragment {

    private Exercise question;

    /**
     * Page index from the arguments, used as the key for the PracticePage callback.
     */
    private int position;

    private TextView textView;

    private TextView titleView;

    private LinearLayout questionsPanel;

    private AppCompatImageView expandButton;

    private View lockPanel;

    private Button readingButton;

    private CardView card;

    private View panel;

    /**
     * Set in the runnable posted by fillQuestions after layout, so it stays 0 until the card has
     * been measured.
     */
    public int expandedHeight;

    /**
     * True while the card sits at translation 0 over the questions. It becomes false only when
     * toggleExpand has finished raising the card by expandedHeight - collapsedPeek.
     */
    boolean expanded = true;

    /**
     * Pixels of the passage card left in view when it is raised; replaced in fillQuestions by the
     * reading_expand_size dimension.
     */
    private int collapsedPeek = 20;

    private List<QuestionItem> questions;

    /**
     * False while a toggleExpand animation runs; the drag listener ignores touches then, but the
     * buttons do not check it.
     */
    private boolean canToggle = true;

    /**
     * True once this page's questions have been added to the activity's total score.
     */
    private boolean scoreCounted = false;

    private ExerciseViewActivity activity;

    /**
     * Maps a question's position to 1 when it has a pick; only its size matters. A second pick on
     * the same question overwrites its key, so the question is not counted twice.
     */
    private Map<Integer, Integer> answers = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        activity = (ExerciseViewActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reading_exercise, container, false);

        // Order matters: fillQuestions needs the parsed question and bound views, and
        // setupListeners needs questionsPanel already filled.
        loadArguments();

        bindViews(rootView);
        fillQuestions();
        setupListeners();

        return rootView;
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey(ParamKey.PagePosition.name())) {
                position = args.getInt(ParamKey.PagePosition.name());
            }

            if (args.containsKey(ResponseField.questiontext_set.name())) {
                String questionText = args.getString(ResponseField.questiontext_set.name());
                try {
                    JSONObject json = new JSONObject(questionText);
                    question = new Exercise().parseJson(json);

                } catch (JSONException e) {

                }
            }
        }
    }

    private void setupListeners() {
        activity.setPageCallback(position, new ExerciseViewActivity.PracticePage() {
            @Override
            public int evaluate() {
                return checkAnswers(true);
            }

            @Override
            public void retry() {
                // A fresh map means every question must be picked again before auto-grading runs;
                // the card position is left unchanged.
                answers = new HashMap<>();
                lockPanel.setVisibility(View.INVISIBLE);

                for(int i = 0; i < questionsPanel.getChildCount(); i++) {
                    ReadingQuestion question = (ReadingQuestion) ((LinearLayout)questionsPanel.getChildAt(i)).findViewById(R.id.multipleChoice);
                    question.reset();
                }
            }
        });

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the raised card lowers it back to its resting position; a tap while it
                // is at rest does nothing.
                if (!expanded) {
                    toggleExpand();
                }
            }
        });

        readingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpand();
            }
        });

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpand();
            }
        });

        // Lets the reading card be dragged between its expanded and collapsed positions
        panel.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates are used because the touched views move during the drag,
            // which would shift view-relative Y.
            float lastRawY = 0, startRawY;

            int dragSlop = CommonUtils.dpToPx(activity, 40);

            // Decided by the direction of the last move, and read on ACTION_UP.
            boolean expandOnRelease;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The full travel between the two positions, e.g. expandedHeight 800 and
                // collapsedPeek 60 give 740 px.
                float range = expandedHeight - collapsedPeek;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // By operator precedence this is (raised and touched below collapsedPeek +
                    // dragSlop) or an animation running; in either case the gesture is refused.
                    if (!expanded && event.getY() > collapsedPeek + dragSlop
                            || !canToggle) {
                        return false;
                    }

                    lastRawY = startRawY = event.getRawY();
                    readingButton.setVisibility(View.VISIBLE);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // offset is the fraction of range dragged. From rest only upward drags count
                    // and +1 maps them into 0..1; from raised, downward drags give the fraction
                    // directly. Example with range 740: at rest, 185 px up gives offset 0.75 and
                    // translation -185; raised, 370 px down gives offset 0.5 and translation -370.
                    float delta = (event.getRawY() - startRawY);

                    if (Math.abs(delta) > range) {
                        return false;
                    }

                    float offset = delta / range;

                    if (offset > 0 && expanded) {
                        return false;
                    }

                    if (offset <= 0 && expanded) {
                        offset += 1;
                        expandOnRelease = true;
                    } else {
                        expandOnRelease = false;
                    }

                    if (offset < 0) {
                        return false;
                    }

                    card.animate().translationY(-range * (1 - offset)).setDuration(0).start();
                    expandButton.animate().translationY(-range * (1 - offset)).setDuration(0).start();
                    // setListener(null) removes toggleExpand's end listener, so these zero-length
                    // steps don't run its end handler and change expanded.
                    readingButton.animate().translationY(-range * (1 - offset)).setDuration(0).setListener(null).start();
                    readingButton.setAlpha(offset);


                    // This overrides the value set above: the final direction of movement, not the
                    // start position, decides where the card settles.
                    if ((event.getRawY() - lastRawY) > 0) {
                        expandOnRelease = false;
                    } else {
                        expandOnRelease = true;
                    }

                    lastRawY = event.getRawY();
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A release within 3 px of the start counts as a tap and is passed on, so the
                    // card's click listener can handle it.
                    if (Math.abs(event.getRawY() - startRawY) < 3) {
                        return false;
                    }

                    // toggleExpand flips from the current expanded value, so setting it first
                    // picks the target. Last move downward lowers the card to rest; last move
                    // upward raises it.
                    if (!expandOnRelease) {
                        expanded = false;
                        toggleExpand();
                    } else {
                        expanded = true;
                        toggleExpand();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Swallows clicks so the answers can't be changed while locked
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void bindViews(View rootView) {
        textView = (TextView) rootView.findViewById(R.id.tvText);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        questionsPanel = (LinearLayout) rootView.findViewById(R.id.panelQuestions);
        expandButton = (AppCompatImageView) rootView.findViewById(R.id.btnExpand);
        readingButton = (Button) rootView.findViewById(R.id.btnReading);
        card = (CardView) rootView.findViewById(R.id.panelCard);
        panel = rootView.findViewById(R.id.panelReading);
        lockPanel = rootView.findViewById(R.id.vTemp);
        // The questions stay transparent until the card is first raised, which fades them in.
        questionsPanel.setAlpha(0);
        // Draws the card above its siblings so it covers the questions while at rest.
        card.bringToFront();

        titleView.setTypeface(BaseActivity.behdadFont);
    }

    private void fillQuestions() {
        // Clearing the panel and the map keeps a recreated view from duplicating the questions.
        answers = new HashMap<>();
        questionsPanel.removeAllViews();
        collapsedPeek = activity.getResources().getDimensionPixelSize(R.dimen.reading_expand_size);
        textView.setText(question.getText());
        LayoutInflater inflater = activity.getLayoutInflater();
        titleView.setText(getString(R.string.msg_reading_title));

        questions = parseQuestions();

        int index = 0;

        for (QuestionItem question: questions) {
            addQuestion(question.options, inflater, question.text, question.answerIndex, index);
            // Each question adds one to totalScore, but only on the first build of this fragment
            // instance.
            if (!scoreCounted) {
                activity.totalScore++;
            }
            index++;
        }
        scoreCounted = true;

        // Posted so that it runs after layout, when the card's height is known. The raised
        // distance is the card height plus 50 dp, capped at the screen height minus 200 dp. When
        // capped, the card is resized, e.g. a 1200 px card with a 1000 px cap gets height 1000.
        card.post(new Runnable() {
            @Override
            public void run() {
                expandedHeight = card.getHeight() + CommonUtils.dpToPx(activity, 50);

                int screenHeight = CommonUtils.getScreenHeight(activity) - CommonUtils.dpToPx(activity, 200);

                if (expandedHeight > screenHeight) {
                    expandedHeight = screenHeight;
                    card.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, expandedHeight));
                }
            }
        });
    }

    /**
     * position is captured as the key this question's picks use in answers.
     */
    private ReadingQuestion addQuestion(List<String> options, LayoutInflater inflater, String text, int answerIndex, final int position) {
        View rootView = inflater.inflate(R.layout.lst_item_reading_question, questionsPanel, false);
        ReadingQuestion question = (ReadingQuestion) rootView.findViewById(R.id.multipleChoice);

        question.setText(text);
        question.setOptions(options, answerIndex);

        question.setAnswerListener(new ReadingQuestion.AnswerListener() {
            @Override
            public void onAnswerSelected(String answerText, int index) {

                answers.put(position, 1);

                // Grading runs when the number of questions with a pick reaches the total, e.g. on
                // the third distinct question of three. If all are correct, every question is
                // added to answeredCount at once.
                if (questions.size() == answers.size()) {
                    int result = checkAnswers(false);

                    if (result == 1) {
                        activity.answeredCount += questions.size();
                    }

                    activity.handleAnswer(result, false);
                }
            }
        });

        questionsPanel.addView(rootView);

        return question;
    }

    // Returns 1 when every question is correct, -1 when all wrong ones are unanswered, otherwise 0
    private int checkAnswers(boolean lastVersion) {
        lockPanel.setVisibility(View.VISIBLE);
        lockPanel.getLayoutParams().height = questionsPanel.getHeight();

        int result = 1;

        for(int i = 0; i < questionsPanel.getChildCount(); i++) {
            ReadingQuestion question = (ReadingQuestion) ((LinearLayout)questionsPanel.getChildAt(i)).findViewById(R.id.multipleChoice);

            if (lastVersion) {
                question.setShowingCorrectAnswer(true);

                if (question.isCorrect()) {
                    activity.answeredCount++;
                } else if (question.getSelectedIndex() != -1) {
                    activity.wrongCount++;
                }
            } else {
                question.setShowingAnswer(true);
            }

            if (!question.isCorrect()) {

                if (question.getSelectedIndex() == -1 && (result == -1 || result == 1)) {
                    result = -1;
                } else {
                    result = 0;
                }
            }
        }

        // This question is the exercise field again; the loop variable's scope has ended, so the
        // result is stored under the exercise's id.
        activity.answerStates.put(question.getId(), result);

        return result;
    }

    /**
     * Blocks drags until the animation ends. At rest, it raises the card, arrow and reading button
     * by the full travel, fades the questions in and the reading button out, then marks the card
     * raised. When raised, it moves them back to 0. The questions panel is not faded out again.
     */
    private void toggleExpand() {
        canToggle = false;

        int distance = expandedHeight - collapsedPeek;

        if (expanded) {
            card.animate().translationY(-distance)
                    .setDuration(600)
                    .start();

            expandButton.animate().translationY(-distance)
                    .setDuration(600)
                    .start();

            questionsPanel.animate().alpha(1).setDuration(600).start();

            readingButton.animate().translationY(-distance).alpha(0)
                    .setDuration(600)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            expanded = false;
                            expandButton.setImageResource(R.drawable.ic_chevron_down);
                            readingButton.setVisibility(View.GONE);
                            canToggle = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        } else {
            readingButton.setVisibility(View.VISIBLE);

            card.animate().translationY(0)
                    .setDuration(600)
                    .start();

            expandButton.animate().translationY(0)
                    .setDuration(600)
                    .start();

            readingButton.animate().translationY(0).alpha(1)
                    .setDuration(600)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            expanded = true;
                            expandButton.setImageResource(R.drawable.ic_chevron_up);
                            canToggle = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    /**
     * Each array entry is an object with a text and an options array. answerIndex becomes the last
     * option marked is_correct, or stays 0 if none is marked. On a JSON error, the items parsed so
     * far are returned.
     */
    private List<QuestionItem> parseQuestions() {
        List<QuestionItem> items = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(question.getAnswers());
            for (int i = 0; i < array.length(); i++) {
                QuestionItem item = new QuestionItem();
                JSONObject json = array.optJSONObject(i);

                item.text = json.optString(ResponseField.text.name());

                JSONArray answers = json.optJSONArray(ResponseField.options.name());

                for(int j = 0; j < answers.length(); j++){
                    JSONObject answer = answers.optJSONObject(j);
                    item.options.add(answer.optString(ResponseField.text.name()));

                    if(answer.optBoolean(ResponseField.is_correct.name())) {
                        item.answerIndex = j;
                    }
                }

                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * One parsed sub-question; answerIndex defaults to 0.
     */
    class QuestionItem {
        int answerIndex;
        String text;
        List<String> options = new ArrayList<>();
    }
}
