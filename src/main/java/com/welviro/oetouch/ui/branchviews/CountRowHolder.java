/*
 * Holds an icon, title, subtitle and count view for one row; it has no tag-caching factory, so
 * callers construct and keep it themselves.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

public class CountRowHolder extends ViewHolderBase {
    @UIOutlet(viewId = R.id.icon_view)
    public ImageView iconView;

    @UIOutlet(viewId = R.id.title_view)
    public TextView titleView;

    @UIOutlet(viewId = R.id.subtitle_view)
    public TextView subtitleView;

    @UIOutlet(viewId = R.id.count_view)
    public TextView countView;
    
    public CountRowHolder(final View view) {
        super(view);
    }
}
