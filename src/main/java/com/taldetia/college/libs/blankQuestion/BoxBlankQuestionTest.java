/*
 * Shows a question text and, on request, lays an empty RelativeLayout over the first occurrence of
 * a target word. init inflates the shared layout and applies the XML text attributes.
 * setTargetWord queues a task that asks CalculatePositionBlank for the word's rectangle and turns
 * it into margins for the new child. getViewBlank and isHasTarget only report a result after that
 * queued task has run.
 */
package com.taldetia.college.libs.blankQuestion;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetia.college.R;

public class BoxBlankQuestionTest extends RelativeLayout {

    private Context context;

    private TextView textView;
    private RelativeLayout viewBlank;
    /**
     * Extra spacing between lines in pixels, taken from lineSpacingExtra or 10 dp by default; it
     * stays 0 when the view is built without attributes, and half of it is taken off the blank's
     * top margin.
     */
    private int lineSpacing;

    /**
     * Becomes true only when the posted lookup in setTargetWord finds the word, so it still reads
     * false right after setTargetWord returns.
     */
    private boolean hasTarget = false;

    public BoxBlankQuestionTest(Context context) {
        super(context);
        init(context, null);
    }

    public BoxBlankQuestionTest(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BoxBlankQuestionTest(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textView = (TextView) layoutInflater.inflate(R.layout.layout_blank_question, this, true).findViewById(R.id.textVeiw);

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

                // -1 marks an attribute missing from the XML, so the size and colour below are
                // applied only when given.
                int textSize = typedArray.getDimensionPixelSize(0, -1);
                int textColor = typedArray.getColor(1, -1);
                String text = typedArray.getString(2);
                // With no lineSpacingExtra at density 2.75, dpToPX gives 10 * 2.75 + 0.5 = 28 px.
                lineSpacing = typedArray.getDimensionPixelSize(3, dpToPX(context, 10));

                if (textColor != -1)
                    textView.setTextColor(textColor);
                textView.setText(text);
                if (textSize != -1)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setLineSpacing(lineSpacing, 1);

                typedArray.recycle();
            }
        }
    }

    public void setTargetWord(final String targetWord) {
        // Deferred with post so the TextView has been laid out, because the lookup reads its
        // Layout and screen location.
        post(new Runnable() {
            @Override
            public void run() {

                Rect parentTextViewRect = CalculatePositionBlank.getPositionBlank(context, textView, targetWord);

                if(parentTextViewRect != null) {

                    hasTarget = true;
                    int[] viewLocation = {0, 0};
                    getLocationOnScreen(viewLocation);

                    viewBlank = new RelativeLayout(context);
                    RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(parentTextViewRect.width(), parentTextViewRect.height());
                    // The rectangle's left is in screen x while its top is relative to the
                    // TextView, so only x is converted; e.g. left 340 with this view at x 40 gives
                    // a 300 px margin.
                    lay.setMargins(parentTextViewRect.left - viewLocation[0], parentTextViewRect.top - lineSpacing / 2, 0, 0);
                    viewBlank.setLayoutParams(lay);
                    addView(viewBlank);
                }
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public int dpToPX(Context context, int dps) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dps * metrics.density + 0.5);
    }

    public RelativeLayout getViewBlank() {
        return viewBlank;
    }

    public boolean isHasTarget() {
        return hasTarget;
    }
}
