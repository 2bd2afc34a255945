/*
 * Shows one multiple-choice question page inside ExerciseViewActivity, built from a JSON question
 * passed in the fragment arguments. onCreateView parses the arguments, then binds the views, fills
 * in the text, image and choice list, and wires the listeners. It also registers an evaluation
 * callback with the activity under this page's position. Results go into the activity's counters
 * and its answerSet map, which all pages share. Tapping a choice scores it at once, while the
 * registered callback scores the current selection whenever the activity asks. When the page
 * becomes visible, a looping color highlight can mark the correct choice until a shared preference
 * flag records that it has been shown.
 */
package com.taldetia.college.exerciseFragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.taldetia.college.libs.TextToSpeak;
import com.taldetia.college.libs.multipleChoiseQuestion.PictureMultipleChoice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChoiceFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so the host must be an ExerciseViewActivity or
     * attaching throws ClassCastException.
     */
    private ExerciseViewActivity mContext;
    private PictureMultipleChoice multipleChoice;
    /**
     * Page index read from the arguments and used as the key for the evaluation callback; stays 0
     * when the argument is absent.
     */
    int position;
    private UnitTest unitTest;
    private ImageView ivImage;
    private TextView tvText, tvTitle;
    private LinearLayout btnSpeech;
    private TextToSpeak textToSpeak;
    /**
     * Overlay made visible once an answer is scored; its empty click listener makes it take taps
     * while visible.
     */
    private View vTemp;
    private CardView imageCardView;
    private ValueAnimator colorAnimation;
    /**
     * Makes sure allQuestions is incremented only once per fragment instance, even if onCreateView
     * runs again when the view is recreated.
     */
    private boolean questionCounted;

    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            showTutorialView();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_multiple_choices, container, false);

        // Created once per instance and reused across view recreation; stopped in onDestroy.
        if (textToSpeak == null)
            textToSpeak = new TextToSpeak(mContext);

        // Must run before the view setup: if the argument is missing or its JSON fails to parse,
        // unitTest stays null and the page shows a bare layout with no listeners and no evaluation
        // callback.
        initArguments();
        if (unitTest != null) {
            if (!questionCounted)
                mContext.allQuestions++;
            questionCounted = true;
            init(v);
            initData();
            initEvents();
        }
        return v;
    }

    private void initEvents() {
        multipleChoice.setSelectedAnswerListener(new PictureMultipleChoice.SelectedAnswerListener() {
            @Override
            public void onSelectedAnswer(PictureMultipleChoice.PictureData pictureData) {
                if (colorAnimation != null)
                    colorAnimation.cancel();
                // A pick stops any tutorial highlight, then scores immediately through
                // evaluateAnswer.
                evaluateAnswer(pictureData.isAnswer());
            }
        });

        // Returns 1 only when the selected index equals the answer index stored in initData. On a
        // miss, answerSet gets 0 for a wrong pick or -1 when nothing is selected (index -1), and
        // only a wrong pick raises falseAnswers. Example: with answer 2 and nothing chosen, it
        // records -1, reveals choice 2 and returns 0.
        mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {
            private int trueAnswers, falseAnswers;

            @Override
            public int evaluation() {
                boolean response = true;
                vTemp.setVisibility(View.VISIBLE);
                multipleChoice.showAnswer();
                if (multipleChoice.getSelectedIndex() == unitTest.getAnswer()) {
                    mContext.trueAnswers++;
                    mContext.answerSet.put(unitTest.getId(), 1);
                } else {
                    if (multipleChoice.getSelectedIndex() != -1) {
                        mContext.falseAnswers++;
                        mContext.answerSet.put(unitTest.getId(), 0);
                    } else {
                        mContext.answerSet.put(unitTest.getId(), -1);
                    }
                    response = false;
                    multipleChoice.setShowCorrectAnswer(true);
                }
                return response == true ? 1 : 0;
            }

            @Override
            public void tryAgain() {
                multipleChoice.clearView();
                vTemp.setVisibility(View.GONE);
                trueAnswers = 0;
                falseAnswers = 0;
            }
        });

        vTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Opens PhotoViewActivity with this question's image URL passed as an extra.
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtra(ServerKeys.image_url.name(), unitTest.getImage());
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // With no image, both the image view and its card are hidden and nothing is loaded.
        if (Utils.isEmpty(unitTest.getImage())) {
            ivImage.setVisibility(View.GONE);
            imageCardView.setVisibility(View.GONE);
        } else
            Picasso.with(mContext).load(unitTest.getImage()).into(ivImage);

        if (Utils.isEmpty(unitTest.getText()))
            tvText.setVisibility(View.GONE);

        // Text is set even when it is hidden, because the speech button reads it back from tvText.
        tvText.setText(unitTest.getText());

        // Hidden-text questions use the voice exercise title and are heard through text-to-speech
        // instead of being shown.
        if (unitTest.isHiddenText()) {
            tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.voicemultipleChoice.name())));
            tvText.setVisibility(View.GONE);
            btnSpeech.setVisibility(View.VISIBLE);
            btnSpeech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textToSpeak.speak(tvText.getText().toString());
                }
            });
        } else {
            tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.multiplechoice.name())));
            btnSpeech.setVisibility(View.GONE);
        }


        // Each array entry is a string that getAnswerJson turns into an answer. The index of a
        // correct entry is stored as the question's answer, and a later correct entry overwrites
        // an earlier one. Example: entries marked false, true, false give answer 1. If parsing
        // throws partway through, setListPictures is skipped, so the list stays empty.
        ArrayList<PictureMultipleChoice.PictureData> pictures = new ArrayList<>();
        try {
            JSONArray jarr = new JSONArray(unitTest.getAnswers());
            int idx = 0;
            while (idx < jarr.length()) {
                UnitTest.Answer answer = unitTest.getAnswerJson(jarr.optString(idx));
                pictures.add(multipleChoice.createPictureData(answer.image, answer.text, answer.isCorrect));
                if (answer.isCorrect)
                    unitTest.setAnswer(idx);
                idx++;
            }
            multipleChoice.setListPictures(pictures);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init(View v) {
        multipleChoice = (PictureMultipleChoice) v.findViewById(R.id.multipleChoice);
        ivImage = (ImageView) v.findViewById(R.id.ivImage);
        tvText = (TextView) v.findViewById(R.id.tvText);
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        btnSpeech = (LinearLayout) v.findViewById(R.id.btnSpeech);
        vTemp = v.findViewById(R.id.vTemp);
        // Color used to mark the selected choice.
        int color = ContextCompat.getColor(mContext, R.color.evaluationColor);
        multipleChoice.setSelectedColor(color);
        imageCardView = (CardView) v.findViewById(R.id.cardView);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tvText.setTypeface(BaseActivity.DEFAULT_FONT);
        multipleChoice.setTypeFace(BaseActivity.Roboto_Light);
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(Keys.PagePosition.name()))
                position = args.getInt(Keys.PagePosition.name());
            if (args.containsKey(ServerKeys.questiontext_set.name())) {
                String json = args.getString(ServerKeys.questiontext_set.name());
                try {
                    JSONObject jo = new JSONObject(json);
                    // A parse error is swallowed here, which leaves unitTest null.
                    unitTest = new UnitTest().getByJson(jo);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Shows the overlay, raises trueAnswers only when the pick is correct, stores 1 or 0 in
     * answerSet and reports the result to the activity. Unlike the evaluation callback, it never
     * changes falseAnswers.
     */
    private void evaluateAnswer(boolean response) {
        vTemp.setVisibility(View.VISIBLE);
        if (response)
            mContext.trueAnswers++;
        mContext.answerSet.put(unitTest.getId(), response == true ? 1 : 0);
        mContext.evaluationAnswers(response == true ? 1 : 0, false);
    }

    @Override
    public void onDestroy() {
        // Stops speech and any looping highlight before the fragment goes away.
        if (textToSpeak != null)
            textToSpeak.stop();
        if (colorAnimation != null)
            colorAnimation.cancel();
        super.onDestroy();
    }


    public void showTutorialView() {
        // Runs 600 ms later on the looper of the calling thread. It checks mContext and unitTest
        // because the page may have no question or may not be attached yet.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContext != null && unitTest != null && !SharedPreferencesHelper.getBoolean(mContext, "multipleTutorial", false)) {
                    // Looks up the item view at the correct answer's index.
                    final CardView cardView = (CardView) multipleChoice.getMultipleItem(unitTest.getAnswer()).findViewById(R.id.cardView);
                    if (cardView != null) {
                        int colorFrom = Color.WHITE;
                        int colorTo = Color.YELLOW;
                        // Fades white to yellow over 2 s and restarts forever, until a choice is
                        // tapped or onDestroy cancels it. The flag is only written once a card was
                        // found, so the highlight can still appear on a later visit if the lookup
                        // failed.
                        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                        colorAnimation.setDuration(2000);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                cardView.setCardBackgroundColor(((Integer) animator.getAnimatedValue()));
                            }
                        });
                        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
                        colorAnimation.setRepeatMode(ValueAnimator.RESTART);
                        colorAnimation.start();
                        SharedPreferencesHelper.putBoolean(mContext, "multipleTutorial", true);
                    }
                }
            }
        }, 600);
    }

}
