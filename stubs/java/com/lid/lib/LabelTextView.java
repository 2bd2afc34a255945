// Stand-in for LabelView's LabelTextView (com.lid.lib): not served by Maven Central. A TextView
// shown as a corner label: its text is written on a diagonal band across its top-left corner.
package com.lid.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class LabelTextView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path band = new Path();

    public LabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        paint.setTypeface(getTypeface());
        paint.setTextSize(getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float height = getTextSize() * 1.6f;
        float half = (float) (height / Math.sqrt(2));
        // the band's centre line runs from (0, middle) to (middle, 0), long enough for the text
        float middle = (float) ((paint.measureText(text) + 2 * height) / Math.sqrt(2));
        band.reset();
        band.moveTo(0, middle - half);
        band.lineTo(middle - half, 0);
        band.lineTo(middle + half, 0);
        band.lineTo(0, middle + half);
        band.close();
        paint.setColor(0xFFE53935);
        canvas.drawPath(band, paint);
        paint.setColor(Color.WHITE);
        canvas.save();
        canvas.rotate(-45, middle / 2, middle / 2);
        canvas.drawText(text, middle / 2, middle / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        canvas.restore();
    }
}
