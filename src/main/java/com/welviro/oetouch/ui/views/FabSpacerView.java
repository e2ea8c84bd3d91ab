package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.usgsainc.oetouch.R;

/**
 * Spacer that leaves room for the floating action button.  Add this to the bottom
 * of a view, or the end of a list, to give appropriate spacing.
 */
public class FabSpacerView extends FrameLayout {

    public FabSpacerView(Context context) {
        this(context, null);
    }

    public FabSpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot adds view_fab_spacer as this frame's child, so that layout's size sets the
        // room left for the button.
        inf.inflate(R.layout.view_fab_spacer, this, true);
    }

}
