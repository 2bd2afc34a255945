package com.taldetia.college.libs;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.taldetia.college.BaseActivity;

/**
 * The app's EditText: an AppCompatEditText in the app font once the fonts are loaded.
 */
public class EditText extends AppCompatEditText {

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (BaseActivity.behdadFont != null)
            setTypeface(BaseActivity.behdadFont);
    }
}
