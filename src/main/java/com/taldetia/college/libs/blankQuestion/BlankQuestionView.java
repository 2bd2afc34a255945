/*
 * Lays out a sentence as a wrapping flow of word views, with an editable blank in place of each
 * occurrence of a target word. The text comes from the XML text attribute or setText, and the
 * target comes from setTargetWord. Each setter rebuilds the layout once both values are non-empty.
 * Words without the target become TextViews. Words that contain it are cut into TextView fragments
 * with blanks between them. The blanks are collected in order for the caller to read the answers
 * through getEditTexts.
 */
package com.taldetia.college.libs.blankQuestion;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.taldetia.college.R;

import java.util.ArrayList;
import java.util.List;

public class BlankQuestionView extends RelativeLayout {

    private Context context;

    private String text;
    private String targetWord;
    private int textColor;
    private int textSize;
    private int editTextWidth;
    private int lineSpacing;

    private FlexboxLayout flexboxLayout;
    /**
     * Blanks in the order they appear in the text. This same list is cleared and refilled on each
     * rebuild.
     */
    private List<EditText> editTexts = new ArrayList<>();

    public BlankQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public BlankQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BlankQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes are read by their position in the array passed to obtainStyledAttributes (0 size,
     * 1 colour, 2 text, 3 spacing), and -1 marks size and colour as unset. Text from XML is not
     * laid out until setTargetWord is called, because createLayouts needs both values.
     */
    private void init(Context context, AttributeSet attrs){
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_blank_question, this, true);
        flexboxLayout = (FlexboxLayout) findViewById(R.id.flexLayout);

        lineSpacing = dpToPX(context, 10);

        textSize = -1;
        textColor = -1;
        editTextWidth = -1;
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

    /**
     * Rebuilds from scratch only when both text and targetWord are non-empty; otherwise the
     * previous views stay. The text is split on single spaces, so two spaces in a row give an
     * empty word, which is shown as a lone space. A word containing the target goes to initTarget
     * instead of being shown as its TextView.
     */
    private void createLayouts(){

        if(text != null && !text.isEmpty() && targetWord != null && !targetWord.isEmpty()){

            flexboxLayout.removeAllViews();
            editTexts.clear();
            // The minimum blank width is 5dp per target character: "apple" gives 25dp, which is
            // 50px at density 2.
            int editTextMinWidth = targetWord.toCharArray().length * dpToPX(context, 5);
            int verticalPadding = dpToPX(context, 3);
            // An unset size becomes 14dp in pixels at this point, so addEditText always gets a
            // real size.
            if(textSize == -1)
                textSize = dpToPX(context, 14);

            String[] split = text.split(" ");
            for (String s : split) {

                TextView tvItem = new TextView(context);
                if (textColor != -1)
                    tvItem.setTextColor(textColor);
                tvItem.setText(text);
                if (textSize != -1)
                    tvItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                tvItem.setText(s + " ");     // Set text of the word

                //check target word
                if(s.contains(targetWord)){
                    initTarget(editTextMinWidth, verticalPadding, s);
                }else {
                    flexboxLayout.addView(tvItem);
                }
            }
        }
    }

    /**
     * Splits the word around the target, adding each non-empty fragment as a TextView and a blank
     * between fragments. split and replaceFirst read targetWord as a regular expression. For
     * "cats," with target "cat", split gives ["", "s,"]: the empty fragment is skipped, then a
     * blank, then "s,". For "bigcat", split gives only ["big"] because trailing empty parts are
     * dropped, so the blank comes from the final check.
     */
    private void initTarget(int editTextMinWidth, int verticalPadding, String s){

        String[] sTarget = s.split(targetWord);
        for (int i = 0; i < sTarget.length; i++) {
            String string = sTarget[i];
            if(!string.isEmpty()){

                TextView tvItem = new TextView(context);
                if (textColor != -1)
                    tvItem.setTextColor(textColor);
                tvItem.setText(s);
                if (textSize != -1)
                    tvItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                tvItem.setText(string);     // Set text of the word
                flexboxLayout.addView(tvItem);
            }

            if(i != sTarget.length - 1){
                // drop the consumed occurrence so a trailing target word is still detected below
                s = s.replaceFirst(targetWord, "");
                addEditText(editTextMinWidth, verticalPadding);
            }
        }

        if(s.contains(targetWord))
            addEditText(editTextMinWidth, verticalPadding);
    }

    private void addEditText(int editTextMinWidth, int verticalPadding){

        AppCompatEditText editText = new AppCompatEditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // A set editTextWidth fixes the blank's width. Otherwise the blank starts at the minimum
        // width and grows with its input, up to 50 characters.
        if (editTextWidth != -1) {
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(editTextWidth, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(params);
        } else {
            editText.setMinWidth(editTextMinWidth);
        }
        editText.setMaxLines(1);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine();

        InputFilter[] filters = {
                new InputFilter.LengthFilter(50)};
        editText.setFilters(filters);
        editText.setPadding(verticalPadding, verticalPadding * -1, verticalPadding, 0);
        editTexts.add(editText);
        flexboxLayout.addView(editText);
    }

    /**
     * Each of the two setters rebuilds, so their order does not matter; the layout appears once
     * both values are set.
     */
    public void setTargetWord(String targetWord) {
        this.targetWord = targetWord;
        createLayouts();
    }

    public void setText(String text) {
        this.text = text;
        createLayouts();
    }

    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.
     */
    public int dpToPX(Context context, int dps) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dps * metrics.density + 0.5);
    }

    public List<EditText> getEditTexts() {
        return editTexts;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * The size, colour and blank-width setters do not rebuild; they take effect at the next
     * setText or setTargetWord.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public int getEditTextWidth() {
        return editTextWidth;
    }

    public void setEditTextWidth(int editTextWidth) {
        this.editTextWidth = editTextWidth;
    }
}
