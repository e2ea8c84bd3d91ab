/*
 * Binds one order summary row: an id, a labeled date, the ship-to customer name, the customer PO
 * and a total. The order type decides both which id and which date appear, and the salesperson's
 * hide-prices setting, read from preferences on each bind, overrides the total.
 */
package com.welviro.oetouch.ui.branchviews;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.Order;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Date;

public class OrderHolder extends ViewHolderBase {
    @UIOutlet(viewId = R.id.oid_view)
    private TextView orderIdView;

    @UIOutlet(viewId = R.id.date_view)
    private TextView dateView;

    @UIOutlet(viewId = R.id.cust_name_view)
    private TextView custNameView;

    @UIOutlet(viewId = R.id.cust_po_view)
    private TextView custPoView;

    @UIOutlet(viewId = R.id.total_view)
    private TextView totalView;
    
    /**
     * Captured once from the row view so bindOrder can build the date label without another
     * context lookup.
     */
    private Resources resources;

    public OrderHolder(final View view) {
        super(view);
        resources = view.getResources();
    }

    public void bindOrder(final Order order, final OrderManager.OrderType orderType) {
        final int datePattern;
        final Date theDate;
        // Bids show the order date under the bid label; every other type shows the ship date under
        // the ship label.
        if(orderType == OrderManager.OrderType.Bids) {
            datePattern = R.string.bid_date_label;
            theDate = order.getOrderDate();
        } else {
            datePattern = R.string.ship_date_label;
            theDate = order.getShipDate();
        }

        final String dateString = resources.getString(datePattern, NumberFormatter.formatDate(theDate));
        // Invoices are identified by their release id rather than the order id.
        orderIdView.setText(orderType == OrderManager.OrderType.Invoices ? order.getOrderReleaseId() : order.getOrderId());
        dateView.setText(dateString);
        custNameView.setText(order.getShipToCustomerName());
        custPoView.setText(order.getCustomerPo());
        
        final double total = order.getTotal();
        final Context context = totalView.getContext();
        // Three cases: prices hidden shows the avail_call text in the price color, a zero total
        // shows the same text in the not-available color, and otherwise the total is formatted as
        // currency; e.g. 0.0 with prices visible takes the second branch.
        if (SalespersonPrefs.loadSettings(context).isHidePrices()) {
            totalView.setTextColor(ContextCompat.getColor(context, R.color.app_price));
            totalView.setText(totalView.getContext().getResources().getString(R.string.avail_call));
        } else if (total == 0.0) {
            totalView.setTextColor(ContextCompat.getColor(context, R.color.app_not_avail));
            totalView.setText(totalView.getContext().getResources().getString(R.string.avail_call));
        } else {
            totalView.setTextColor(ContextCompat.getColor(context, R.color.app_price));
            totalView.setText(NumberFormatter.formatCurrency(order.getTotal()));
        }
        
        custPoView.setVisibility(StringUtils.isAnyBlank(order.getCustomerPo()) ? View.GONE : View.VISIBLE);
    }
}
