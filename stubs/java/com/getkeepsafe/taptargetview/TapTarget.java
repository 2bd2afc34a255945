// Stand-in for TapTargetView's TapTarget (com.getkeepsafe.taptargetview): Maven Central serves only
// AndroidX builds, which cannot sit beside the support library. Only the members the app calls.
package com.getkeepsafe.taptargetview;

import android.graphics.Typeface;
import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    int outerCircleColor = 0xFF3F51B5;
    float outerCircleAlpha = 0.96f;
    boolean drawShadow;
    boolean tintTarget = true;
    boolean cancelable = true;
    boolean transparentTarget;
    Typeface typeface;
    int titleTextSize = 20;
    int targetRadius = 44;

    private TapTarget(View view, CharSequence title) {
        this.view = view;
        this.title = title;
    }

    public static TapTarget forView(View view, CharSequence title) {
        return new TapTarget(view, title);
    }

    public TapTarget outerCircleColorInt(int color) {
        outerCircleColor = color;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget drawShadow(boolean draw) {
        drawShadow = draw;
        return this;
    }

    /** Tints icon targets only; a view target is drawn as it is, as in the library. */
    public TapTarget tintTarget(boolean tint) {
        tintTarget = tint;
        return this;
    }

    public TapTarget cancelable(boolean status) {
        cancelable = status;
        return this;
    }

    public TapTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /** In sp. */
    public TapTarget titleTextSize(int sp) {
        titleTextSize = sp;
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    /** In dp. */
    public TapTarget targetRadius(int dp) {
        targetRadius = dp;
        return this;
    }
}
