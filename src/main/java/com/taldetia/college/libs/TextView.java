package com.taldetia.college.libs;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.taldetia.college.BaseActivity;

/**
 * The app's TextView: an AppCompatTextView in the app font once the fonts are loaded.
 */
public class TextView extends AppCompatTextView {

    public TextView(Context context) {
        super(context);
        applyFont();
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        if (!isInEditMode() && BaseActivity.behdadFont != null)
            setTypeface(BaseActivity.behdadFont);
    }
}
