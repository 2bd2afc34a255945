/*
 * Shows a question text and, once setTargetWord runs, places a borderless single-line EditText
 * over the first occurrence of the target word so an answer can be typed into the blank.
 * Construction inflates the shared layout and keeps textSize and lineSpacing for sizing the field
 * later. The posted task gets the word's rectangle from CalculatePositionBlank, positions the
 * field from it, and adds a watcher that widens the word in the text when the input outgrows the
 * blank. getEditText returns null until that task has found the word.
 */
package com.taldetia.college.libs.blankQuestion;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetia.college.R;

public class EditTextBlankQuestionTest extends RelativeLayout {

    private Context context;

    private TextView textView;
    private EditText editText;
    private int lineSpacing;
    /**
     * Pixel size from the textSize attribute, -1 when the attribute is absent; the posted task
     * reuses it so the field's text matches the question text.
     */
    private int textSize;

    public EditTextBlankQuestionTest(Context context) {
        super(context);
        init(context, null);
    }

    public EditTextBlankQuestionTest(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextBlankQuestionTest(Context context, AttributeSet attrs, int defStyleAttr) {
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

                textSize = typedArray.getDimensionPixelSize(0, -1);
                int textColor = typedArray.getColor(1, -1);
                String text = typedArray.getString(2);
                // Defaults to 10 dp, e.g. 10 * 2 + 0.5 = 20 px at density 2.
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
        // Posted so the text has been laid out before its Layout and screen position are read; if
        // the word is missing the lookup returns null and nothing is added.
        post(new Runnable() {
            @Override
            public void run() {

                final Rect parentTextViewRect = CalculatePositionBlank.getPositionBlank(context, textView, targetWord);
                if(parentTextViewRect != null) {

                    final int[] viewLocation = {0, 0};
                    getLocationOnScreen(viewLocation);

                    editText = new EditText(context);
                    RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, parentTextViewRect.height());
                    int top = parentTextViewRect.top;
                    // A blank with top 0, as on an unscrolled first line without top padding,
                    // skips the half-spacing lift so its top margin cannot go negative.
                    if (top != 0)
                        top -= lineSpacing / 2;
                    // Left is in screen x and top is relative to the text, so only x is shifted by
                    // this view's screen position.
                    lay.setMargins(parentTextViewRect.left - viewLocation[0], top, 0, 0);
                    editText.setLayoutParams(lay);
                    // One line keeps the field's height equal to the line rectangle; the minimum
                    // width lets WRAP_CONTENT grow with input but not shrink below the word.
                    editText.setSingleLine();
                    editText.setLines(1);
                    editText.setMinWidth(parentTextViewRect.width());
                    // Falls back to 14 dp, e.g. 14 * 1.5 + 0.5 = 21.5, truncated to 21 px at
                    // density 1.5.
                    if (textSize == -1)
                        textSize = dpToPX(context, 14);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    // Dropping the platform's default field padding and background lets the typed
                    // text line up with the surrounding question text.
                    editText.setPadding(0, 0, 0, 0);
                    editText.setBackgroundDrawable(null);
                    addView(editText);

                    editText.addTextChangedListener(new TextWatcher() {

                        // Field width the text was last widened for, starting at the blank's width
                        // and compared with the live width after each edit.
                        int width = parentTextViewRect.width();
                        String myTargetWord = targetWord;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // widen the blank in the text when the input outgrows it
                            if (editText.getWidth() > width) {
                                String currentText = textView.getText().toString();
                                // The first occurrence, which the field covers, is widened as plain
                                // text, e.g. "cat" becomes "cat_", then "cat__" on the
                                // next overflow. myTargetWord follows the widened form so the next
                                // pass matches it.
                                int index = currentText.indexOf(myTargetWord);
                                // When the word is not found the text stays as it is, yet the
                                // tracked word still gains an underscore below.
                                if (index >= 0)
                                    currentText = currentText.substring(0, index) + myTargetWord + "_"
                                            + currentText.substring(index + myTargetWord.length());

                                myTargetWord = myTargetWord + "_";
                                textView.setText(currentText);
                                textView.setMinEms(10);
                                textView.requestLayout();

                                // Records the grown width so another underscore follows only once
                                // the field is wider than it is now.
                                width = editText.getWidth();
                            }
                        }
                    });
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

    public EditText getEditText() {
        return editText;
    }
}
