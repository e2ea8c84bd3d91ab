/*
 * Holds a ship-to row's name, quantity, two address lines, phone button, distance and
 * default-branch views, cached on the row view's tag.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public class ShipToHolder extends ViewHolderBase {
    @UIOutlet(viewId = R.id.name_view)
    public TextView nameView;

    @UIOutlet(viewId = R.id.qty_view)
    public TextView qtyView;

    @UIOutlet(viewId = R.id.addr_line1_view)
    public TextView addrLine1View;

    @UIOutlet(viewId = R.id.addr_line2_view)
    public TextView addrLine2View;

    @UIOutlet(viewId = R.id.phone_btn)
    public Button phoneButton;

    @UIOutlet(viewId = R.id.dist_view)
    public TextView distView;

    @UIOutlet(viewId = R.id.dflt_br_view, required = false)
    public TextView defaultBranchView;

    /**
     * The tag must hold only a ShipToHolder or nothing, as it is cast unchecked.
     */
    public static ShipToHolder from(final View view) {
        ShipToHolder holder = (ShipToHolder) view.getTag();
        if(holder == null) {
            holder = new ShipToHolder(view);
            view.setTag(holder);
        }
        
        // The phone button's compound drawables are tinted primary on every call, including when a
        // cached holder is returned.
        if(holder.phoneButton != null) {
            UIUtils.tintCompoundDrawables(view.getContext(), holder.phoneButton, R.color.app_primary);
        }
        
        return holder;
    }
    
    public ShipToHolder(final View view) {
        super(view);
    }
}
