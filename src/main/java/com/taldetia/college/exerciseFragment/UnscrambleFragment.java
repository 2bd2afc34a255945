/*
 * Runs one unscramble exercise page. It parses the question from the fragment arguments, splits
 * the question text on "/" into the correct word order, mixes those words with the answer words,
 * shuffles them and hands them to a WordPlacement view. When the learner fills every slot, the
 * placement callback stores the chosen indices and grades them. Grading recolours the slots and
 * writes 0 or 1 into the host activity's answerSet and its true/false totals. The host also gets
 * an evaluator for this page, whose evaluation and tryAgain keep those shared totals in step with
 * finishedCorrect and answer. A one-time tutorial pulses the first correct word's card and puts a
 * hand image over it.
 */
package com.taldetia.college.exerciseFragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import com.taldetia.college.libs.wordPlacement.WordPlacement;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnscrambleFragment extends Fragment {

    private ImageView ivImage;
    private UnitTest unitTest;
    private int position;
    private View view;
    private ExerciseViewActivity mContext;
    private WordPlacement wordPlacement;
    /**
     * Indices into the shuffled words array, one per slot in slot order, as reported by the last
     * completed sentence; null until a sentence is completed or after tryAgain.
     */
    private int[] answer;
    /**
     * Trimmed "/"-separated parts of the question text, in the required order; its length becomes
     * the slot count.
     */
    private String[] correctAnswer;
    /**
     * Holds the raw answers JSON first, then is replaced by the shuffled array of {text} objects,
     * which is what answer indexes into.
     */
    private JSONArray words;
    private TextView tvTitle;
    private int falseColor, trueColor;
    private ScrollView scrollView;
    /**
     * First word view whose text equals correctAnswer[0]; the tutorial targets it and cannot run
     * while it is null.
     */
    private View showViewHelp;
    private ValueAnimator colorAnimation;
    /**
     * Set once a completed sentence has been counted as correct, so evaluation() does not count it
     * a second time.
     */
    private boolean finishedCorrect;
    /**
     * Keeps allQuestions from growing again when onCreateView runs anew for the same fragment
     * instance.
     */
    private boolean questionCounted;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an ExerciseViewActivity; any other activity makes this cast throw.
        mContext = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showTutorial();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The visibility hint can arrive before onCreateView has set scrollView, hence
                    // the null check before scrolling to the bottom after 500 ms.
                    if (scrollView != null)
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 500);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_unscramble, container, false);

        initArguments();
        // Missing or unparsable question: the bare layout is shown and no evaluator or listeners
        // are registered.
        if (unitTest == null)
            return view;

        if (!questionCounted)
            mContext.allQuestions++;
        questionCounted = true;
        // init must run first, because initData and initEvents use the views it finds.
        init(view);
        initData(inflater);
        initEvents();
        return view;
    }

    private void init(View view) {
        wordPlacement = (WordPlacement) view.findViewById(R.id.wordPlacement);
        ivImage = (ImageView) view.findViewById(R.id.ivImage);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        showViewHelp = null;
    }


    private void initEvents() {
        // The evaluator is registered under this page's position, so the host can grade and reset
        // each page separately.
        mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {

            // Counts of what this evaluator itself added to the host totals, so tryAgain can
            // subtract exactly those amounts.
            private int trueAnswers, falseAnswers;

            @Override
            public int evaluation() {

                Boolean x = getEvaluationResult();
                // A correct sentence already counted by evaluationAnswers is not counted again; a
                // wrong one is counted only if some answer exists, so an untouched page returns 0
                // without adding to falseAnswers.
                if (x) {
                    if (!finishedCorrect) {
                        trueAnswers++;
                        mContext.trueAnswers++;
                    }
                } else if (answer != null) {
                    falseAnswers++;
                    mContext.falseAnswers++;
                }

                if (!x)
                    showCorrectAnswer();

                return x ? 1 : 0;
            }

            @Override
            public void tryAgain() {
                // Undoes this page's share of the host totals. Example: a correct completion adds
                // 1 through evaluationAnswers and evaluation skips it, so here 0 is subtracted
                // first and then 1 because finishedCorrect is set.
                wordPlacement.clearView();
                mContext.trueAnswers -= trueAnswers;
                mContext.falseAnswers -= falseAnswers;
                if (finishedCorrect)
                    mContext.trueAnswers--;
                finishedCorrect = false;
                trueAnswers = 0;
                falseAnswers = 0;
                answer = null;
            }
        });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtra(ServerKeys.image_url.name(), unitTest.getImage());
                startActivity(intent);
            }
        });
    }

    @Nullable
    private Boolean getEvaluationResult() {
        // An answer of the wrong length fails at once. The slot count comes from
        // correctAnswer.length, set in initData.
        if (answer == null || answer.length != unitTest.getCount()) {
            mContext.answerSet.put(unitTest.getId(), 0);
            wordPlacement.changeAnswersColor(false);
            return false;
        }

        // Compares texts, not indices, so two shuffled words with the same text are
        // interchangeable. Example: for "I / am / here", answer [4,0,2] passes if words 4, 0 and 2
        // read "I", "am", "here"; the first mismatch returns false.
        for (int i = 0; i < answer.length; i++) {
            UnitTest.Answer word = unitTest.getAnswerJson(words.optString(answer[i]));
            if (!correctAnswer[i].equals(word.text)) {
                wordPlacement.changeAnswersColor(false);
                mContext.answerSet.put(unitTest.getId(), 0);
                return false;
            }
        }

        mContext.answerSet.put(unitTest.getId(), 1);
        wordPlacement.changeAnswersColor(true);
        return true;
    }

    private void showCorrectAnswer(){

        // After 100 ms, each filled slot's text is overwritten with the word expected at that
        // slot, and all slots are coloured as correct.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                List<View> answersView = wordPlacement.getFillAnswersView();
                for (int i = 0; i < answersView.size(); i++) {
                    ((TextView) answersView.get(i).findViewById(R.id.tvText)).setText(correctAnswer[i]);
                }
                wordPlacement.changeAnswersColor(true);
            }
        }, 100);
    }

    private void evaluationAnswers() {
        Boolean x = getEvaluationResult();
        // Only correct answers are added here, once. The false count is left to evaluation().
        if (x && !finishedCorrect) {
            finishedCorrect = true;
            mContext.trueAnswers++;
        }
        // Runs on every completed sentence; the host gets 1 or 0 whether or not the correct result
        // was already counted.
        mContext.evaluationAnswers(x ? 1 : 0, false);
    }

    private void initData(LayoutInflater inflater) {
        falseColor = ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple);
        trueColor = ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple);

        tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.unscramble.name())));

        // Without an image, both the image and its surrounding card are hidden.
        if (!Utils.isEmpty(unitTest.getImage()))
            Picasso.with(mContext).load(unitTest.getImage()).into(ivImage);
        else {
            ivImage.setVisibility(View.GONE);
            view.findViewById(R.id.cardView).setVisibility(View.GONE);
        }

        try {
            words = new JSONArray(unitTest.getAnswers());

            // Example: "She / is / tall" gives ["She","is","tall"] and three answer slots.
            correctAnswer = unitTest.getText().split("/");
            for (int i = 0; i < correctAnswer.length; i++)
                correctAnswer[i] = correctAnswer[i].trim();

            String[] tmpString = new String[correctAnswer.length];
            System.arraycopy(correctAnswer, 0, tmpString, 0, tmpString.length);
            unitTest.setCount(correctAnswer.length);

            // Growable copy: the extra answer words are appended below
            List<String> unSortWord = new ArrayList<>(Arrays.asList(tmpString));

            // Answer entries that getAnswerJson cannot read are skipped; the rest are added next
            // to the correct words.
            for (int i = 0; i < words.length(); i++) {
                UnitTest.Answer answer = unitTest.getAnswerJson(words.optString(i));
                if (answer != null)
                    unSortWord.add(answer.text);
            }

            Collections.shuffle(unSortWord);
            // Rebuilt with only the text key, so the shuffled order fixes the indices that
            // WordPlacement reports back.
            words = new JSONArray();
            for (String s : unSortWord) {
                JSONObject object = new JSONObject();
                object.put(ServerKeys.text.name(), s);
                words.put(words.length(), object);
            }

            wordPlacement.setAdapter(getAdapter(inflater, words));
        } catch (JSONException e) {
            // On a JSON error no adapter is set, but the completion listener below is still
            // attached.
            e.printStackTrace();
        }

        wordPlacement.setWordPlacementAnswer(getWordPlacementAnswer());
    }

    private void initArguments() {
        Bundle b = getArguments();
        if (b == null)
            return;

        if (b.containsKey(Keys.PagePosition.name()))
            position = b.getInt(Keys.PagePosition.name());

        if (b.containsKey(ServerKeys.questiontext_set.name())) {
            String json = b.getString(ServerKeys.questiontext_set.name());
            try {
                JSONObject object = new JSONObject(json);
                // Malformed question JSON leaves unitTest null, which onCreateView treats as
                // nothing to show.
                unitTest = new UnitTest().getByJson(object);
            } catch (JSONException ignored) {
            }
        }
    }

    @NonNull
    private WordPlacement.WordPlacementAnswer getWordPlacementAnswer() {
        return new WordPlacement.WordPlacementAnswer() {
            @Override
            public void onCompleteSentence(int[] answer) {
                // The indices are stored before grading, because getEvaluationResult reads this
                // field.
                UnscrambleFragment.this.answer = answer;
                evaluationAnswers();
            }
        };
    }

    @NonNull
    private WordPlacement.WordPlacementAdapter getAdapter(final LayoutInflater inflater, final JSONArray words) {
        return new WordPlacement.WordPlacementAdapter() {

            @Override
            public int wordsCount() {
                return words.length();
            }

            @Override
            public View getWordView(ViewGroup parent, int position) {
                UnitTest.Answer word = unitTest.getAnswerJson(words.optString(position));
                View view = inflater.inflate(R.layout.lst_item_word, parent, false);
                TextView tvWord = (TextView) view.findViewById(R.id.tvText);
                tvWord.setTypeface(BaseActivity.DEFAULT_FONT);
                tvWord.setText(word.text);

                // Only the first matching view is kept; init resets the field, so a recreated view
                // picks its own target.
                if (showViewHelp == null && word.text.equals(correctAnswer[0]))
                    showViewHelp = view;

                return view;
            }

            @Override
            public int answerCount() {
                return unitTest.getCount();
            }

            // Hiding any word stops the tutorial: the pulsing animation is cancelled and the hand
            // image, found by its tag, is removed.
            @Override
            public void hideWord(View view, int position) {
                if (colorAnimation != null) {
                    colorAnimation.cancel();
                    colorAnimation = null;
                }
                
                TextView tvWord = (TextView) view.findViewById(R.id.tvText);
                CardView cardView = (CardView) view.findViewById(R.id.panelCard);
                tvWord.setVisibility(View.INVISIBLE);
                // A placed word leaves a greyed card with invisible text in the pool; showView
                // reverses both.
                cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.lightGrayControlBgDisabled));

                View hand = wordPlacement.findViewWithTag("hand");
                if (hand != null)
                    wordPlacement.removeView(hand);
            }

            @Override
            public void showView(View view, int position) {
                TextView tvWord = (TextView) view.findViewById(R.id.tvText);
                CardView cardView = (CardView) view.findViewById(R.id.panelCard);
                tvWord.setVisibility(View.VISIBLE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.evaluationColor));
            }

            @Override
            public void changeAnswerView(View answer, boolean status) {
                CardView panelCard = (CardView) answer.findViewById(R.id.panelCard);
                TextView tvWord = (TextView) answer.findViewById(R.id.tvText);
                // status true gives the true-answer colour and false the false-answer colour; the
                // text turns white either way.
                if (status)
                    panelCard.setCardBackgroundColor(trueColor);
                else
                    panelCard.setCardBackgroundColor(falseColor);
                tvWord.setTextColor(Color.WHITE);
            }
        };
    }


    /**
     * Delayed 600 ms so the target view has been laid out. The preference flag is written before
     * drawing, so the tutorial appears at most once per install, even if it is interrupted.
     */
    public void showTutorial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showViewHelp == null || mContext == null)
                    return;

                if (SharedPreferencesHelper.getBoolean(mContext, "unscrambleTutorial", false))
                    return;

                SharedPreferencesHelper.putBoolean(mContext, "unscrambleTutorial", true);
                AppCompatImageView pulseView = new AppCompatImageView(mContext);

                int[] location = new int[2];
                showViewHelp.getLocationOnScreen(location);

                int[] tmp = new int[2];
                wordPlacement.getLocationOnScreen(tmp);

                pulseView.setImageResource(R.drawable.ic_hand_clicked);
                // Places the hand at the target's centre relative to the placement view. Example:
                // target on screen at (300,800), placement at (20,500), size 100×40 gives x 330, y
                // 320.
                pulseView.setX(location[0] - tmp[0] + showViewHelp.getWidth() / 2);
                pulseView.setY(location[1] - tmp[1] + showViewHelp.getHeight() / 2);
                pulseView.setTag("hand");

                wordPlacement.addView(pulseView);

                final CardView cardView = (CardView) showViewHelp.findViewById(R.id.panelCard);

                int colorFrom = Color.YELLOW;
                int colorTo = ContextCompat.getColor(mContext, R.color.evaluationColor);
                // Pulses from yellow to the evaluation colour over 2000 ms and restarts without
                // end, until hideWord or onDestroyView cancels it.
                colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(2000);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        cardView.setCardBackgroundColor((int) animator.getAnimatedValue());
                    }

                });

                colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
                colorAnimation.setRepeatMode(ValueAnimator.RESTART);

                colorAnimation.start();
            }
        }, 600);
    }

    @Override
    public void onDestroyView() {
        // The repeating animator is stopped here so it no longer recolours a card from the
        // destroyed view.
        if (colorAnimation != null) {
            colorAnimation.cancel();
            colorAnimation = null;
        }
        super.onDestroyView();
    }

}
