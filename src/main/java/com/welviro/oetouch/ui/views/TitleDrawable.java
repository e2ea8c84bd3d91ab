/*
 * Draws one fixed string as a Drawable, using an anti-aliased fill Paint built from the caller's
 * color, text size and typeface. The intrinsic size comes from the text's measured bounds.
 * TitledButton and TitledEditText use it as their left compound drawable to show a title.
 */
package com.welviro.oetouch.ui.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TitleDrawable extends Drawable {
    private final float titlePosX;
    private final float titlePosY;
    private final Rect titleBounds;
    private final Paint paint;
    private final String title;

    public TitleDrawable(String title, int color, float textSize, Typeface typeface, float x, float y) {
        this.title = title;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);

        titleBounds = new Rect();
        // The bounds are measured once here, and title must not be null. Later alpha or color
        // filter changes do not alter them.
        paint.getTextBounds(title, 0, title.length(), titleBounds);

        titlePosX = x;
        titlePosY = y;
    }

    @Override
    public int getIntrinsicWidth() {
        return titleBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return titleBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
        // Text is drawn at the fixed x and y, with y as the baseline, whatever getBounds() holds.
        canvas.drawText(title, titlePosX, titlePosY, paint);
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pixels around the glyphs stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
