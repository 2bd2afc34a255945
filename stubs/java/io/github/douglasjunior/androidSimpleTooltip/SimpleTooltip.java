// Stand-in for android-simple-tooltip (io.github.douglasjunior.androidSimpleTooltip): not served by
// Maven Central. A popup bubble (text on the background colour, with an arrow towards the anchor)
// shown on the gravity side of the anchor view. It draws no overlay, so it is always transparent,
// and it does not bounce. Only the members the app calls.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder builder;
    private final PopupWindow popup;

    private SimpleTooltip(final Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        final float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(builder.backgroundColor);
        int pad = (int) (8 * density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        View arrow = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(builder.arrowColor);
                Path path = new Path();
                float w = getWidth(), h = getHeight();
                boolean down = builder.gravity == Gravity.TOP;
                path.moveTo(0, down ? 0 : h);
                path.lineTo(w, down ? 0 : h);
                path.lineTo(w / 2, down ? h : 0);
                path.close();
                canvas.drawPath(path, paint);
            }
        };
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) (16 * density), (int) (8 * density));
        if (builder.gravity == Gravity.TOP) {
            content.addView(text);
            content.addView(arrow, arrowParams);
        } else {
            content.addView(arrow, arrowParams);
            content.addView(text);
        }
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setFocusable(false);
        if (builder.dismissOnInsideTouch) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public void show() {
        View anchor = builder.anchorView;
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = builder.gravity == Gravity.TOP ? -anchor.getHeight() - content.getMeasuredHeight() : 0;
        popup.showAsDropDown(anchor, x, y);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int backgroundColor = 0xFF1064BC, arrowColor = 0xFF1064BC, textColor = 0xFFFFFFFF;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnInsideTouch = true, dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder arrowColor(int color) {
            arrowColor = color;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        /** Gravity.TOP puts the tooltip above the anchor, anything else below it. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** The library bounces an animated tooltip; this one stays still. */
        public Builder animated(boolean animated) {
            return this;
        }

        /** No overlay is drawn, so it is always transparent. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            dismissOnOutsideTouch = dismiss;
            return this;
        }

        /**
         * build() makes the tooltip even when no anchor view was given, unlike the library, which
         * throws IllegalArgumentException then; here a missing anchor fails only when show() reads
         * its size.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
