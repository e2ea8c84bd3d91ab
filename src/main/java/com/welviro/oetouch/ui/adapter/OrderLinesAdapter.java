/*
 * Lists an order release as its order lines followed by a single header row: an OrderRelHdrView at
 * the last position, index lineCount. getItemViewType sorts each position into line, comment or
 * header, and getView hands it to the matching builder. Because of this, ListView recycles views
 * only among rows of the same type. setOrderRelease swaps in the release's lines and refreshes the
 * list, and note taps on product rows report their position through OrderLinesAdapterListener.
 * With 2 lines, getCount is 3: positions 0 and 1 are lines and position 2 is the header.
 */
package com.welviro.oetouch.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.ui.branchviews.OrderLineHolder;
import com.welviro.oetouch.ui.branchviews.ProductItemViewHolder;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.views.OrderRelHdrView;
import com.usgsainc.oetouch.R;

import java.util.List;

public class OrderLinesAdapter extends BaseAdapter {
    private static final int VIEWTYPE_LINE = 0;
    private static final int VIEWTYPE_HEADER = 1;
    private static final int VIEWTYPE_COMMENT = 2;

    private List<OrderLine> orderLines;
    private int lineCount; // = orderLines.size(), except before we receive data, in which case it's 0.
    private Context context;
    private int thumbnailSize;
    private ImageLoader2 imageLoader;
    private OrderLinesAdapterListener clickListener;
    private OrderRelease orderRelease;

    public OrderLinesAdapter(Context context, ImageLoader2 imageLoader, OrderLinesAdapterListener listener) {
        this.context = context;
        this.imageLoader = imageLoader;
        clickListener = listener;
        thumbnailSize = DisplayUtil.dpToPx(48, context);
        // Starts with no release, so before any data arrives the list holds only the header at
        // position 0, bound to a null order.
        setOrderRelease((OrderRelease) null);
    }

    /**
     * Note: Only the header is left if this method is called with a null release.
     */
    public void setOrderRelease(OrderRelease release) {
        orderRelease = release;
        if (orderRelease != null) {
            orderLines = orderRelease.getOrderLines();
            lineCount = orderLines.size();
        } else {
            orderLines = null;
            lineCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One row per order line, plus the header row.
        return ((orderLines == null) ? 0 : orderLines.size()) + 1; // (+1 for header)
    }

    @Override
    public int getViewTypeCount() {
        // One for lines, one for comments, one for the header
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first so that with no release, where orderLines is null and lineCount is 0,
        // position 0 never reaches orderLines.get.
        if (position == lineCount) {
            return VIEWTYPE_HEADER;
        } else if (orderLines.get(position).isOrderCommentLine()) {
            return VIEWTYPE_COMMENT;
        } else {
            return VIEWTYPE_LINE;
        }
    }

    @Override
    public Object getItem(int position) {
        // The header position has no backing OrderLine, so it returns null.
        return (position == lineCount) ? null : orderLines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they stay valid only until the lines change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEWTYPE_LINE:
                return getProductView(position, convertView, parent);
            case VIEWTYPE_COMMENT:
                return getCommentView(position, convertView, parent);
            case VIEWTYPE_HEADER:
                return getHeaderView(convertView);
        }
        return null;
    }

    private View getProductView(int position, View view, ViewGroup parent) {
        OrderLineHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_product, parent, false);
            // The holder is built once per inflated view and kept in the view's tag. The thumbnail
            // size, PriceMode.Both and ship-quantity mode are set only here.
            holder = new OrderLineHolder(view, imageLoader, thumbnailSize, ProductItemViewHolder.PriceMode.Both);
            holder.setUseShipQuantity(true);
            view.setTag(holder);
        } else {
            holder = (OrderLineHolder)view.getTag();
        }
        // Set again on every bind because a recycled view may have shown another position; the new
        // listener captures this row's position.
        holder.setShowNote(true);
        holder.setNoteClickListener(new PositionClickListener(position, clickListener));
        holder.bind(orderLines.get(position));
        return view;
    }

    private View getHeaderView(View view) {
        // The cast holds because ListView passes back only views of the same view type, and this
        // method creates only OrderRelHdrView headers.
        OrderRelHdrView header = (OrderRelHdrView)view;
        if (header == null) {
            header = new OrderRelHdrView(context);
        }
        // Called on every bind so that a recycled header shows the current release, or null when
        // none is set.
        header.setOrder(orderRelease);
        return header;
    }

    private View getCommentView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_order_cmt, parent, false);
        }
        OrderLine orderLine = orderLines.get(position);
        // Comment rows show only the line's product description, in the title of a two-line
        // layout.
        TwoLineViewHolder.fromView(view).title.setText(orderLine.getProductDescription());
        return view;
    }

    private static class PositionClickListener implements View.OnClickListener {
        final int position;
        final OrderLinesAdapterListener listener;

        private PositionClickListener(int position, OrderLinesAdapterListener listener) {
            this.position = position;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when the adapter was given no listener.
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    public interface OrderLinesAdapterListener {
        void onItemClick(int position);
    }
}
