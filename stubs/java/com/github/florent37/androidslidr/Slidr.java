// Stand-in for androidslidr (com.github.florent37.androidslidr): not served by Maven Central. A
// read-out bar from 0 to max: the part up to the current value is filled, coloured by the steps
// (a step's colorBefore below its value, colorAfter from it on), with each step marked (its name
// is not drawn) and the formatted current value written over the bar's end. Only the members the app calls.
package com.github.florent37.androidslidr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's slider, this view handles no touches, so the user cannot drag it; only
 * setCurrentValue changes the shown value.
 */
public class Slidr extends View {
    private final List<Step> steps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float max = 1000, currentValue;
    private TextFormatter textFormatter = new TextFormatter() {
        @Override
        public String format(float value) {
            return String.valueOf((int) value);
        }
    };

    public interface TextFormatter {
        String format(float value);
    }

    public static class Step {
        private final float value;
        private final int colorBefore, colorAfter;

        public Step(String name, float value, int colorBefore, int colorAfter) {
            this.value = value;
            this.colorBefore = colorBefore;
            this.colorAfter = colorAfter;
        }
    }

    public Slidr(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(float value) {
        currentValue = Math.max(0, Math.min(max, value));
        invalidate();
    }

    public void addStep(Step step) {
        steps.add(step);
        invalidate();
    }

    public void setTextFormatter(TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (40 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + 4 * density, right = getWidth() - getPaddingRight() - 4 * density;
        float barY = getHeight() - 10 * density, width = right - left;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * density);
        paint.setColor(0xFFE0E0E0);
        canvas.drawLine(left, barY, right, barY, paint);
        int color = 0xFF007E90;
        for (Step step : steps) {
            color = currentValue < step.value ? step.colorBefore : step.colorAfter;
            if (currentValue < step.value) break;
        }
        paint.setColor(color);
        float end = left + width * (max > 0 ? currentValue / max : 0);
        canvas.drawLine(left, barY, end, barY, paint);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Step step : steps) {
            float x = left + width * step.value / max;
            paint.setColor(step.colorAfter);
            canvas.drawCircle(x, barY, 4 * density, paint);
        }
        paint.setColor(color);
        canvas.drawText(textFormatter.format(currentValue), end, barY - 10 * density, paint);
    }
}
