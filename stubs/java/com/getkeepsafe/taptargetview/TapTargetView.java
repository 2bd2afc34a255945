// Stand-in for TapTargetView (com.getkeepsafe.taptargetview): Maven Central serves only AndroidX
// builds. An overlay on the activity's window that darkens nothing but draws the outer circle
// round the target view with the title beside it; a tap on the target (or, when cancelable,
// anywhere else) dismisses it and tells the listener. Only the members the app calls.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library, this view appears and goes away at once, with no expand, pulse or dismiss
 * animation.
 */
public class TapTargetView extends View {
    private final TapTarget target;
    private final Listener listener;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private float targetX, targetY, targetRadius;
    private boolean dismissed;

    public static class Listener {
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }
    }

    public static TapTargetView showFor(Activity activity, TapTarget target) {
        return showFor(activity, target, null);
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, target, listener != null ? listener : new Listener());
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private TapTargetView(Activity activity, TapTarget target, Listener listener) {
        super(activity);
        this.target = target;
        this.listener = listener;
        outerPaint.setColor(target.outerCircleColor);
        outerPaint.setAlpha((int) (255 * target.outerCircleAlpha));
        if (target.drawShadow) {
            outerPaint.setShadowLayer(dp(8), 0, dp(2), 0x55000000);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        targetPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, target.titleTextSize,
                getResources().getDisplayMetrics()));
        if (target.typeface != null) textPaint.setTypeface(target.typeface);
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void locateTarget() {
        getLocationOnScreen(location);
        int left = -location[0], top = -location[1];
        target.view.getLocationOnScreen(location);
        targetX = left + location[0] + target.view.getWidth() / 2f;
        targetY = top + location[1] + target.view.getHeight() / 2f;
        targetRadius = dp(target.targetRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        locateTarget();
        int textWidth = (int) Math.max(dp(40), Math.min(getWidth() - dp(80), dp(360)));
        StaticLayout title = new StaticLayout(target.title, textPaint, textWidth,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // the title goes below a target in the upper half of the screen, above one in the lower half
        float textTop = targetY < getHeight() / 2f
                ? targetY + targetRadius + dp(16) : targetY - targetRadius - dp(16) - title.getHeight();
        float textLeft = Math.max(dp(16), Math.min(targetX - textWidth / 2f, getWidth() - dp(16) - textWidth));
        float farX = Math.max(Math.abs(textLeft - targetX), Math.abs(textLeft + textWidth - targetX));
        float farY = Math.max(Math.abs(textTop - targetY), Math.abs(textTop + title.getHeight() - targetY));
        canvas.drawCircle(targetX, targetY, (float) Math.hypot(farX, farY) + dp(24), outerPaint);
        // The library draws the target view's own image inside this circle; here it is filled
        // plain white, so it covers the target view unless transparentTarget is set.
        if (!target.transparentTarget) canvas.drawCircle(targetX, targetY, targetRadius, targetPaint);
        canvas.save();
        canvas.translate(textLeft, textTop);
        title.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            locateTarget();
            if (Math.hypot(event.getX() - targetX, event.getY() - targetY) <= targetRadius) {
                listener.onTargetClick(this);
            } else if (target.cancelable) {
                listener.onTargetCancel(this);
            }
        }
        return true;
    }

    public void dismiss(boolean tappedTarget) {
        if (dismissed) return;
        dismissed = true;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        listener.onTargetDismissed(this, tappedTarget);
    }
}
