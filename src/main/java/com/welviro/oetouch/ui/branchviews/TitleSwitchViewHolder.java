/*
 * Holds the title and switch of a settings-style row and caches itself in the row view's tag, so
 * that fromView looks the outlets up only once per view. The view's tag must be null or already a
 * TitleSwitchViewHolder, because any other tag type makes the cast throw ClassCastException.
 */
package com.welviro.oetouch.ui.branchviews;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

/**
 * View holder for simple rows containing a title with an on/off switch.
 */
public class TitleSwitchViewHolder extends ViewHolderBase {

    @UIOutlet(viewId = R.id.title_view)
    public TextView title;

    @UIOutlet(viewId = R.id.switch_view)
    public SwitchCompat toggle;

    public TitleSwitchViewHolder(View view) {
        super(view);
    }

    public static TitleSwitchViewHolder fromView(View view) {
        Object obj = view.getTag();
        TitleSwitchViewHolder holder = (TitleSwitchViewHolder)obj;
        if (holder == null) {
            holder = new TitleSwitchViewHolder(view);

            view.setTag(holder);
        }

        return holder;
    }
}
