package com.taldetia.college.libs;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.taldetia.college.BaseActivity;

/**
 * The app's TextView: an AppCompatTextView in the app font once the fonts are loaded.
 */
public class TextView extends AppCompatTextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (BaseActivity.behdadFont != null)
            setTypeface(BaseActivity.behdadFont);
    }
}
