// Stand-in for RevealColorView (at.markushi.ui): not served by Maven Central. A view that fills
// itself with a colour growing as a circle from a point (reveal), or takes it back (hide).
package at.markushi.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RevealColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x, y, radius;

    public RevealColorView(Context context) {
        super(context);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reveal(int x, int y, int color, Animator.AnimatorListener listener) {
        animateCircle(x, y, color, 0, (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y)), listener);
    }

    public void hide(int x, int y, int color, Animator.AnimatorListener listener) {
        animateCircle(x, y, color, (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y)), 0, listener);
    }

    private void animateCircle(int x, int y, int color, float from, float to, Animator.AnimatorListener listener) {
        this.x = x;
        this.y = y;
        paint.setColor(color);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) animator.addListener(listener);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(x, y, radius, paint);
    }
}
