/*
 * Shows one unscramble exercise page inside ExerciseViewActivity. The exercise text is split on
 * "/" into the correct words, mixed with extra words from the exercise's answers JSON, shuffled,
 * and fed to a WordPlacement view through an adapter. When WordPlacement reports the chosen
 * indexes, finishQuestion checks them, locks the panel and reports the result to the activity. The
 * activity can also drive the page through the PracticePage callback registered under
 * pagePosition: evaluate grades the answer and reveals the solution, and retry unlocks the page
 * and undoes its counts. The activity's totalScore, answeredCount, wrongCount and answerStates are
 * shared, so every increment made here has a matching decrement in retry.
 */
package com.taldetia.college.exercise;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.taldetia.college.libs.wordPlacement.WordPlacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnscrambleFragment extends Fragment {

    /**
     * Parsed from the questiontext_set argument. It stays null when that argument is missing or is
     * not valid JSON, and then onCreateView returns the bare layout without any further setup.
     */
    private Exercise exercise;
    private TextView title;

    private ImageView image;
    private ScrollView scrollView;
    private View lockPanel;
    private int pagePosition;

    private WordPlacement wordPlacement;
    /**
     * First holds the exercise's answers JSON, then is replaced by the shuffled list of {text:
     * word} objects; indexes reported by WordPlacement refer to this shuffled array.
     */
    private JSONArray wordsJson;
    /**
     * Correct words in order, taken from the exercise text split on "/" and trimmed; for example
     * "I / am / here" gives ["I", "am", "here"].
     */
    private String[] answerWords;
    /**
     * Indexes into wordsJson as last reported by WordPlacement. It is null until the user
     * completes an answer, and is set back to null by retry.
     */
    private int[] placedIndexes;
    private ExerciseViewActivity activity;
    private View rootView;
    /**
     * The first created word view whose text equals answerWords[0]; it anchors the tutorial hand
     * and is cleared when the view is destroyed.
     */
    private View targetWordView;

    private int trueColor;
    private int falseColor;
    private ValueAnimator handAnimator;
    /**
     * Set once finishQuestion has counted a correct answer, so evaluate does not count the same
     * answer a second time.
     */
    private boolean finishedCorrect;
    /**
     * Keeps this page from adding to the activity's totalScore again when its view is recreated.
     */
    private boolean scoreCounted;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an ExerciseViewActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The tutorial (600 ms) and the scroll (500 ms) are posted with a delay so they run after
        // layout. The scroll checks scrollView because the view may not be bound yet.
        if (isVisibleToUser) {
            showTutorial();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null) {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            }, 500);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_unscramble, container, false);
        readArguments();
        if (exercise == null) {
            return rootView;
        }
        if (!scoreCounted)
            activity.totalScore++;
        scoreCounted = true;
        bindViews(rootView);
        setupWords(inflater);
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the infinitely repeating colour animation so it no longer updates a card belonging
        // to a destroyed view.
        if (handAnimator != null) {
            handAnimator.cancel();
            handAnimator = null;
        }
        targetWordView = null;
        super.onDestroyView();
    }

    private void bindViews(View rootView) {
        wordPlacement = (WordPlacement) rootView.findViewById(R.id.wordPlacement);

        image = (ImageView) rootView.findViewById(R.id.ivImage);
        title = (TextView) rootView.findViewById(R.id.tvTitle);
        title.setTypeface(BaseActivity.behdadFont);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        targetWordView = null;
        lockPanel = rootView.findViewById(R.id.panelLock);
    }

    private void setupListeners() {
        // swallows clicks so the answered words can't be changed
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Keyed by page position. The anonymous page keeps its own counts c and w so that retry
        // can subtract exactly what evaluate added.
        activity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {
            private int c, w;

            @Override
            public int evaluate() {
                Boolean correct = checkAnswer();
                // A correct answer already counted by finishQuestion is skipped here; otherwise it
                // is counted in c and in the activity.
                if (correct) {
                    if (!finishedCorrect) {
                        c++;
                        activity.answeredCount++;
                    }
                } else if (placedIndexes != null) //don't report empty answers
                {
                    w++;
                    activity.wrongCount++;
                }
                // Both wrong and empty answers reveal the correct words.
                if (!correct) {
                    showAnswers();
                }
                return correct ? 1 : 0;
            }

            @Override
            public void retry() {
                lockPanel.setVisibility(View.INVISIBLE);
                wordPlacement.reset();
                // Undoes evaluate's counts and the single count made by finishQuestion, returning
                // the activity's totals to their values before this page was answered.
                activity.answeredCount -= c;
                activity.wrongCount -= w;
                if (finishedCorrect) {
                    activity.answeredCount--;
                }
                finishedCorrect = false;
                c = 0;
                w = 0;
                placedIndexes = null;
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PhotoViewActivity.class);
                intent.putExtra(ResponseField.image_url.name(), exercise.getImage());
                startActivity(intent);
            }
        });
    }

    private Boolean checkAnswer() {
        // Sizes the lock panel to the word area and brings it to the front, so later taps on the
        // words are absorbed.
        lockPanel.getLayoutParams().height = wordPlacement.getMeasuredHeight();
        lockPanel.setVisibility(View.VISIBLE);
        lockPanel.bringToFront();
        // No answer, or a different number of placed words, counts as wrong. The level was set to
        // answerWords.length in setupWords.
        if (placedIndexes == null || placedIndexes.length != exercise.getLevel()) {
            activity.answerStates.put(exercise.getId(), 0);
            wordPlacement.setFillEnabled(false);
            return false;
        }
        // Compares only text, position by position. For example, with answerWords ["I", "am"] and
        // placedIndexes [3, 0], where shuffled entry 3 is "I" and entry 0 is "am", the answer is
        // correct. An extra word with the same text as a correct word also matches.
        for (int i = 0; i < placedIndexes.length; i++) {
            Exercise.Answer a = exercise.parseAnswer(wordsJson.optString(placedIndexes[i]));
            if (!answerWords[i].equals(a.text)) {
                wordPlacement.setFillEnabled(false);
                activity.answerStates.put(exercise.getId(), 0);
                return false;
            }
        }
        activity.answerStates.put(exercise.getId(), 1);
        wordPlacement.setFillEnabled(true);
        return true;
    }

    private void showAnswers() {
        // After a 100 ms delay, writes the correct word into each answer slot by position, then
        // enables the fill on WordPlacement.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<View> views = wordPlacement.getFillAnswersView();
                for (int i = 0; i < views.size(); i++) {
                    View v = views.get(i);
                    TextView tv = (TextView) v.findViewById(R.id.tvText);
                    tv.setText(answerWords[i]);
                }
                wordPlacement.setFillEnabled(true);
            }
        }, 100);
    }

    private void finishQuestion() {
        // Runs when WordPlacement reports a complete answer. A correct answer is counted only
        // once, and 1 or 0 is passed to handleAnswer.
        Boolean correct = checkAnswer();
        if (correct && !finishedCorrect) {
            finishedCorrect = true;
            activity.answeredCount++;
        }
        activity.handleAnswer(correct ? 1 : 0, false);
    }

    private void setupWords(final LayoutInflater inflater) {
        // Card colours used by setWordEnabled for enabled and disabled words.
        falseColor = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);
        trueColor = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
        title.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.unscramble.name())));
        // When there is no image, both the image and its surrounding card are hidden.
        if (!CommonUtils.isNullOrEmpty(exercise.getImage())) {
            Picasso.with(activity).load(exercise.getImage()).into(image);
        } else {
            image.setVisibility(View.GONE);
            rootView.findViewById(R.id.cardView).setVisibility(View.GONE);
        }

        try {
            // An unparseable answers string falls back to an empty array, so only the correct
            // words become choices.
            try {
                wordsJson = new JSONArray(exercise.getAnswers());
            } catch (JSONException e) {
                wordsJson = new JSONArray();
            }
            answerWords = exercise.getText().split("/");
            for (int i = 0; i < answerWords.length; i++) {
                answerWords[i] = answerWords[i].trim();
            }
            // The shuffle works on a list built from this copy, so answerWords keeps its correct
            // order for checking.
            String[] answerWordsCopy = new String[answerWords.length];
            System.arraycopy(answerWords, 0, answerWordsCopy, 0, answerWordsCopy.length);
            // The level is the word count, which the adapter also uses as the number of answer
            // slots.
            exercise.setLevel(answerWords.length);

            List<String> wordsList = new ArrayList<>(Arrays.asList(answerWordsCopy));
            // Adds the text of each parsable entry in the answers array as an extra choice;
            // entries that parse to null are skipped.
            for (int i = 0; i < wordsJson.length(); i++) {
                Exercise.Answer ans = exercise.parseAnswer(wordsJson.optString(i));
                if (ans != null) {
                    wordsList.add(ans.text);
                }
            }
            Collections.shuffle(wordsList);
            // Rebuilt as objects with a text field so the adapter and checkAnswer can read each
            // entry through parseAnswer. For example, the shuffled words "am", "blue", "I" become
            // entries 0, 1 and 2.
            wordsJson = new JSONArray();
            for (String w : wordsList) {
                JSONObject object = new JSONObject();
                object.put(ResponseField.text.name(), w);
                // Putting at the current length appends the object to the end of the array.
                wordsJson.put(wordsJson.length(), object);
            }
            wordPlacement.setAdapter(createAdapter(inflater, wordsJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wordPlacement.setWordPlacementAnswer(createAnswerListener());
    }

    private void readArguments() {
        Bundle args = getArguments();
        String p = null;
        // Without arguments, pagePosition stays 0 and exercise stays null.
        if (args != null) {
            if (args.containsKey(ParamKey.PagePosition.name())) {
                pagePosition = args.getInt(ParamKey.PagePosition.name());
            }
            if (args.containsKey(ResponseField.questiontext_set.name())) {
                p = args.getString(ResponseField.questiontext_set.name());
                try {
                    JSONObject o = new JSONObject(p);
                    exercise = new Exercise().parseJson(o);
                } catch (JSONException e) {
                }
            }
        }
    }

    private WordPlacement.AnswerListener createAnswerListener() {
        return new WordPlacement.AnswerListener() {
            @Override
            public void onAnswer(int[] answer) {
                // The indexes are stored before checking, because checkAnswer and a later evaluate
                // both read placedIndexes.
                placedIndexes = answer;
                finishQuestion();
            }
        };
    }

    private WordPlacement.Adapter createAdapter(final LayoutInflater inflater, final JSONArray words) {
        return new WordPlacement.Adapter() {
            @Override
            public int getWordCount() {
                return words.length();
            }

            @Override
            public View createWordView(ViewGroup parent, int index) {
                Exercise.Answer a = exercise.parseAnswer(words.optString(index));
                View v = inflater.inflate(R.layout.lst_item_word, parent, false);
                TextView tv = (TextView) v.findViewById(R.id.tvText);
                tv.setTypeface(BaseActivity.behdadFont);
                tv.setText(a.text);
                // Only the first matching view is kept; if an extra word has the same text as
                // answerWords[0], whichever view is created first becomes the target.
                if (targetWordView == null && a.text.equals(answerWords[0])) {
                    targetWordView = v;
                }
                return v;
            }

            @Override
            public int getAnswerCount() {
                return exercise.getLevel();
            }

            @Override
            public void bindAnswerView(View answerView, int pos) {
                // Binding an answer slot ends the tutorial: the animation is cancelled and the
                // view tagged "hand" is removed.
                if (handAnimator != null) {
                    handAnimator.cancel();
                    handAnimator = null;
                }
                TextView tv = (TextView) answerView.findViewById(R.id.tvText);
                CardView card = (CardView) answerView.findViewById(R.id.panelCard);
                // An empty slot hides its text and shows a grey card.
                tv.setVisibility(View.INVISIBLE);
                card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.lightGrayControlBgDisabled));
                View hand = wordPlacement.findViewWithTag("hand");
                if (hand != null) {
                    wordPlacement.removeView(hand);
                }
            }

            @Override
            public void bindWordView(View wordView, int index) {
                TextView tv = (TextView) wordView.findViewById(R.id.tvText);
                CardView card = (CardView) wordView.findViewById(R.id.panelCard);
                tv.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.evaluationColor));
            }

            @Override
            public void setWordEnabled(View view, boolean enabled) {
                CardView card = (CardView) view.findViewById(R.id.panelCard);
                TextView tv = (TextView) view.findViewById(R.id.tvText);
                // Enabled words get trueColor and disabled words get falseColor; the text is white
                // in both cases.
                if (enabled) {
                    card.setCardBackgroundColor(trueColor);
                } else {
                    card.setCardBackgroundColor(falseColor);
                }
                tv.setTextColor(0xFFFFFFFF);
            }
        };
    }

    public void showTutorial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Does nothing if no target word was found or the fragment is not attached. The
                // preference flag is set before the hand is shown, so the tutorial appears only
                // once for as long as the preference holds.
                if (targetWordView == null || activity == null) {
                    return;
                }
                if (PreferenceHelper.getBoolean(activity, "unscrambleTutorial", false)) {
                    return;
                }
                PreferenceHelper.setBoolean(activity, "unscrambleTutorial", true);
                final AppCompatImageView hand = new AppCompatImageView(activity);
                int[] wordPos = new int[2];
                targetWordView.getLocationOnScreen(wordPos);
                int[] panelPos = new int[2];
                wordPlacement.getLocationOnScreen(panelPos);
                hand.setImageResource(R.drawable.ic_hand_clicked);
                // Centres the hand on the target word in WordPlacement's coordinates, using the
                // difference in screen position plus half the word's size. For example, a word at
                // screen x 300 with width 80 and the panel at x 100 gives a hand x of 240.
                hand.setX(wordPos[0] - panelPos[0] + targetWordView.getWidth() / 2);
                hand.setY(wordPos[1] - panelPos[1] + targetWordView.getHeight() / 2);
                hand.setTag("hand");
                wordPlacement.addView(hand);
                final CardView card = (CardView) targetWordView.findViewById(R.id.panelCard);
                final int evalColor = ContextCompat.getColor(activity, R.color.evaluationColor);
                // Fades the card from yellow to the evaluation colour every 2 s and restarts
                // forever, until bindAnswerView or onDestroyView cancels it.
                handAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFFFFFF00, evalColor);
                handAnimator.setDuration(2000);
                handAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        card.setCardBackgroundColor((Integer) animation.getAnimatedValue());
                    }
                });
                handAnimator.setRepeatCount(ValueAnimator.INFINITE);
                handAnimator.setRepeatMode(ValueAnimator.RESTART);
                handAnimator.start();
            }
        }, 600);
    }
}
