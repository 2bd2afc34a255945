/*
 * Shows a sentence as a wrapping flow of word TextViews in the same inflated layout as
 * BlankQuestionView, but keeps every word visible. Each space-separated word that contains the
 * target word is collected in targets and sets hasTarget. setText and setTargetWord each rebuild
 * the views once both values are non-empty. The caller then reads getTargets and isHasTarget. The
 * size and colour setters take effect at the next rebuild.
 */
package com.taldetia.college.libs.blankQuestion;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.taldetia.college.R;

import java.util.ArrayList;
import java.util.List;

public class BlankTextView extends RelativeLayout {

    private Context context;

    private String text;
    private String targetWord;
    private int textColor;
    private int textSize;
    private int lineSpacing;

    private FlexboxLayout flexboxLayout;

    /**
     * Both reflect the last rebuild. targets is the same list cleared each time, so a caller
     * holding it sees the new views.
     */
    private boolean hasTarget = false;
    List<View> targets = new ArrayList<>();

    public BlankTextView(Context context) {
        super(context);
        init(context, null);
    }

    public BlankTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BlankTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes are read by their position in the array below, and -1 leaves size and colour at
     * the TextView defaults. Text given in XML appears only after setTargetWord.
     */
    private void init(Context context, AttributeSet attrs){
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_blank_question, this, true);
        flexboxLayout = (FlexboxLayout) findViewById(R.id.flexLayout);

        textColor = -1;
        textSize = -1;

        if(attrs != null){
            if (attrs != null) {
                TypedArray typedArray = context.obtainStyledAttributes(attrs,
                        new int[] {
                                android.R.attr.textSize,
                                android.R.attr.textColor,
                                android.R.attr.text,
                                android.R.attr.lineSpacingExtra
                        }
                );

                textSize = typedArray.getDimensionPixelSize(0, -1);
                textColor = typedArray.getColor(1, -1);
                text = typedArray.getString(2);
                lineSpacing = typedArray.getDimensionPixelSize(3, dpToPX(context, 10));
                typedArray.recycle();
            }
        }
    }

    public void setTargetWord(String targetWord) {
        this.targetWord = targetWord;
        createLayouts();
    }

    public void setText(String text) {
        this.text = text;
        createLayouts();
    }

    /**
     * Rounds dp to the nearest pixel: 10dp at density 2.75 is 27.5, plus 0.5 gives 28.
     */
    public int dpToPX(Context context, int dps) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dps * metrics.density + 0.5);
    }

    public List<View> getTargets() {
        return targets;
    }

    public boolean isHasTarget() {
        return hasTarget;
    }

    /**
     * Matching is by plain substring. With target "cat", the text "The cat concatenates" gives the
     * views "The ", "cat " and "concatenates ", and the last two both go into targets. Every view,
     * target or not, keeps its trailing space and gets the same top and bottom padding from the
     * sml_ui_normal_size dimension.
     */
    private void createLayouts(){
        if(text != null && !text.isEmpty() && targetWord != null && !targetWord.isEmpty()){

            flexboxLayout.removeAllViews();
            targets.clear();
            hasTarget = false;
            int blankWidth = targetWord.toCharArray().length * dpToPX(context, 5);
            int verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.sml_ui_normal_size);

            String[] split = text.split(" ");
            for (String s : split) {

                TextView tvItem = new TextView(context);
                if (textColor != -1)
                    tvItem.setTextColor(textColor);
                // Unlike BlankQuestionView, an unset size is not replaced here, so the TextView
                // keeps its own default size.
                if (textSize != -1)
                    tvItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                tvItem.setText(s + " ");     // Set text of the word

                //check target word
                if (s.contains(targetWord)) {
                    hasTarget = true;
                    targets.add(tvItem);
                }

                tvItem.setPadding(0, verticalPadding, 0, verticalPadding);

                flexboxLayout.addView(tvItem);
            }
        }
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
