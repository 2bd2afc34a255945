package com.taldetia.college.libs;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.taldetia.college.BaseActivity;

/**
 * The app's Button: an AppCompatButton in the app font once the fonts are loaded.
 */
public class Button extends AppCompatButton {

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (BaseActivity.behdadFont != null)
            setTypeface(BaseActivity.behdadFont);
    }
}
