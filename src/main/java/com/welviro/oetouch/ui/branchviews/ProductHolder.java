/*
 * Holds six text views for a product row, from a description view to a customer PO view; it has no
 * bind method or tag factory, so callers construct it and fill the public fields themselves.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

public class ProductHolder extends ViewHolderBase {
    @UIOutlet(viewId = R.id.prd_desc_view)
    public TextView descriptionView;

    @UIOutlet(viewId = R.id.upc_view)
    public TextView upcView;

    @UIOutlet(viewId = R.id.epn_view)
    public TextView epnView;

    @UIOutlet(viewId = R.id.cat_num_view)
    public TextView catNumView;

    @UIOutlet(viewId = R.id.nstk_msg_view)
    public TextView nonStockMsgView;

    @UIOutlet(viewId = R.id.cust_po_view)
    public TextView custPoView;
    
    public ProductHolder(final View view) {
        super(view);
    }
}
