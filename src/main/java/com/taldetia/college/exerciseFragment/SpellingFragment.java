/*
 * Presents a spelling exercise as rows of one-character cards. Each sentence from the parsed
 * UnitTest becomes a wrapping FlexboxLayout in which ordinary characters appear as text and each
 * underscore becomes a one-character input blank keyed "sentence-blank". Expected answers live in
 * answerMap and the cards live in panelAnswers under the same keys, while emptyEditText holds the
 * still-open blanks in screen order so focus can jump to the first one. Filling the last blank
 * triggers a silent check through evaluateData(false); the hosting ExerciseViewActivity drives the
 * scored check and the reset through the callback registered in initEvents. Card colours and a
 * pulsing animator stored in each card's tag show focus and right, wrong or empty results.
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
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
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

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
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
import com.squareup.picasso.Picasso;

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

public class SpellingFragment extends Fragment {

    private ImageView ivImage;
    private TextView tvTitle;
    private LinearLayout panelMain;
    private ExerciseViewActivity mContext;
    private NestedScrollView scrollView;
    private RelativeLayout panelData;
    /**
     * Maps a blank's key (sentence index and blank index joined by a dash) to its expected text;
     * initData replaces it with whatever calculateQuestions fills in.
     */
    private Map<String, String> answerMap = new LinkedHashMap<>();
    /**
     * The String keys sort by sentence number, then by blank number, so iteration order follows
     * screen order.
     */
    private SortedMap<String, CardView> panelAnswers = new TreeMap<>(KEY_ORDER);
    /**
     * Orders "row-column" keys numerically, so "2-10" sorts before "10-1" and "1-2" before "1-10",
     * which plain string order would reverse. Every key needs both parts, or the [1] access
     * throws.
     */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            String[] x = a.split("-");
            String[] y = b.split("-");
            int r = Utils.toInt(x[0]) - Utils.toInt(y[0]);
            // The difference of the first parts decides the sign; only on a tie are the second
            // parts compared, and every branch returns exactly -1, 0 or 1.
            return r != 0 ? (r < 0 ? -1 : 1) : Utils.toInt(x[1]) < Utils.toInt(y[1]) ? -1 : (Utils.toInt(x[1]) == Utils.toInt(y[1]) ? 0 : 1);
        }
    };
    /**
     * Last result of evaluateData: 1 means all correct, 0 means some wrong, and -1 means none
     * wrong but some empty.
     */
    private int previousStatus = -1;
    private int emptyColor;
    /**
     * Blanks not yet filled, kept in screen order; element 0 is the one that receives focus next
     * and that the tutorial points at.
     */
    private List<EditText> emptyEditText = new LinkedList<>();
    /**
     * Cleared while the scored evaluation is shown and set again by tryAgain, so text written by
     * code meanwhile cannot trigger the automatic check.
     */
    private boolean canCheckAnswer = true;
    /**
     * Keeps allQuestions from growing again when the view, and so initData, is rebuilt for the
     * same fragment instance.
     */
    private boolean questionsCounted = false;
    private int falseColor;
    private int trueColor;
    private int evaluationColor;
    /**
     * Answers from the UnitTest JSON with each expected blank appended; here only its length is
     * used, as the question count.
     */
    private JSONArray answers;
    /**
     * Static, so the last seen keyboard state is shared by every SpellingFragment; it lets the
     * layout listener react only to the change from closed to open.
     */
    private static boolean isOpenedKeyboard;
    /**
     * Page index under which the evaluation callback is registered with the activity.
     */
    int position;
    View showCaseView = null;
    UnitTest unitTest;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an ExerciseViewActivity; later
        // steps read counters, viewPager and callbacks from it.
        this.mContext = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showTutorial();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup runs only when the arguments parsed into a UnitTest; otherwise the bare layout is
        // returned. init must precede initData, which fills the views init looks up, and
        // initEvents needs ivImage from init.
        View view = inflater.inflate(R.layout.fragment_fill_blanks, container, false);
        initArguments();
        if (unitTest != null) {
            init(view);
            initData(view);
            initEvents(view);
        }

        return view;

    }

    private void initEvents(final View view) {
        // Registers the scored check and the reset that the activity triggers for this page.
        mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {
            @Override
            public int evaluation() {

                // Cleared before evaluateData(true) writes expected answers into wrong and empty
                // blanks; those writes fire each blank's text watcher, and with this flag off
                // gotoNextQuestion returns at once instead of evaluating again.
                canCheckAnswer = false;

                return evaluateData(true);
            }

            @Override
            public void tryAgain() {

                // Rebuilt from scratch so it lists exactly the blanks cleared below, in the
                // TreeMap's screen order.
                emptyEditText = new LinkedList<>();

                int color = ContextCompat.getColor(mContext, R.color.darkGrayText);

                if (answerMap != null) {

                    PriorityQueue<EditText> queue = new PriorityQueue<>(10, new Comparator<EditText>() {
                        @Override
                        public int compare(EditText editText, EditText t1) {
                            return 0;
                        }
                    });


                    // A card is kept only when it shows the correct colour and its key either has
                    // no expected answer or still holds it; every other blank is emptied, reset to
                    // the default text colour and queued as open.
                    for (Map.Entry<String, CardView> entry : panelAnswers.entrySet()) {
                        CardView cardView = entry.getValue();

                        EditText editText = ((EditText) cardView.getChildAt(0));

                        if ((!answerMap.containsKey(entry.getKey()) || answerMap.get(entry.getKey()).equals(editText.getText().toString())) && cardView.getCardBackgroundColor().getDefaultColor() == trueColor) {
                            continue;
                        }

                        editText.setText("");
                        editText.setTextColor(color);
                        emptyEditText.add(editText);

                        // The pulsing animator that getAppCompatEditText stored in the card's tag.
                        ValueAnimator animator = (ValueAnimator) cardView.getTag();

                        // Unfocused blanks return to white with no pulse; the focused blank gets
                        // no focus-change event from the reset, so its highlight and pulse are
                        // restored here.
                        if (!editText.isFocused()) {
                            cardView.setCardBackgroundColor(Color.WHITE);

                            if (animator != null) {
                                animator.cancel();
                            }

                            continue;
                        }

                        cardView.setCardBackgroundColor(evaluationColor);

                        if (animator != null && !animator.isRunning()) {
                            animator.start();
                        }

                    }
                    // Posted so focus moves only after this pass of resets has been handled; the
                    // first blank in screen order receives it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!emptyEditText.isEmpty()) {
                                emptyEditText.get(0).requestFocus();
                            }
                        }
                    });

                    // Re-enabled only after the loop, so the text watchers fired by setText("")
                    // above still see checking switched off.
                    canCheckAnswer = true;
                }

            }
        });

        // Opens the exercise image full screen by passing its URL to PhotoViewActivity.
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtra(ServerKeys.image_url.name(), unitTest.getImage());
                startActivity(intent);
            }
        });

        // Checks on every layout pass, and only while this page is visible, whether the soft
        // keyboard has appeared.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (SpellingFragment.this.getUserVisibleHint()) {

                    boolean isOpened = Utils.isKeyboardVisible(mContext);

                    // Keyboard closed: only record it, so the next opening counts as a change.
                    if (isOpenedKeyboard && !isOpened) {
                        isOpenedKeyboard = false;
                    } else if (!isOpenedKeyboard && isOpened) {

                        // Keyboard just opened: after 100 ms, scroll to the bottom and put focus
                        // back on the first open blank.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);

                                if (emptyEditText != null && !emptyEditText.isEmpty()) {
                                    emptyEditText.get(0).requestFocus();
                                }


                            }
                        }, 100);
                        isOpenedKeyboard = true;
                    }
                }
            }
        });
    }


    /**
     * Colours every blank and returns 1 when all are correct, 0 when any filled blank is wrong,
     * and otherwise -1 when some are empty. A 0 sticks: for blanks that are right, empty, wrong
     * the result goes 1, -1, 0, and for wrong then empty it stays 0. With canCount true, each
     * wrong or empty blank is overwritten with its expected answer and both counts are added to
     * the activity; with canCount false, only a fully correct result adds its true count. Each
     * answerMap key needs a card in panelAnswers.
     */
    private int evaluateData(boolean canCount) {
        int trueAnswers = 0;
        int falseAnswers = 0;
        int ret = 1;

        for (Map.Entry<String, String> entry : answerMap.entrySet()) {

            String[] tmp = entry.getKey().split("-");
            int row = Utils.toInt(tmp[0]);
            int column = Utils.toInt(tmp[1]);

            CardView question = panelAnswers.get(entry.getKey());

            // Stops the focus pulse so the result colour set below is not overwritten by later
            // animation frames.
            ValueAnimator animator = (ValueAnimator) question.getTag();

            if (animator != null) {
                animator.cancel();
            }

            AppCompatEditText editText = (AppCompatEditText) question.getChildAt(0);

            // Exact, case-sensitive string match against the expected text.
            if (editText.getText().toString().equals(entry.getValue())) {
                editText.setTextColor(Color.WHITE);
                question.setCardBackgroundColor(trueColor);
                trueAnswers++;
            } else {
                if (!editText.getText().toString().isEmpty()) {
                    falseAnswers++;
                    editText.setTextColor(Color.WHITE);
                    question.setCardBackgroundColor(falseColor);
                    ret = 0;
                } else {
                    editText.setTextColor(Color.WHITE);
                    question.setCardBackgroundColor(emptyColor);


                    // Only moves 1 to -1; a 0 from an earlier wrong answer is kept.
                    if (ret == 1 || ret == -1) {
                        ret = -1;
                    }


                }

                if (canCount) {
                    editText.setText(entry.getValue());
                }
            }
        }

        if (canCount) {
            mContext.trueAnswers += trueAnswers;
            mContext.falseAnswers += falseAnswers;
        }

        if (ret == 1 && !canCount) {
            mContext.trueAnswers += trueAnswers;
        }

        previousStatus = ret;
        // Stores this exercise's result in the activity under the UnitTest id, replacing any
        // earlier one; the keyboard is then hidden.
        mContext.answerSet.put(unitTest.getId(), ret);

        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mContext.viewPager.getWindowToken(), 0);

        return ret;

    }

    /**
     * Builds the whole exercise view from unitTest and resets the per-view lists and maps first,
     * so it can run again on a rebuilt view.
     */
    private void initData(View v) {

        trueColor = ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple);
        falseColor = ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple);
        emptyColor = ContextCompat.getColor(mContext, R.color.orange);
        evaluationColor = ContextCompat.getColor(mContext, R.color.evaluationColor);

        int mMinPadding = Utils.dpToPX(mContext, 8);

        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.sml_ui_small_size);
        int margins = mContext.getResources().getDimensionPixelSize(R.dimen.sml_ui_thin_size);
        int size = Utils.dpToPX(mContext, 45);
        int textSize = mContext.getResources().getDimensionPixelSize(R.dimen.sml_ui_text_normal);


        tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.fillblanks.name())));

        // Without an image, both the ImageView and its surrounding card are hidden.
        if (!Utils.isEmpty(unitTest.getImage())) {
            Picasso.with(mContext).load(unitTest.getImage()).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
            v.findViewById(R.id.cardView).setVisibility(View.GONE);
        }


        try {

            emptyEditText = new LinkedList<>();
            panelAnswers = new TreeMap<>(KEY_ORDER);
            JSONArray array = new JSONArray();
            answerMap = new HashMap<>();

            // Fills answerMap and array from the exercise text; the rendering loop below reads
            // each entry of array as one sentence.
            unitTest.calculateQuestions(unitTest.getText(), answerMap, array);

            try {
                // Falls back to an empty array if the stored answers are not valid JSON.
                answers = new JSONArray(unitTest.getAnswers());
            } catch (JSONException e) {
                answers = new JSONArray();
            }

            // append the expected answers to the answer list
            int maxSize = 5;
            // Appends one {text: expected} object per blank, so answers.length() below counts the
            // stored answers plus every blank.
            for (Map.Entry<String, String> entry : answerMap.entrySet()) {

                JSONObject object = new JSONObject();
                object.put(ServerKeys.text.name(), entry.getValue());

                answers.put(answers.length(), object);

                if (entry.getValue().length() > maxSize) {
                    maxSize = entry.getValue().length();
                }
            }

            TextView tvText;
            for (int i = 0; i < array.length(); i++) {

                String text = array.optString(i);
                // Collapses two underscores followed by a space into one blank; for example "c__
                // t" becomes "c_t".
                text = text.replaceAll("__ ", "_");

                // One wrapping row per sentence, so a long sentence breaks onto further lines.
                FlexboxLayout question = new FlexboxLayout(mContext);
                question.setFlexWrap(FlexWrap.WRAP);
                question.setAlignItems(AlignItems.FLEX_START);

                // Counts blanks only and restarts at 0 for each sentence, so the second blank of
                // sentence 3 gets key "3-1" whatever characters come before it.
                int lineIndex = 0;

                for (int j = 0; j < text.length(); j++) {


                    // Every character, blank or not, gets its own square card of the same size.
                    CardView cardView = getCardView(padding, margins, size);

                    final char ch = text.charAt(j);


                    if (ch == '_') {

                        final AppCompatEditText txtAnswer = getAppCompatEditText(textSize, i, lineIndex, cardView);

                        emptyEditText.add(txtAnswer);

                        cardView.addView(txtAnswer);

                        // The sentence-blank key matches the EditText's tag and the key its text
                        // watcher looks up.
                        panelAnswers.put(i + "-" + lineIndex, cardView);

                        lineIndex++;

                    } else {

                        tvText = getTextView(textSize);
                        tvText.setText(String.valueOf(ch));

                        // Whitespace cards are INVISIBLE rather than GONE, so they still take up a
                        // cell and keep words apart.
                        if (tvText.getText().toString().trim().isEmpty()) {
                            cardView.setVisibility(View.INVISIBLE);
                        }
                        cardView.addView(tvText);

                    }


                    question.addView(cardView);

                }

                panelMain.addView(question);

            }

            // Counted once per fragment instance, even when the view is rebuilt.
            if (!questionsCounted)
                mContext.allQuestions += answers.length();
            questionsCounted = true;

            // Starts input at the first blank on screen.
            if (emptyEditText != null && !emptyEditText.isEmpty()) {
                emptyEditText.get(0).requestFocus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a borderless blank that accepts one character; select-all on focus and on click lets
     * a new keystroke replace the current letter. Its focus pulse animator lives in the card's
     * tag, where tryAgain and evaluateData reach it.
     */
    @NonNull
    private AppCompatEditText getAppCompatEditText(int textSize, final int index, int lineIndex, final CardView cardView) {

        final AppCompatEditText txtAnswer;
        txtAnswer = new AppCompatEditText(mContext);
        txtAnswer.setBackground(null);
        txtAnswer.setGravity(Gravity.CENTER);
        txtAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1);
        txtAnswer.setFilters(filterArray);
        txtAnswer.setSingleLine();
        txtAnswer.setSelectAllOnFocus(true);
        // The tag repeats this blank's panelAnswers key.
        txtAnswer.setTag(index + "-" + lineIndex);
        txtAnswer.setPadding(0, 0, 0, 0);
        txtAnswer.setCursorVisible(false);
        txtAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtAnswer.selectAll();
            }
        });


        // Fades the card from white to the evaluation colour over 1.5 s and back again, repeating
        // until cancelled.
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, evaluationColor);
        colorAnimation.setDuration(1500);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                cardView.setCardBackgroundColor((Integer) animator.getAnimatedValue());

            }

        });

        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);

        cardView.setTag(colorAnimation);

        txtAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // Cards already coloured as correct keep their colour; the others pulse while
                // focused and turn white when focus leaves.
                if (cardView.getCardBackgroundColor().getDefaultColor() != trueColor) {
                    if (b) {
                        txtAnswer.selectAll();
                        cardView.setCardBackgroundColor(evaluationColor);
                        colorAnimation.start();
                    } else {
                        cardView.setCardBackgroundColor(Color.WHITE);
                        colorAnimation.cancel();
                    }
                }

            }
        });
        editTextTextChangeListener(txtAnswer, index, lineIndex);
        return txtAnswer;
    }

    @NonNull
    private TextView getTextView(int textSize) {

        TextView tvText;

        tvText = new TextView(mContext);

        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvText.setGravity(Gravity.CENTER);
        return tvText;
    }

    /**
     * Square size-by-size cell with the same margin on every side; FlexboxLayout params because
     * every card goes into a FlexboxLayout row.
     */
    private CardView getCardView(int padding, int margins, int size) {
        CardView cardView = new CardView(mContext);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                size,
                size);
        params.setMargins(margins, margins, margins, margins);


        cardView.setLayoutParams(params);
        return cardView;
    }

    /**
     * Moves on as soon as a blank holds as many characters as its expected answer; with the
     * one-character filter, that happens on the first letter when the expected answer is one
     * character long.
     */
    private void editTextTextChangeListener(final EditText edittext, final int index, final int lineIndex) {
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Length, not content, decides: a wrong letter also advances, and it is judged
                // only at the final check.
                if (answerMap != null && answerMap.containsKey(index + "-" + lineIndex) && editable.toString().length() == answerMap.get(index + "-" + lineIndex).length()) {


                    // Only a blank that now holds text leaves the open list.
                    if (!emptyEditText.isEmpty() && !edittext.getText().toString().isEmpty()) {
                        emptyEditText.remove(edittext);
                    }

                    gotoNextQuestion();
                }

            }


            // Focuses the next open blank; when none is left, runs the silent check and reports
            // its result to the activity with false as the second argument.
            private void gotoNextQuestion() {

                // Off between the scored evaluation and tryAgain.
                if (!canCheckAnswer) {
                    return;
                }

                if (!emptyEditText.isEmpty()) {
                    emptyEditText.get(0).requestFocus();
                } else {
                    int ret = evaluateData(false);

                    mContext.evaluationAnswers(ret, false);


                }

            }
        });
    }

    /**
     * Looks up the views that initData and initEvents use and applies the app font to the title.
     */
    private void init(final View view) {
        panelMain = (LinearLayout) view.findViewById(R.id.panelMain);
        panelData = (RelativeLayout) view.findViewById(R.id.panelData);
        ivImage = (ImageView) view.findViewById(R.id.ivImage);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);

    }

    /**
     * Reads the page position and the UnitTest JSON; if the JSON does not parse, unitTest keeps
     * its earlier value, null on first creation, and onCreateView skips setup.
     */
    private void initArguments() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(Keys.PagePosition.name())) {
            position = bundle.getInt(Keys.PagePosition.name());
        }

        if (bundle != null && bundle.containsKey(ServerKeys.questiontext_set.name())) {
            String json = bundle.getString(ServerKeys.questiontext_set.name());
            try {
                JSONObject object = new JSONObject(json);
                unitTest = new UnitTest().getByJson(object);

            } catch (JSONException e) {

            }
        }
    }


    /**
     * While the "spellingTutorial" preference is unset, places a hand icon over the first open
     * blank 500 ms after the call, provided a blank exists.
     */
    public void showTutorial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The first clause is true when mContext is null or canShowTutorial is set; the
                // preference is saved before the icon is shown, so the hint appears at most once.
                if (!(mContext != null && !mContext.canShowTutorial) && !SharedPreferencesHelper.getBoolean(mContext, "spellingTutorial", false) && !emptyEditText.isEmpty()) {

                    EditText v = emptyEditText.get(0);

                    SharedPreferencesHelper.putBoolean(mContext, "spellingTutorial", true);

                    AppCompatImageView pulseView = new AppCompatImageView(mContext);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);

                    int[] location2 = new int[2];
                    panelData.getLocationOnScreen(location2);

                    pulseView.setImageResource(R.drawable.ic_hand_clicked);
                    // Puts the icon's top-left corner at the blank's centre in panelData's
                    // coordinates: a 90x90 px blank at screen (300, 800) inside a panel at (0,
                    // 200) gives (345, 645).
                    pulseView.setX(location[0] - location2[0] + v.getWidth() / 2);
                    pulseView.setY(location[1] - location2[1] + v.getHeight() / 2);
                    pulseView.setTag("hand");
                    panelData.addView(pulseView);

                    // Replaces the select-all click listener set in getAppCompatEditText, since a
                    // view keeps one OnClickListener; a click removes the child at index 1, which
                    // is the hand when panelData had a single child before it was added.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (panelData != null && panelData.getChildCount() > 1) {
                                panelData.removeViewAt(1);
                            }
                        }
                    });
                }

            }
        }, 500);

    }

}
