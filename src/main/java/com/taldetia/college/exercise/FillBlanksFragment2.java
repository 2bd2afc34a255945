/*
 * Builds one fill-in-the-blanks question page: each row of the question becomes a wrapping row of
 * small cards, one character per card, and every underscore becomes a one-character input.
 * pendingBlanks holds the inputs not yet filled, in layout order, and its head is the focus
 * target; filling a blank removes it and moves focus on, and once none remain the answers are
 * checked and reported through handleAnswer. The page also registers evaluate and retry callbacks
 * with ExerciseViewActivity. checkAnswers writes the outcome into the activity's counters and
 * answerStates, which ExerciseResultFragment later submits, and a one-time pointing-hand hint
 * appears over the first blank when the page becomes visible.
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
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.flexbox.FlexboxLayout;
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

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillBlanksFragment2 extends Fragment {

    private ExerciseViewActivity activity;
    private TextView titleView;
    private View lockPanel;
    private RelativeLayout dataPanel;
    private LinearLayout mainPanel;
    private ImageView imageView;
    private NestedScrollView scrollView;
    private Exercise question;
    private JSONArray answersJson;
    /**
     * Expected text per blank, keyed "row-blankIndex"; setupBlanks replaces this with a HashMap,
     * so its iteration order is not insertion order.
     */
    private Map<String, String> expectedAnswers = new LinkedHashMap<>();
    /**
     * The card holding each input, under the same keys as expectedAnswers; as a TreeMap it sorts
     * the keys as strings, so "0-10" comes before "0-2".
     */
    private SortedMap<String, CardView> blankCards = new TreeMap<>();
    private int correctColor;
    private int wrongColor;
    private int partialColor;
    private int highlightColor;
    private int pagePosition;
    /**
     * Outcome of the last checkAnswers call, -1 until one runs.
     */
    private int lastResult = -1;
    /**
     * Inputs still waiting for an answer; the first entry is the one that focus goes to.
     */
    private List<EditText> pendingBlanks = new LinkedList<>();
    /**
     * While true, filling the last pending blank checks the answers by itself; evaluate clears it
     * and retry sets it again.
     */
    private boolean autoAdvance = true;
    /**
     * Keeps totalScore from being incremented twice when the view of the same fragment instance is
     * built again.
     */
    private boolean scoreCounted;
    /**
     * Static, so the last keyboard state seen is shared by every instance of this page.
     */
    private static boolean keyboardVisible;
    private View hintView = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fill_blanks, container, false);
        readArguments();
        // With no question parsed, the bare layout is returned without blanks or listeners.
        if (question == null) {
            return view;
        }
        findViews(view);
        setupBlanks(view);
        bindListeners(view);
        return view;
    }

    private void bindListeners(final View view) {

        // The empty listener makes the lock panel swallow taps, so once it is shown after
        // checking, the blanks beneath it cannot be edited.
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        activity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {
            @Override
            public int evaluate() {
                // An explicit evaluation turns auto-advance off and checks with alertError set,
                // which reveals the expected answers and adds both counts.
                autoAdvance = false;
                return checkAnswers(true);
            }

            @Override
            public void retry() {
                lockPanel.setVisibility(View.INVISIBLE);
                pendingBlanks = new LinkedList<>();
                int defaultColor = ContextCompat.getColor(activity, R.color.darkGrayText);
                if (expectedAnswers == null)
                    return;
                PriorityQueue<EditText> queue = new PriorityQueue<>(10,
                        new Comparator() {
                            public int compare(Object ob1, Object ob2) {
                                return compareBlanks((EditText) ob1, (EditText) ob2);
                            }

                            public int compareBlanks(EditText blank1, EditText blank2) {
                                return 0;
                            }
                        });

                for (Map.Entry<String, CardView> entry : blankCards.entrySet()) {
                    CardView blankCard = entry.getValue();
                    EditText blank = (EditText) blankCard.getChildAt(0);
                    ValueAnimator animator;
                    // A blank is reset when its text differs from the expected text or its card is
                    // not in the correct color. The color test matters after evaluate:
                    // checkAnswers has already written the expected text into wrong and empty
                    // blanks, so their text matches, but their cards still carry the wrong or
                    // partial color.
                    if ((expectedAnswers.containsKey(entry.getKey()) && !expectedAnswers.get(entry.getKey()).equals(blank.getText().toString())) ||
                            blankCard.getCardBackgroundColor().getDefaultColor() != correctColor) {
                        blank.setText("");
                        blank.setTextColor(defaultColor);
                        pendingBlanks.add(blank);
                        animator = (ValueAnimator) blankCard.getTag();
                        // Blanks without focus go back to white and stop pulsing. The focused
                        // blank gets no focus-change event, so its highlight and pulse are
                        // restarted here.
                        if (!blank.isFocused()) {
                            blankCard.setCardBackgroundColor(Color.WHITE);
                            if (animator != null) {
                                animator.cancel();
                            }
                            continue;
                        }

                        blankCard.setCardBackgroundColor(highlightColor);
                        if (animator != null && !animator.isRunning()) {
                            animator.start();
                        }

                    }
                }

                autoAdvance = true;

                // Focus is requested on a later pass of the main loop, after the loop above has
                // finished changing colors and text.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!pendingBlanks.isEmpty()) {
                            pendingBlanks.get(0).requestFocus();
                        }
                    }
                });

            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PhotoViewActivity.class);
                intent.putExtra(ResponseField.image_url.name(), question.getImage());
                startActivity(intent);
            }
        });

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                    // Layout changes on a page that is not visible are ignored.
                    if (!getUserVisibleHint()) {
                        return;
                    }

                    boolean keyboardShown = CommonUtils.isKeyboardVisible(activity);
                    // Acts only when the shared keyboard flag changes. Hiding the keyboard just
                    // clears the flag; showing it scrolls to the bottom after 100 ms and puts
                    // focus back on the first pending blank.
                    if (keyboardVisible && !keyboardShown) {
                        keyboardVisible = false;

                    } else if (!keyboardVisible && keyboardShown) {
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                if (pendingBlanks == null || pendingBlanks.isEmpty()) {
                                    return;
                                }
                                pendingBlanks.get(0).requestFocus();

                            }
                        }, 100);
                        keyboardVisible = true;

                    }
                }
        });
    }

    // Returns 1 when every blank is correct, 0 when one is wrong, -1 when some are left empty.
    private int checkAnswers(boolean alertError) {
        int trueCount = 0;
        int falseCount = 0;

        int questionState = 1;
        ValueAnimator animator;
        // Worked case with blanks "0-0" = c and "0-1" = a: typing c and leaving the other empty
        // gives trueCount 1 and state -1, while typing c and x gives falseCount 1 and state 0.
        // Once a wrong answer sets 0, a later empty blank cannot turn it back into -1.
        for (Map.Entry<String, String> answerEntry : expectedAnswers.entrySet()) {
            String key = answerEntry.getKey();
            String[] keyParts = key.split("-");
            int row = CommonUtils.parseIntOrDefault(keyParts[0]);
            int pos = CommonUtils.parseIntOrDefault(keyParts[1]);
            // Every expected key must have a card under the same key, because the result is used
            // without a null check.
            CardView blankCard = blankCards.get(answerEntry.getKey());
            // The pulse is stopped first so that it does not overwrite the result color.
            animator = (ValueAnimator) blankCard.getTag();
            if (animator != null)
                animator.cancel();
            AppCompatEditText answer = (AppCompatEditText) blankCard.getChildAt(0);
            // The comparison is exact, so case and spacing must match the expected text.
            if (answer.getText().toString().equals(answerEntry.getValue())) {
                answer.setTextColor(Color.WHITE);
                blankCard.setCardBackgroundColor(correctColor);
                trueCount++;
                continue;
            } else if (!answer.getText().toString().isEmpty()) {
                falseCount++;
                answer.setTextColor(Color.WHITE);
                blankCard.setCardBackgroundColor(wrongColor);
                questionState = 0;
            } else {
                answer.setTextColor(Color.WHITE);
                blankCard.setCardBackgroundColor(partialColor);
                if (questionState == 1 || questionState == -1) {
                    questionState = -1;
                }
            }

            // Correct blanks have already left through continue; with alertError the others are
            // overwritten with the expected answer.
            if (alertError)
                answer.setText(answerEntry.getValue());
        }
        // With alertError both counts are added. On the automatic path only a fully correct
        // question adds to answeredCount, and nothing is added to wrongCount.
        if(alertError) {
            activity.answeredCount += trueCount;
            activity.wrongCount += falseCount;
        }
        if (questionState == 1 && !alertError)
            activity.answeredCount += trueCount;
        lastResult = questionState;
        // The result is stored per question id, where the result page reads it for its grade
        // submission.
        activity.answerStates.put(question.getId(), lastResult);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and the lock panel shown, so no further input is possible until
        // retry hides the panel.
        imm.hideSoftInputFromWindow(activity.viewPager.getWindowToken(), 0);
        lockPanel.setVisibility(View.VISIBLE);
        return questionState;
    }

    /**
     * Builds the rows of cards from the question text and adds this question's share to
     * activity.totalScore. The rows are read from blankRows and the expected answers from
     * expectedAnswers once question.fillBlanks has been given both.
     */
    private void setupBlanks(View view) {
        correctColor = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
        wrongColor = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);
        partialColor = ContextCompat.getColor(activity, R.color.orange);
        highlightColor = ContextCompat.getColor(activity, R.color.evaluationColor);
        CommonUtils.dpToPx(activity, 8);
        int smlCardSize = activity.getResources().getDimensionPixelSize(R.dimen.sml_ui_small_size);
        int smlMarginSize = activity.getResources().getDimensionPixelSize(R.dimen.sml_ui_thin_size);
        int larCardSize = CommonUtils.dpToPx(activity, 45);
        int normalTextSize = activity.getResources().getDimensionPixelSize(R.dimen.sml_ui_text_normal);
        titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.fillblanks.name()).intValue()));
        if (!CommonUtils.isNullOrEmpty(question.getImage()))
            Picasso.with(activity).load(question.getImage()).into(imageView);
        else {
            imageView.setVisibility(View.GONE);
            view.findViewById(R.id.cardView).setVisibility(View.GONE);
        }
        try {
            pendingBlanks = new LinkedList<>();
            blankCards = new TreeMap<>();
            JSONArray blankRows = new JSONArray();
            expectedAnswers = new HashMap<>();
            question.fillBlanks(question.getText(), expectedAnswers, blankRows);
            try {
                // Malformed or missing stored answers start from an empty array.
                answersJson = new JSONArray(question.getAnswers());
            } catch (JSONException e) {
                answersJson = new JSONArray();
            }
            int gapNormalized = 5;
            String currentLetter;

            // One entry per blank is appended to the parsed answers, and the array's final length
            // is what totalScore grows by: three stored answers plus four blanks adds 7.
            for (Map.Entry<String, String> expectedAnswerEntry : expectedAnswers.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ResponseField.text.name(), expectedAnswerEntry.getValue());
                answersJson.put(answersJson.length(), jsonObject);
                if (expectedAnswerEntry.getValue().length() > gapNormalized)
                    gapNormalized = expectedAnswerEntry.getValue().length();
            }

            for (int y = 0; y < blankRows.length(); y++) {
                // Each "__ " is collapsed to a single underscore, so "ab__ c" becomes "ab_c";
                // every remaining character then gets its own card.
                String row = blankRows.optString(y).replaceAll("__ ", "_");
                FlexboxLayout layout = new FlexboxLayout(activity);
                // wrap rows, align items to the start
                layout.setFlexWrap(1);
                layout.setAlignItems(0);

                int columnIndex = 0;
                for (int x = 0; x < row.length(); x++) {

                    final CardView blankCard = createBlankCard(smlCardSize, smlMarginSize, larCardSize);
                    currentLetter = row.charAt(x) + "";
                    if ((currentLetter).equals("_")) {
                        final AppCompatEditText blankObject = createBlankInput(normalTextSize, y, columnIndex, blankCard);
                        pendingBlanks.add(blankObject);
                        blankCard.addView(blankObject);
                        // The second part of the key counts only the blanks in the row, not all
                        // characters: row 0 reading "c_t_" creates keys "0-0" and "0-1".
                        // expectedAnswers must use this same form for checking to find each card.
                        blankCards.put(y + "-" + columnIndex++, blankCard);
                    } else {
                        TextView blankText = createBlankLabel(normalTextSize);
                        blankText.setText(currentLetter);
                        // A whitespace character keeps its card as an invisible gap between words.
                        if(blankText.getText().toString().trim().isEmpty()){
                            blankCard.setVisibility(View.INVISIBLE);
                        }
                        blankCard.addView(blankText);

                    }
                    layout.addView(blankCard);
                }
                mainPanel.addView(layout);
            }
            if (!scoreCounted) activity.totalScore += answersJson.length();
            scoreCounted = true;
            if (pendingBlanks != null && !pendingBlanks.isEmpty()) {
                pendingBlanks.get(0).requestFocus();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a single-character input whose tag is its "row-column" key. While the input has
     * focus, its card pulses from white to the highlight color and back every 1.5 seconds. The
     * animator is stored as the card's tag so that retry and checkAnswers can stop or restart it.
     */
    private AppCompatEditText createBlankInput(int normalTextSize, int row, final int columnIndex, final CardView blankCard) {
        final AppCompatEditText answer = new AppCompatEditText(activity);
        answer.setBackground(null);
        answer.setGravity(Gravity.CENTER);
        answer.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        answer.setSingleLine();
        answer.setSelectAllOnFocus(true);
        answer.setTag(row + "-" + columnIndex);
        answer.setPadding(0,0,0,0);
        answer.setCursorVisible(false);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer.selectAll();
            }
        });
        int startColor = Color.WHITE;
        int endColor = highlightColor;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newColor = (int) animation.getAnimatedValue();
                blankCard.setCardBackgroundColor(newColor);
            }
        });

        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        blankCard.setTag(animator);
        answer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Cards already marked correct keep their color and never pulse.
                if (blankCard.getCardBackgroundColor().getDefaultColor() == correctColor)
                    return;
                if (hasFocus) {
                    answer.selectAll();
                    blankCard.setCardBackgroundColor(highlightColor);
                    animator.start();
                } else {
                    blankCard.setCardBackgroundColor(Color.WHITE);
                    animator.cancel();
                }
            }
        });
        addBlankWatcher(answer, row, columnIndex);
        return answer;
    }

    private TextView createBlankLabel(int normalTextSize) {
        TextView blankText = new TextView(activity);
        blankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        blankText.setGravity(Gravity.CENTER);
        return blankText;
    }

    private CardView createBlankCard(int smlCardSize, int smlMarginSize, int larCardSize) {
        final CardView blankCard = new CardView(activity);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(larCardSize, larCardSize);

        params.setMargins(smlMarginSize, smlMarginSize, smlMarginSize, smlMarginSize);
        blankCard.setLayoutParams(params);
        return blankCard;
    }

    /**
     * Moves on once a blank's text reaches the length of its expected answer, for keys that have
     * one; for a one-letter answer that is the first character typed.
     */
    private void addBlankWatcher(final EditText answer, final int row, final int columnIndex) {
        answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                if (expectedAnswers != null && expectedAnswers.containsKey(row + "-" + columnIndex) && s.toString().length() == expectedAnswers.get(row + "-" + columnIndex).length()) {
                    // An empty blank is never dropped from the queue, even when its expected text
                    // is empty too.
                    if (!pendingBlanks.isEmpty() && !answer.getText().toString().isEmpty()) {
                        pendingBlanks.remove(answer);
                    }
                    moveToNextBlank();
                }
            }

            private void moveToNextBlank() {
                // While auto-advance is off, typing neither moves focus nor checks the answers.
                if(!autoAdvance)
                    return;
                // When no blanks remain, the answers are checked without revealing them and the
                // result goes to the activity.
                if (!pendingBlanks.isEmpty()) {
                    pendingBlanks.get(0).requestFocus();
                } else {
                    int result = checkAnswers(false);
                    activity.handleAnswer(result, false);
                }
            }
        });
    }

    private void findViews(View view) {
        mainPanel = (LinearLayout) view.findViewById(R.id.panelMain);
        dataPanel = (RelativeLayout) view.findViewById(R.id.panelData);
        imageView = (ImageView) view.findViewById(R.id.ivImage);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        titleView.setTypeface(BaseActivity.behdadFont);
        lockPanel = view.findViewById(R.id.panelLock);
    }

    /**
     * The page position stays 0 when absent, and the question is parsed from a JSON string
     * argument.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ParamKey.PagePosition.name()))
            pagePosition = arguments.getInt(ParamKey.PagePosition.name());
        if (arguments != null && arguments.containsKey(ResponseField.questiontext_set.name())) {
            String questionText = arguments.getString(ResponseField.questiontext_set.name());
            try {
                JSONObject jsonObject = new JSONObject(questionText);
                question = new Exercise().parseJson(jsonObject);
            } catch (JSONException e) {
                // question stays null on malformed data
            }
        }
    }

    /**
     * Shows the pointing-hand hint over the first pending blank 500 ms later. It is skipped while
     * the activity reports its tutorial as not idle, after the hint has been shown once, or when
     * no blanks are pending. The flag is saved before the hint is drawn, so the hint appears at
     * most once.
     */
    public void showTutorial(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(activity != null && !activity.tutorialIdle)
                    return;

                if(PreferenceHelper.getBoolean(activity, "spellingTutorial", false))
                    return;

                if(pendingBlanks.isEmpty())
                    return;
                EditText blank = pendingBlanks.get(0);
                PreferenceHelper.setBoolean(activity, "spellingTutorial", true);
                AppCompatImageView handView = new AppCompatImageView(activity);
                int[] handLocation = new int[2];
                blank.getLocationOnScreen(handLocation);
                int[] dataPanelLocation = new int[2];
                dataPanel.getLocationOnScreen(dataPanelLocation);
                handView.setImageResource(R.drawable.ic_hand_clicked);
                // The blank's screen coordinates minus those of dataPanel give its position inside
                // the panel. A 45 by 45 blank at (300, 900) in a panel at (0, 600) puts the hand
                // at x = 300 + 22 = 322 and y = 300 + 22 = 322.
                handView.setX(handLocation[0] - dataPanelLocation[0] + (blank.getWidth() / 2));
                handView.setY(handLocation[1] - dataPanelLocation[1] + (blank.getHeight() / 2));
                handView.setTag("hand");
                dataPanel.addView(handView);
                // Tapping the blank removes the child at index 1 of dataPanel, the slot the hand
                // is expected to occupy; this listener replaces the selectAll listener set in
                // createBlankInput.
                blank.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(dataPanel != null && dataPanel.getChildCount() > 1) {
                            dataPanel.removeViewAt(1);
                        }
                    }
                });
            }
        }, 500);

    }
}
