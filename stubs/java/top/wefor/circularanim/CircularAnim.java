// Stand-in for CircularAnim (top.wefor.circularanim): not served by Maven Central. fullActivity:
// a circle of the colour grows from the trigger view until it covers the window, then the
// listener runs (it usually starts the next screen) and the cover is taken away a moment later.
// Only the members the app calls.
package top.wefor.circularanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class CircularAnim {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public static FullActivityBuilder fullActivity(Activity activity, View triggerView) {
        return new FullActivityBuilder(activity, triggerView);
    }

    public static class FullActivityBuilder {
        private final Activity activity;
        private final View triggerView;
        private int color = 0xFF3F51B5;

        FullActivityBuilder(Activity activity, View triggerView) {
            this.activity = activity;
            this.triggerView = triggerView;
        }

        public FullActivityBuilder color(int color) {
            this.color = color;
            return this;
        }

        public void go(final OnAnimationEndListener listener) {
            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int[] at = new int[2], from = new int[2];
            decor.getLocationOnScreen(at);
            triggerView.getLocationOnScreen(from);
            final float cx = from[0] - at[0] + triggerView.getWidth() / 2f;
            final float cy = from[1] - at[1] + triggerView.getHeight() / 2f;
            final float[] radius = {0};
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            final View cover = new View(activity) {
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawCircle(cx, cy, radius[0], paint);
                }
            };
            decor.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            float far = (float) Math.hypot(Math.max(cx, decor.getWidth() - cx), Math.max(cy, decor.getHeight() - cy));
            // The circle is grown by a ValueAnimator redrawing the cover on every platform
            // version, unlike the library, which uses the platform circular reveal and, below
            // Lollipop, calls the listener at once without animating.
            ValueAnimator animator = ValueAnimator.ofFloat(Math.min(triggerView.getWidth(), triggerView.getHeight()) / 2f, far);
            animator.setDuration(618);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    radius[0] = (float) animation.getAnimatedValue();
                    cover.invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd();
                    cover.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            decor.removeView(cover);
                        }
                    }, 1000);
                }
            });
            animator.start();
        }
    }
}
