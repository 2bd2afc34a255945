/*
 * Shows one question text above a RadioGroup of option buttons and tracks which option is picked
 * against a correct index given with the options. Every check change, from a tap or from code,
 * goes through one listener that recomputes selectedIndex from the checked button's position and
 * recolours the option texts. The restoring flag lets code-driven changes do this without
 * reporting to AnswerListener. Two flags drive the colouring: showingAnswer marks only the pick,
 * while showingCorrectAnswer also marks the right option.
 */
package com.taldetia.college.libs.multipleChoiseQuestion;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;

import java.util.List;

/**
 * One question with its options as radio buttons. With the answer shown the picked option turns
 * green or red; with the correct answer shown the right option is green too.
 */
public class ReadingQuestion extends LinearLayout {

    public interface AnswerListener {
        void onAnswerSelected(String answer, int index);
    }

    private TextView questionView;
    private RadioGroup optionsGroup;
    private AnswerListener answerListener;
    private int correctIndex = -1;
    private int selectedIndex = -1;
    private boolean showingAnswer;
    private boolean showingCorrectAnswer;
    private boolean restoring;

    public ReadingQuestion(Context context) {
        super(context);
        init(context);
    }

    public ReadingQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        questionView = new TextView(context);
        questionView.setTypeface(BaseActivity.behdadFont);
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        questionView.setTextColor(ContextCompat.getColor(context, R.color.darkGrayText));
        addView(questionView);
        optionsGroup = new RadioGroup(context);
        addView(optionsGroup);
        // When the check is cleared the id is -1, no child is found and indexOfChild yields -1, so
        // selectedIndex falls back to no pick.
        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedIndex = group.indexOfChild(group.findViewById(checkedId));
                refresh();
                // Reports only user picks; restored or cleared checks are recoloured but never
                // reported.
                if (!restoring && selectedIndex != -1 && answerListener != null)
                    answerListener.onAnswerSelected(((TextView) group.getChildAt(selectedIndex)).getText().toString(), selectedIndex);
            }
        });
    }

    public void setText(String text) {
        questionView.setText(text);
    }

    /**
     * correctIndex is a position in options; a value outside 0 to size-1 means no option is ever
     * coloured or counted as right.
     */
    public void setOptions(List<String> options, int correctIndex) {
        this.correctIndex = correctIndex;
        optionsGroup.removeAllViews();
        for (String option : options) {
            AppCompatRadioButton button = new AppCompatRadioButton(getContext());
            // RadioGroup.check and the checked-change callback address buttons by id, so each
            // button needs a distinct one; positions are recovered with indexOfChild.
            button.setId(generateViewId());
            button.setText(option);
            optionsGroup.addView(button);
        }
        refresh();
    }

    /** Restores a stored pick without reporting it. */
    public void setSelectedIndex(int index) {
        // The flag is raised around check so the synchronous callback updates selectedIndex and
        // colours but skips the listener. index must name an existing option, so this must follow
        // setOptions.
        restoring = true;
        optionsGroup.check(optionsGroup.getChildAt(index).getId());
        restoring = false;
    }

    public void setAnswerListener(AnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    public void setShowingAnswer(boolean showingAnswer) {
        this.showingAnswer = showingAnswer;
        refresh();
    }

    public void setShowingCorrectAnswer(boolean showingCorrectAnswer) {
        this.showingCorrectAnswer = showingCorrectAnswer;
        refresh();
    }

    public boolean isCorrect() {
        // The -1 guard keeps no pick from matching a correctIndex that is also -1.
        return selectedIndex != -1 && selectedIndex == correctIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clearing the check runs the checked-change callback, which sets selectedIndex to -1 and
     * recolours with both flags already off. The restoring flag keeps the listener silent.
     */
    public void reset() {
        showingAnswer = false;
        showingCorrectAnswer = false;
        restoring = true;
        optionsGroup.clearCheck();
        restoring = false;
    }

    /**
     * Options default to dark gray. Example with correctIndex 2 and option 0 picked: with
     * showingAnswer only, option 0 turns falseColor and option 2 stays gray. With
     * showingCorrectAnswer, option 2 also turns trueColor. A correct pick under showingAnswer
     * turns trueColor.
     */
    private void refresh() {
        int trueColor = ContextCompat.getColor(getContext(), R.color.trueAnswerPictureMultiple);
        int falseColor = ContextCompat.getColor(getContext(), R.color.falseAnswerPictureMultiple);
        int textColor = ContextCompat.getColor(getContext(), R.color.darkGrayText);
        for (int i = 0; i < optionsGroup.getChildCount(); i++) {
            int color = textColor;
            if (showingCorrectAnswer && i == correctIndex)
                color = trueColor;
            else if ((showingAnswer || showingCorrectAnswer) && i == selectedIndex)
                color = i == correctIndex ? trueColor : falseColor;
            ((TextView) optionsGroup.getChildAt(i)).setTextColor(color);
        }
    }
}
