/*
 * Sizes a wide picture frame: onMeasure fixes the child's height at half its measured width, and
 * onLayout stretches the child over the whole layout. Both throw IllegalStateException unless
 * there is exactly one child.
 */
package com.welviro.oetouch.ui.people;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout holding a single ImageView child. The child keeps its measured width and is given a
 * height of half that width.
 */
public class PictureImageSizer extends ViewGroup {

    public PictureImageSizer(Context context) {
        super(context);
    }

    public PictureImageSizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureImageSizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("PictureImageSizer requires a single ImageView child");
        }
        View imageView = getChildAt(0);
        // The first pass uses the parent's specs only to find the child's natural width; the
        // second forces that width and half of it exactly. Example: width 301 gives round(150.5) =
        // 151.
        measureChild(imageView, widthMeasureSpec, heightMeasureSpec);
        int width = imageView.getMeasuredWidth();
        int height = Math.round(width * .5f);
        measureChild(imageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // resolveSize can shrink either value to fit the parent's limits; the child, laid out to
        // fill this view, then takes the final bounds.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("PictureImageSizer requires a single ImageView child");
        }
        View imageView = getChildAt(0);
        // Coordinates are local to this view, so the child starts at 0,0 and fills the full width
        // and height.
        int w = r - l;
        int h = b - t;
        imageView.layout(0,0, w, h);
    }
}
