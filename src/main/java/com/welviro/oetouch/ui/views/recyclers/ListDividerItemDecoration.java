/*
 * Draws the theme's list divider under every visible row and reserves its height below each item
 * so the divider does not cover the next row.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable listDivider;

    public ListDividerItemDecoration(Context context) {
        // Reads the divider drawable from the theme; the TypedArray is recycled immediately after,
        // as the framework requires.
        TypedArray indexes = context.obtainStyledAttributes(null, new int [] { android.R.attr.listDivider });
        listDivider = indexes.getDrawable(0);
        indexes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Each item gets bottom space equal to the divider's intrinsic height.
        outRect.bottom = listDivider.getIntrinsicHeight();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the recycler width minus its side padding; e.g. width 400 with 16 padding
        // on each side draws from 16 to 384.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int dividerHeight = listDivider.getIntrinsicHeight();

        final int childCount = parent.getChildCount();
        for (int i=0; i<childCount; i++) {
            View child = parent.getChildAt(i);
            // Each divider starts at the child's bottom edge and is drawn after the children, so
            // it appears on top of them.
            final int top = child.getBottom();
            final int bottom = top + dividerHeight;

            listDivider.setBounds(left, top, right, bottom);
            listDivider.draw(c);
        }
    }
}
