// Stand-in for Google's flexbox-layout (com.google.android.flexbox): Maven Central serves only the
// AndroidX build (3.0.0). A row flexbox: children are laid out in the layout direction (right to
// left under RTL) and, with FlexWrap.WRAP, wrap into new lines; AlignItems places them across a
// line. XML takes app:flexWrap and app:alignItems (declared in res/values/attrs_stubs.xml).
package com.google.android.flexbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayout extends ViewGroup {
    private int flexWrap = FlexWrap.NOWRAP;
    private int alignItems = AlignItems.STRETCH;
    /** Per line: index of its first child, then the line height. */
    private final List<int[]> lines = new ArrayList<>();

    public FlexboxLayout(Context context) {
        this(context, null);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            flexWrap = attr(context, attrs, "flexWrap", flexWrap);
            alignItems = attr(context, attrs, "alignItems", alignItems);
        }
    }

    private static int attr(Context context, AttributeSet attrs, String name, int defValue) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (id == 0) return defValue;
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        int value = a.getInt(0, defValue);
        a.recycle();
        return value;
    }

    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    public void setAlignItems(int alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        lines.clear();
        int lineWidth = 0, lineHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Under NOWRAP every child stays on the one line at its measured width and may run
            // past the edge, whereas the library shrinks items (flexShrink defaults to 1) to fit.
            if (lines.isEmpty() || (flexWrap != FlexWrap.NOWRAP && lineWidth > 0 && lineWidth + w > maxWidth)) {
                if (!lines.isEmpty()) lines.get(lines.size() - 1)[1] = lineHeight;
                height += lineHeight;
                lines.add(new int[]{i, 0});
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            widest = Math.max(widest, lineWidth);
        }
        if (!lines.isEmpty()) lines.get(lines.size() - 1)[1] = lineHeight;
        height += lineHeight;
        if (alignItems == AlignItems.STRETCH) stretchChildren();
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private void stretchChildren() {
        for (int l = 0; l < lines.size(); l++) {
            int end = l + 1 < lines.size() ? lines.get(l + 1)[0] : getChildCount();
            for (int i = lines.get(l)[0]; i < end; i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int h = lines.get(l)[1] - lp.topMargin - lp.bottomMargin;
                if (child.getVisibility() != GONE && lp.height == LayoutParams.WRAP_CONTENT
                        && child.getMeasuredHeight() != h) {
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int top = getPaddingTop();
        for (int n = 0; n < lines.size(); n++) {
            int lineHeight = lines.get(n)[1];
            int end = n + 1 < lines.size() ? lines.get(n + 1)[0] : getChildCount();
            int x = rtl ? r - l - getPaddingRight() : getPaddingLeft();
            for (int i = lines.get(n)[0]; i < end && i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int free = lineHeight - h - lp.topMargin - lp.bottomMargin;
                // Only CENTER moves a child down; FLEX_END or BASELINE leave it at the line's top
                // here, while the library aligns FLEX_END to the line's bottom.
                int y = top + lp.topMargin + (alignItems == AlignItems.CENTER ? free / 2 : 0);
                if (rtl) {
                    x -= lp.rightMargin + w;
                    child.layout(x, y, x + w, y + h);
                    x -= lp.leftMargin;
                } else {
                    x += lp.leftMargin;
                    child.layout(x, y, x + w, y + h);
                    x += w + lp.rightMargin;
                }
            }
            // Lines stack at their own heights; the library, whose alignContent defaults to
            // STRETCH, shares any spare container height among the lines.
            top += lineHeight;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Carries only size and margins; the library's per-item flexGrow, flexShrink, alignSelf, order
     * and flexBasisPercent are absent, so such XML attributes have no effect.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
