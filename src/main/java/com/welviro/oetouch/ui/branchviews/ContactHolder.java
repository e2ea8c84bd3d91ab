/*
 * Wraps a contact row's name, phone and email views, plus the row containers around phone and
 * email, in one holder cached on the row view's tag so later lookups reuse it.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

public class ContactHolder extends ViewHolderBase {
    @UIOutlet(viewId = R.id.name_view)
    public TextView nameView;

    @UIOutlet(viewId = R.id.phone_button)
    public ImageButton phoneButton;

    @UIOutlet(viewId = R.id.phone_view)
    public TextView phoneView;

    @UIOutlet(viewId = R.id.email_button)
    public ImageButton emailButton;

    @UIOutlet(viewId = R.id.email_view)
    public TextView emailView;

    @UIOutlet(viewId = R.id.phone_row)
    public View phoneRow;

    @UIOutlet(viewId = R.id.email_row)
    public View emailRow;

    /**
     * Returns the holder stored in the view's tag, creating and tagging one on first use; the tag
     * must hold nothing but a ContactHolder, since it is cast unchecked.
     */
    public static ContactHolder from(final View view) {
        ContactHolder holder = (ContactHolder) view.getTag();
        if(holder == null) {
            holder = new ContactHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public ContactHolder(final View view) {
        super(view);
    }
}
