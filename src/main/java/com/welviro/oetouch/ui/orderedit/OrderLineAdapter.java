/*
 * Supplies order-line rows to a RecyclerView, choosing each row's layout from the current view
 * type. getItemViewType turns a line and the view type into a code from 0 to 4, and
 * createLineHolder turns that code back into the matching holder factory. Binding only hands the
 * line to the holder, which fills its own views. Lines whose product id is "C" always get the
 * plain row, whatever the view type.
 */
package com.welviro.oetouch.ui.orderedit;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

public class OrderLineAdapter extends BaseAdapter {

    private OrderView.ViewType viewType;
    private List<OrderLine> lines;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLineHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((OrderLineViewHolders.LineViewHolder)holder, position);
    }

    public OrderLineAdapter(Context context, OrderView.ViewType viewType, Bundle bundle) {
        super(context, bundle);
        this.viewType = viewType;
        // Item ids are the positions, so an id follows the slot rather than the line when lines
        // are inserted or removed.
        setHasStableIds(true);
    }

    public void setLines(List<OrderLine> lines) {
        this.lines = lines;
        // Any change to the list rebinds every row, because no finer change notification is sent.
        notifyDataSetChanged();
    }

    public void setViewType(OrderView.ViewType viewType) {
        this.viewType = viewType;
        // Rebinding makes each row ask for its view type again, so rows switch to holders for the
        // new mode.
        notifyDataSetChanged();
    }

    public OrderLine getLineAt(int pos) {
        // Returns null for an index outside the current item count instead of throwing.
        return pos < 0 || pos >= getItemCount() ? null : lines.get(pos);
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.size(lines);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int position) {
        // Note lines, with product id "C", take code 0 and never reach the view-type switch.
        boolean isNote = "C".equals(lines.get(position).getProductId());

        if (isNote) {
            return 0;
        }

        // ExtPrc, and any type not listed, maps to 1, the extended-price row.
        switch (viewType) {
            case ExtPrc:
                return 1;
            case PrcCogsGp:
                return 2;
            case PrcCommGp:
                return 3;
            case PrcFormula:
                return 4;
            default:
                return 1;
        }
    }

    public OrderLineViewHolders.LineViewHolder createLineHolder(ViewGroup parent, int viewType) {

        // These codes must stay in step with getItemViewType: 2 builds the cost holder in COGS
        // mode and 3 builds it in commission mode.
        switch (viewType) {
            case 0:
                return OrderLineViewHolders.createPlainHolder(context, parent);
            case 1:
                return OrderLineViewHolders.createExtPriceHolder(context, parent);
            case 2:
                return OrderLineViewHolders.createCostHolder(context, parent, true);
            case 3:
                return OrderLineViewHolders.createCostHolder(context, parent, false);
            case 4:
                return OrderLineViewHolders.createPriceHolder(context, parent);
        }

        return null;
    }

    public void bindViewHolder(OrderLineViewHolders.LineViewHolder holder, int position) {
        holder.setLine(lines.get(position));
    }

}
