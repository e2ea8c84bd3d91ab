/*
 * Builds every cart row holder and defines their common base. Each product factory returns the
 * editable variant from EditCartViews when editing is true, and the read-only variant from
 * ViewCartViews otherwise. Comment rows have a single holder. The COGS and cost layouts share one
 * holder class per mode, told apart by the cogsMode flag passed as true or false.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public abstract class CartViewHolders {

    public static abstract class CartViewHolder extends BaseViewHolder {
        protected Context context;

        public CartViewHolder(Context c, @LayoutRes int layoutId, ViewGroup parent) {
            super(LayoutInflater.from(c).inflate(layoutId, parent, false));
            context = c;
            UIUtils.injectViews(itemView, this);
        }

        /**
         * Puts a red-tinted star as the right-hand compound drawable of a heading. Rows call it
         * only after clearing, so the mark follows the current row's flag.
         */
        protected void highlight(TextView field) {
            field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
            UIUtils.tintCompoundDrawables(context, field, R.color.red_text);
        }

        /**
         * Holders are recycled, so bindCursor clears heading stars left from a previously bound
         * row before a subclass may add one.
         */
        protected void clearDrawables(TextView field) {
            field.setCompoundDrawables(null, null, null, null);
        }

        /**
         * Fills the row from the cursor's current position.
         */
        public abstract void bindCursor(Cursor cursor);
    }

    public static CartViewHolder createCommentHolder(Context context, ViewGroup parent) {
        return new ViewCartViews.CommentRowHolder(context, parent);
    }

    public static CartViewHolder createNotFoundHolder(Context context, ImageLoader2 imageLoader, ViewGroup parent, boolean editing) {
        return editing ? new EditCartViews.EditNotFoundHolder(context, imageLoader, parent) :
                new ViewCartViews.ViewNotFoundHolder(context, imageLoader, parent);
    }

    public static CartViewHolder createHiddenPriceHolder(Context context, ImageLoader2 imageLoader, ViewGroup parent, boolean editing) {
        return editing ? new EditCartViews.EditHiddenPriceHolder(context, imageLoader, parent) :
                new ViewCartViews.ViewHiddenPriceHolder(context, imageLoader, parent);
    }

    public static CartViewHolder createDetailHolder(Context context, ImageLoader2 imageLoader, ViewGroup parent, boolean editing) {
        return editing ? new EditCartViews.EditRowHolder(context, imageLoader, parent) :
                new ViewCartViews.ViewRowHolder(context, imageLoader, parent);
    }

    public static CartViewHolder createCogsHolder(Context context, ImageLoader2 imageLoader, ViewGroup parent, boolean editing) {
        // true makes the holder read columns 15 and 17, false columns 16 and 18.
        return editing ? new EditCartViews.EditCogsHolder(context, imageLoader, parent, true) :
                new ViewCartViews.ViewCogsHolder(context, imageLoader, parent, true);
    }

    public static CartViewHolder createCostHolder(Context context, ImageLoader2 imageLoader, ViewGroup parent, boolean editing) {
        return editing ? new EditCartViews.EditCogsHolder(context, imageLoader, parent, false) :
                new ViewCartViews.ViewCogsHolder(context, imageLoader, parent, false);
    }

    public static CartViewHolder createBasisHolder(Context context, ImageLoader2 imageLoader, ViewGroup parent, boolean editing) {
        return editing ? new EditCartViews.EditBasisHolder(context, imageLoader, parent) :
                new ViewCartViews.ViewBasisHolder(context, imageLoader, parent);
    }
}
