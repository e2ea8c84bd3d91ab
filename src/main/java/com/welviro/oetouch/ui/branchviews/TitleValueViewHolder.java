/*
 * Holds the title and value text views of a row and caches itself in the row view's tag, so that
 * fromView reuses it when the view is recycled. A tag of any other type makes the cast throw
 * ClassCastException.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

/**
 * View holder for simple rows containing a name and a value.
 */
public class TitleValueViewHolder extends ViewHolderBase {

    @UIOutlet(viewId = R.id.title_view)
    public TextView title;

    @UIOutlet(viewId = R.id.current_value)
    public TextView value;

    public TitleValueViewHolder(View view) {
        super(view);
    }

    public static TitleValueViewHolder fromView(View view) {
        Object obj = view.getTag();
        TitleValueViewHolder holder = (TitleValueViewHolder)obj;
        if (holder == null) {
            holder = new TitleValueViewHolder(view);

            view.setTag(holder);
        }

        return holder;
    }
}
