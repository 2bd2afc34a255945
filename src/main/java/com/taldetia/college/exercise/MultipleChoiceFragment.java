/*
 * Shows one picture-based multiple-choice question, parsed from a JSON string in the fragment
 * arguments, and reports to the host ExerciseViewActivity by changing its shared counters and its
 * answerStates map. onCreateView loads the arguments, counts the page toward the activity's
 * totalScore, binds the views, builds the choices and registers the listeners. A pick locks the
 * choices and calls handleAnswer at once. The PracticePage callback registered for this page lets
 * the activity grade it with the answer shown, or reset it. When the page becomes visible, a
 * tutorial that runs once pulses the correct choice's card.
 */
package com.taldetia.college.exercise;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.taldetia.college.libs.SpeechPlayer;
import com.taldetia.college.libs.multipleChoiseQuestion.PictureMultipleChoice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChoiceFragment extends Fragment {

    /**
     * Page index in the host, read from the arguments (0 if absent) and used as the key when the
     * PracticePage callback is registered.
     */
    int pagePosition;
    private TextView titleView;
    private TextView textView;
    private PictureMultipleChoice choiceView;
    private RelativeLayout answersPanel;
    private ImageView imageView;
    private View lockPanel;
    private LinearLayout speechButton;
    /**
     * Assigned only by the tutorial runnable; it repeats forever, so it is cancelled on a pick and
     * in onDestroyView.
     */
    private ValueAnimator highlightAnimator;
    private CardView cardView;
    /**
     * Stops a recreated view of the same fragment instance from adding this page to
     * activity.totalScore a second time.
     */
    private boolean scoreCounted;

    private Exercise question;
    private ExerciseViewActivity activity;
    private SpeechPlayer speechPlayer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means only an ExerciseViewActivity can host this fragment; any other context
        // throws ClassCastException here.
        activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can arrive before onCreateView has run, which is why the delayed tutorial runnable
        // checks its fields for null.
        if (isVisibleToUser) {
            showTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multiple_choices, container, false);

        // Kept across view recreation and stopped only in onDestroy.
        if (speechPlayer == null) {
            speechPlayer = new SpeechPlayer(activity);
        }

        loadArguments();

        // A missing argument or bad JSON leaves question null, so the bare layout is returned with
        // no views bound, no listeners and no score counted.
        if (question == null) {
            return rootView;
        }

        if (!scoreCounted) {
            activity.totalScore++;
            scoreCounted = true;
        }

        bindViews(rootView);
        fillQuestion();
        setupListeners();

        return rootView;
    }

    private void setupListeners() {
        // Any pick ends the tutorial highlight and reports the result right away through
        // submitAnswer.
        choiceView.setSelectedAnswerListener(new PictureMultipleChoice.OnAnswerSelectedListener() {
            @Override
            public void onAnswerSelected(final PictureMultipleChoice.Choice choice) {

                if (highlightAnimator != null) {
                    highlightAnimator.cancel();
                }

                submitAnswer(choice.isCorrect());
            }
        });

        activity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {

            private int lastResult;

            private int attempts;

            @Override
            public int evaluate() {
                // The lock panel is stretched to the choice view's current height so it covers the
                // choices and takes their clicks.
                lockPanel.setVisibility(View.VISIBLE);
                lockPanel.getLayoutParams().height = choiceView.getHeight();
                choiceView.lock();

                // The correct index is the one fillQuestion stored on the question. Example:
                // correct index 2 and pick 2 gives state 1 and returns 1; pick 0 adds to
                // wrongCount and records 0; no pick (-1) records -1 with no counter changed. Every
                // case but a correct pick reveals the correct answer and returns 0.
                if (choiceView.getSelectedIndex() == question.getIndex()) {
                    activity.answeredCount++;
                    activity.answerStates.put(question.getId(), 1);
                    return 1;
                } else if (choiceView.getSelectedIndex() != -1) {
                    activity.wrongCount++;
                    activity.answerStates.put(question.getId(), 0);
                } else {
                    activity.answerStates.put(question.getId(), -1);
                }

                choiceView.setShowCorrectAnswer(true);

                return 0;
            }

            @Override
            public void retry() {
                // Unlocks the choices for a new attempt; the score already added to
                // activity.totalScore is left as it is.
                choiceView.reset();
                lockPanel.setVisibility(View.INVISIBLE);
                attempts = 0;
                lastResult = 0;
            }
        });

        // Swallows clicks so the choices can't be changed while locked
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image full screen, passing its URL under the ResponseField.image_url
                // key.
                Intent intent = new Intent(activity, PhotoViewActivity.class);
                intent.putExtra(ResponseField.image_url.name(), question.getImage());
                startActivity(intent);
            }
        });
    }

    private void fillQuestion() {

        // With no image, its card container is hidden as well, so no empty frame is left.
        if (CommonUtils.isNullOrEmpty(question.getImage())) {
            imageView.setVisibility(View.GONE);
            cardView.setVisibility(View.GONE);
        } else {
            Picasso.with(activity).load(question.getImage()).into(imageView);
        }

        if (CommonUtils.isNullOrEmpty(question.getText())) {
            textView.setVisibility(View.GONE);
        }
        // The text is set even when hidden because the speech button reads it back from this view.
        textView.setText(question.getText());

        // For hidden-text questions the title switches to the voice variant and the text can only
        // be heard through the speech button.
        if (question.isHiddenText()) {
            titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.voicemultipleChoice.name())));
            textView.setVisibility(View.GONE);
            speechButton.setVisibility(View.VISIBLE);

            speechButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechPlayer.speak(textView.getText().toString());
                }
            });
        } else {
            titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.multiplechoice.name())));
            speechButton.setVisibility(View.GONE);
        }

        // Each array entry is a string that question.parseAnswer turns into an answer. The index
        // of the last entry marked correct becomes the question's index, used by evaluate and the
        // tutorial. Example: [wrong, correct, wrong] sets index 1. If parsing fails partway,
        // setListPictures is skipped and no choices are shown.
        ArrayList<PictureMultipleChoice.Choice> list = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(question.getAnswers());
            for (int i = 0; i < array.length(); i++) {
                Exercise.Answer answer = question.parseAnswer(array.optString(i));
                list.add(choiceView.createChoice(answer.image, answer.text, answer.correct));

                if (answer.correct) {
                    question.setIndex(i);
                }
            }
            choiceView.setListPictures(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View rootView) {
        choiceView = (PictureMultipleChoice) rootView.findViewById(R.id.multipleChoice);
        imageView = (ImageView) rootView.findViewById(R.id.ivImage);
        textView = (TextView) rootView.findViewById(R.id.tvText);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        speechButton = (LinearLayout) rootView.findViewById(R.id.btnSpeech);
        lockPanel = rootView.findViewById(R.id.panelLock);
        int color = ContextCompat.getColor(activity, R.color.evaluationColor);
        choiceView.setSelectedColor(color);
        cardView = (CardView) rootView.findViewById(R.id.cardView);

        titleView.setTypeface(BaseActivity.behdadFont);
        textView.setTypeface(BaseActivity.behdadFont);
        choiceView.setTypeFace(BaseActivity.robotoLightFont);

        answersPanel = (RelativeLayout) rootView.findViewById(R.id.panelAnswers);
    }

    /**
     * JSON errors are swallowed here and leave question null, which onCreateView checks for.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey(ParamKey.PagePosition.name())) {
                pagePosition = args.getInt(ParamKey.PagePosition.name());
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

    /**
     * Locks the choices right after the first pick. Unlike evaluate, it records 1 or 0 without
     * touching wrongCount and without revealing the correct answer.
     */
    private void submitAnswer(boolean correct) {

        lockPanel.setVisibility(View.VISIBLE);
        lockPanel.getLayoutParams().height = choiceView.getHeight();

        if (correct) {
            activity.answeredCount++;
        }

        activity.answerStates.put(question.getId(), correct ? 1 : 0);

        activity.handleAnswer(correct ? 1 : 0, false);
    }

    @Override
    public void onDestroyView() {
        if (highlightAnimator != null) {
            highlightAnimator.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (speechPlayer != null) {
            speechPlayer.stop();
        }
        super.onDestroy();
    }

    public void showTutorial() {
        // Runs 600 ms later on a Handler bound to the calling thread's looper. Once the preference
        // flag is set, every later call returns early, so the highlight is shown only while that
        // flag is unset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (activity == null || question == null || choiceView == null) {
                    return;
                }

                boolean enabled = PreferenceHelper.getBoolean(activity, "multipleTutorial", false);

                if(enabled) {
                    return;
                }

                // Looks up the card inside the item view of the correct choice, using the index
                // set by fillQuestion.
                final CardView selectedCard = (CardView) choiceView.getItemView(question.getIndex()).findViewById(R.id.cardView);

                if (selectedCard == null) {
                    return;
                }

                // The colour goes from white to yellow over 2000 ms, restarting from white each
                // time, until a pick or the view's destruction cancels it.
                highlightAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.YELLOW);
                highlightAnimator.setDuration(2000);
                highlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int color = (int) animation.getAnimatedValue();
                        selectedCard.setCardBackgroundColor(color);
                    }
                });
                highlightAnimator.setRepeatCount(ValueAnimator.INFINITE);
                highlightAnimator.setRepeatMode(ValueAnimator.RESTART);
                highlightAnimator.start();

                // The flag is written only after the animation has started, so a run that returned
                // early above does not use up the tutorial.
                PreferenceHelper.setBoolean(activity, "multipleTutorial", true);
            }
        }, 600);
    }
}
