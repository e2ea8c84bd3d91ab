/*
 * Draws horizontal ruled lines behind the text of an editable field and then draws the text on
 * top. The constructor builds one stroke Paint from a color resource. Each frame, onDraw reuses
 * that Paint and a cached Rect. Lines start at the first text line's baseline and step down by the
 * line height until the view's measured height is used up.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.EditText;

import com.usgsainc.oetouch.R;

public class RuledEditText extends EditText {

    private Paint paint;
    private Rect rect = new Rect();

    public RuledEditText(Context context) {
        this(context, null);
    }

    public RuledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int LINE_COLOR = ContextCompat.getColor(context, R.color.lt_gray_bg);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(LINE_COLOR);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (getLineCount() > 0) {
            Rect r = rect;
            Paint paint = this.paint;

            int baseline = getLineBounds(0, r);
            final int lineHeight = getLineHeight();
            // Restrict the number of lines drawn to the number that fit in the view's height.
            final int count = getMeasuredHeight() / lineHeight;
            for (int i = 0; i < count; i++) {
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
                baseline += lineHeight;
            }

            super.onDraw(canvas);
        }
    }
}
