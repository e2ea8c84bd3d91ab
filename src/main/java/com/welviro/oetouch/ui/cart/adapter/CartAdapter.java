/*
 * Feeds a RecyclerView from a cart cursor, picking for each row one of the holders built by
 * CartViewHolders. getItemViewType encodes the row kind as 0 to 6: comment, product not found,
 * hidden or zero price, or one of four price layouts. It adds 6 to product rows while edit mode is
 * on. createRowHolder folds the code back to 0–6 and asks the factory for an edit or read-only
 * holder based on the current editing flag. Changing the view type or edit mode rebinds every row,
 * and the edit flag is kept in the saved-state Bundle.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.OrderView.ViewType;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.oetouch.ui.views.recyclers.CursorAdapter;

public class CartAdapter extends CursorAdapter {

    /**
     * Read once at construction, so a later settings change only takes effect in a new adapter.
     */
    private final boolean hidePrices;
    private final ImageLoader2 imageLoader;
    private ViewType viewType;
    private boolean editing;

    /**
     * Starts with no cursor; stable ids come from column 0 through getItemId.
     */
    public CartAdapter(Context context, ViewType vt, ImageLoader2 loader, Bundle savedState) {
        super(context, null, savedState);
        imageLoader = loader;
        viewType = vt;
        hidePrices = SalespersonPrefs.loadSettings(context).isHidePrices();
        setHasStableIds(true);
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    public void setEditMode(final boolean isEditing) {
        editing = isEditing;
        // Rebinds all rows so getItemViewType adds or drops the edit offset and holders of the
        // other kind get created.
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editing;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        outState.putBoolean("CartAdapter.isEditing", editing);
    }
    @Override
    public void restoreInstanceState(Bundle inState) {
        super.restoreInstanceState(inState);
        // Bundle.getBoolean gives false when the key is absent, so restoring falls back to view
        // mode.
        editing = inState.getBoolean("CartAdapter.isEditing");
    }

    @Override
    public long getItemId(Cursor cursor) {
        return cursor.getLong(0);
    }

    @Override
    protected int getItemViewType(Cursor cursor) {
        // Comment rows (column 1 equal to "C") keep 0 even in edit mode. Example: editing with
        // PrcCogsGp gives 6 + 4 = 10.
        int viewType = 0; // comments
        String productId = cursor.getString(1);
        if (!"C".equals(productId)) {
            if (editing) viewType += 6;
            if ("***ProductNotFound***".equals(productId)) {
                viewType += 1;
            } else if (hidePrices || getExtPrice(cursor) == 0) {
                viewType += 2;
            } else {
                switch (this.viewType) { // products
                    default:
                    case ExtPrc:
                        viewType += 3;
                        break;
                    case PrcCogsGp:
                        viewType += 4;
                        break;
                    case PrcCommGp:
                        viewType += 5;
                        break;
                    case PrcFormula:
                        viewType += 6;
                        break;
                }
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createRowHolder(viewGroup, viewType);
    }

	public CartViewHolders.CartViewHolder createRowHolder(ViewGroup viewGroup, int viewType) {

        // 7 to 12 are edit-mode copies of 1 to 6. They are separate view types so RecyclerView
        // does not reuse an edit holder for a view row or the reverse. The edit or view class
        // itself comes from the editing field. Example: 10 becomes 4, a COGS holder.
        if (viewType > 6) viewType -= 6;
        CartViewHolders.CartViewHolder holder = null;

        switch (viewType) {
            case    0:
                holder = CartViewHolders.createCommentHolder(context, viewGroup);
                break;
            case    1:
                holder = CartViewHolders.createNotFoundHolder(context, imageLoader, viewGroup, editing);
                break;
            case    2:
                holder = CartViewHolders.createHiddenPriceHolder(context, imageLoader, viewGroup, editing);
                break;
            case    3:
                holder = CartViewHolders.createDetailHolder(context, imageLoader, viewGroup, editing);
                break;
            case    4:
                holder = CartViewHolders.createCogsHolder(context, imageLoader, viewGroup, editing);
                break;
            case    5:
                holder = CartViewHolders.createCostHolder(context, imageLoader, viewGroup, editing);
                break;
            case    6:
                holder = CartViewHolders.createBasisHolder(context, imageLoader, viewGroup, editing);
                break;
            default:
                holder = null;
                break;
        }

        return holder;
	}

    @Override
    protected void onBindViewHolder(BaseViewHolder baseHolder, Cursor cursor) {
        CartViewHolders.CartViewHolder holder = (CartViewHolders.CartViewHolder) baseHolder;
        bindRowHolder(holder, cursor);
    }

    protected void bindRowHolder(CartViewHolders.CartViewHolder holder, Cursor cursor) {
        holder.bindCursor(cursor);
    }

    /**
     * Uses the same columns (3, 5, 7) and rounding as the holders' extended price, so a zero here
     * is also the zero the row shows.
     */
    private double getExtPrice(Cursor cursor) {
        int qty = cursor.getInt(3);
        int convFac = cursor.getInt(5);
        double price = cursor.getDouble(7);
        return ProductFormatter.roundedTotal(qty, convFac, price);
    }
}
