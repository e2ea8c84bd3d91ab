/*
 * Read-only cart row holders on the list_item_cart_view layout, plus the comment row.
 * ViewRowHolder binds image, description, quantity with its unit, unit and extended price, a
 * sell-pack warning icon and the note toggle. Subclasses adjust visibility flags in their
 * constructors. After super.bindCursor they fill the three heading/value cells or replace the
 * extended price text. The basis and COGS variants share formatUnitPrice with the base, so every
 * price appears with its unit in one format. The note button reports event 11, the comment column.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

abstract class ViewCartViews {

    static class ViewRowHolder extends CartViewHolders.CartViewHolder {

        @UIOutlet(viewId=R.id.prod_img_view) protected ImageView productImage;
        @UIOutlet(viewId=R.id.note_button) protected ToggleButton noteButton;
        @UIOutlet(viewId=R.id.prod_desc_view) protected TextView descView;
        @UIOutlet(viewId=R.id.price_detail) protected View priceDetailView;
        @UIOutlet(viewId=R.id.heading1) protected TextView firstHeading;
        @UIOutlet(viewId=R.id.value1) protected TextView firstValue;
        @UIOutlet(viewId=R.id.heading2) protected TextView secondHeading;
        @UIOutlet(viewId=R.id.value2) protected TextView secondValue;
        @UIOutlet(viewId=R.id.heading3) protected TextView thirdHeading;
        @UIOutlet(viewId=R.id.value3) protected TextView thirdValue;

        @UIOutlet(viewId=R.id.qty_view) protected TextView qtyView;
        @UIOutlet(viewId=R.id.unit_price_view) protected TextView unitPriceView;
        @UIOutlet(viewId=R.id.ext_price_view) protected TextView extPriceView;
        @UIOutlet(viewId=R.id.warn_icon) protected ImageView warnIcon;

        protected final ImageLoader2 imageLoader;
        protected boolean showImage;
        protected boolean showPriceDetail;
        protected boolean showUnitPrice;
        protected boolean checkSellPack;
        @ColorRes protected int priceColorRes;

        public ViewRowHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, R.layout.list_item_cart_view, parent);
            imageLoader = loader;
            showImage = true;
            showUnitPrice = true;
            priceColorRes = R.color.app_price;
            User user = SessionManager.getUser();
            String rule = (user == null) ? null : user.getSellPackRule();
            // True only when StringUtils.isAnyBlank reports the user's sell-pack rule as not blank
            // and its first character is not 'N'. It is read once per holder at construction.
            checkSellPack = !StringUtils.isAnyBlank(new String[]{rule}) && ('N' != rule.charAt(0));
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Columns: 2 description, 3 quantity, 4 quantity unit, 5 conversion factor, 6 price, 7
            // unit price, 8 price unit, 10 image URL, 11 comment, 12 sell pack. The extended price
            // is rounded from 3, 5 and 7.
            final String   descValue = cursor.getString(2);
            final String   imageUrl  = cursor.getString(10);
            final String   cmtValue  = cursor.getString(11);
            final int      qtyValue  = cursor.getInt(3);
            final String   qtyUom    = cursor.getString(4);
            final int      qtyConv   = cursor.getInt(5);
            final int      sellPack  = cursor.getInt(12);
            final double   priceValue= cursor.getDouble(6);
            final double   unitPrice = cursor.getDouble(7);
            final String   priceUom  = cursor.getString(8);

            final Resources resources = context.getResources();
            final double extPrice = ProductFormatter.roundedTotal(qtyValue, qtyConv, unitPrice);
            final String unitPriceStr = resources.getString(R.string.short_price_label, formatUnitPrice(resources, priceValue, priceUom));
            final String extPriceStr = resources.getString(R.string.ext_price_label, NumberFormatter.formatCurrency(extPrice));

            // When skipped, the image view keeps whatever the recycled row held unless a subclass
            // sets it, as the not-found holder does.
            if (showImage) {
                imageLoader.loadImage(imageUrl, productImage);
            }
            descView.setText(descValue);
            priceDetailView.setVisibility(showPriceDetail ? View.VISIBLE : View.GONE);
            unitPriceView.setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);
            unitPriceView.setText(unitPriceStr);
            // Unlike the edit row, the extended price stays visible whatever showPriceDetail is.
            extPriceView.setTextColor(ContextCompat.getColor(context, priceColorRes));
            extPriceView.setText(extPriceStr);
            qtyView.setText(String.format("%s %s", NumberFormatter.formatInteger(qtyValue), qtyUom));

            // Warns when total units, quantity times conversion factor, are not a whole multiple
            // of the sell pack. Example: 5 × 1 against a pack of 12 leaves 5, so the icon shows; 2
            // × 6 leaves 0, so it hides. Integer remainder by zero throws, so column 12 must be
            // non-zero whenever the check runs.
            boolean showWarn = checkSellPack && ((qtyValue * qtyConv) % sellPack) != 0;
            warnIcon.setVisibility(showWarn ? View.VISIBLE : View.GONE);

            // Checked means the row has a non-blank comment in column 11.
            noteButton.setChecked(!StringUtils.isAnyBlank(new String[]{cmtValue}));

            clearDrawables(firstHeading);
            clearDrawables(secondHeading);
            clearDrawables(thirdHeading);
        }

        /**
         * Shared with the basis and COGS holders so their price cells match the unit-price label.
         */
        protected String formatUnitPrice(Resources resources, double priceValue, String priceUom) {
            return resources.getString(R.string.unit_price_value, NumberFormatter.formatPrice(priceValue), priceUom);
        }

        @Override
        protected void configureViewActions() {
            super.configureViewActions();
            // Only the note button is watched; the read-only row has no inputs.
            watchButton(noteButton);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                case  R.id.note_button:
                    noteButton.setChecked(!noteButton.isChecked()); // undo the toggle caused by the click
                    return 11;
                default:
                    return super.getViewEventId(viewId);
            }
        }
    }

	/**
	 * Shows basis (19), formula (20) and price (6, with unit 8) in the three cells, starring the
	 * price heading when column 24 equals 1.
	 */
	static class ViewBasisHolder extends ViewRowHolder {

        public ViewBasisHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, loader, parent);
            showPriceDetail = true;
            showUnitPrice = false;
        }

		@Override
		public void bindCursor(Cursor cursor) {
            super.bindCursor(cursor);
            final double   priceValue= cursor.getDouble(6);
            final String   priceUom  = cursor.getString(8);
            final String   basisValue= cursor.getString(19);
            final String   formulValue=cursor.getString(20);
            final boolean  highlight = cursor.getInt(24) == 1;

            firstHeading.setText(R.string.basis_hdg);
            firstValue.setText(basisValue);
            secondHeading.setText(R.string.formula_hdg);
            secondValue.setText(formulValue);
            thirdHeading.setText(R.string.price_hdg);
            thirdValue.setText(formatUnitPrice(context.getResources(), priceValue, priceUom));

            if (highlight) highlight(thirdHeading);
		}
	}

    /**
     * Not-found rows get no sell-pack warning, no loaded image, no price detail or unit price, and
     * purple extended-price text.
     */
    static class ViewNotFoundHolder extends ViewRowHolder {

        public ViewNotFoundHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, loader, parent);
            checkSellPack   = false;
            showImage       = false;
            showPriceDetail = false;
            showUnitPrice   = false;
            priceColorRes = R.color.purple_text;
        }

        @Override
        public void bindCursor(Cursor cursor) {
            super.bindCursor(cursor);
            // Set after super.bindCursor, which skipped loading because showImage is false, so a
            // recycled image is replaced by the non-stock icon.
            productImage.setImageResource(R.drawable.ic_nonstock);
            extPriceView.setText(R.string.title_prod_not_found);
        }
    }

    /**
     * Keeps the base row's image, warning and price colour, but replaces the extended price with
     * the hidden-price label.
     */
    static class ViewHiddenPriceHolder extends ViewRowHolder {

        public ViewHiddenPriceHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, loader, parent);
            showPriceDetail = false;
            showUnitPrice = false;
        }

        @Override
        public void bindCursor(Cursor cursor) {
            super.bindCursor(cursor);
            extPriceView.setText(R.string.hidden_price_label);
        }
    }

	/**
	 * Same column choice as the edit COGS holder: cogsMode true reads cost 15 and GP 17, false
	 * reads 16 and 18.
	 */
	static class ViewCogsHolder extends ViewRowHolder {

	    private final boolean cogsMode;

        public ViewCogsHolder(Context c, ImageLoader2 loader, ViewGroup parent, boolean cogsMode) {
            super(c, loader, parent);
            this.cogsMode = cogsMode;
            showPriceDetail = true;
            showUnitPrice = false;
        }

		@Override
		public void bindCursor(Cursor cursor) {
            super.bindCursor(cursor);
            final double   priceValue= cursor.getDouble(6);
            final String   priceUom  = cursor.getString(8);
            final double   avgCostValue=cursor.getDouble(15);
            final double   avgCogsValue=cursor.getDouble(17);
            final double   repCostValue=cursor.getDouble(16);
            final double   repCogsValue=cursor.getDouble(18);
            final boolean  highlight = cursor.getInt(24) == 1;

            int     headingId;
            double  costValue;
            double  gpValue;
            if (cogsMode) {
                headingId = R.string.cogs_hdg;
                costValue = avgCostValue;
                gpValue = avgCogsValue;
            } else {
                headingId = R.string.cost_hdg;
                costValue = repCostValue;
                gpValue = repCogsValue;
            }

            // A zero cost shows "---" in both the cost and GP cells, whatever GP holds.
            String costString = (costValue == 0) ? "---" : NumberFormatter.formatCurrency(costValue);
            String gpString = (costValue == 0) ? "---" : NumberFormatter.formatOneDecimal(gpValue);

            firstHeading.setText(R.string.price_hdg);
            firstValue.setText(formatUnitPrice(context.getResources(), priceValue, priceUom));
            secondHeading.setText(headingId);
            secondValue.setText(costString);
            thirdHeading.setText(R.string.gp_hdg);
            thirdValue.setText(gpString);

            // Stars the price heading when column 24 equals 1.
            if (highlight) highlight(firstHeading);
		}
	}

    /**
     * Comment rows show only column 11 and have no headings, so nothing needs clearing on rebind.
     */
    static class CommentRowHolder extends CartViewHolders.CartViewHolder {

        @UIOutlet(viewId=R.id.cmt_desc_view) private TextView commentView;

        public CommentRowHolder(Context c, ViewGroup parent) {
            super(c, R.layout.list_item_cart_ord_cmt, parent);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            final String cmtValue  = cursor.getString(11);
            commentView.setText(cmtValue);
        }
    }
}
