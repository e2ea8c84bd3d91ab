package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;

/**
 * ViewHolder for views using the standard 2 line list view item.
 */
public class TwoLineViewHolder extends ViewHolderBase {

    /**
     * Primary text line.
     */
    @UIOutlet(viewId = android.R.id.text1, required = false)
    public TextView title;

    /**
     * Secondary text line.
     */
    @UIOutlet(viewId = android.R.id.text2, required = false)
    public TextView subtitle;

    /**
     * Icon displayed before the primary line.
     */
    @UIOutlet(viewId = android.R.id.icon1, required = false)
    public ImageView icon;

    /**
     * All outlets are optional, so layouts without a subtitle or icon still bind.
     */
    public TwoLineViewHolder(View view) {
        super(view);
    }

    /**
     * Factory method that obtains the view holder for the view and creates one if needed.
     * @param view View to create the holder on.
     * @return A two line view holder bound to the view.
     */
    public static TwoLineViewHolder fromView(View view) {
        // The tag must be unset or already a TwoLineViewHolder; any other tag type makes the cast
        // throw ClassCastException.
        Object obj = view.getTag();
        TwoLineViewHolder holder = (TwoLineViewHolder)obj;
        if (holder == null) {
            holder = new TwoLineViewHolder(view);

            // Later calls on the same view return this holder instead of building a new one.
            view.setTag(holder);
        }

        return holder;
    }
}
