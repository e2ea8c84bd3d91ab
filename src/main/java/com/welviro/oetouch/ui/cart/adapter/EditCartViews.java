/*
 * Editable cart row holders, all built on the list_item_cart_edit layout. EditRowHolder binds
 * description, quantity, unit and extended price, and enables the three inputs and the action
 * button only when price changes are allowed. Subclasses set visibility flags in their
 * constructors, call super.bindCursor first, then fill or relabel the three heading/input slots.
 * Each event id returned by getViewEventId equals the cursor column the view edits, such as 3 for
 * quantity and 6 for price. Not-found and hidden-price rows replace the extended price text after
 * the base has set it.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

abstract class EditCartViews {

    static class EditRowHolder extends CartViewHolders.CartViewHolder {

        @UIOutlet(viewId=R.id.prod_desc_view) protected TextView descView;
        @UIOutlet(viewId=R.id.price_detail) protected View priceDetailView;
        @UIOutlet(viewId=R.id.heading1) protected TextView firstHeading;
        @UIOutlet(viewId=R.id.heading2) protected TextView secondHeading;
        @UIOutlet(viewId=R.id.heading3) protected TextView thirdHeading;
        @UIOutlet(viewId=R.id.input1) protected EditText firstInput;
        @UIOutlet(viewId=R.id.value2) protected TextView secondValue;
        @UIOutlet(viewId=R.id.input2) protected EditText secondInput;
        @UIOutlet(viewId=R.id.input3) protected EditText thirdInput;
        @UIOutlet(viewId=R.id.button1) protected Button actionButton;

        @UIOutlet(viewId=R.id.qty_label) protected TextView qtyLabel;
        @UIOutlet(viewId=R.id.qty_down_btn) protected ImageButton qtyDownButton;
        @UIOutlet(viewId=R.id.qty_up_btn) protected ImageButton qtyUpButton;
        @UIOutlet(viewId=R.id.qty_input) protected EditText qtyInput;
        @UIOutlet(viewId=R.id.unit_price_view) protected TextView unitPriceView;
        @UIOutlet(viewId=R.id.ext_price_view) protected TextView extPriceView;

        protected final ImageLoader2 imageLoader;
        protected boolean showQtyLabel;
        protected boolean showPriceDetail;
        protected boolean showUnitPrice;
        @ColorRes protected int priceColorRes;
        /**
         * Captured once when the holder is built, so a recycled holder keeps the permission it was
         * created with.
         */
        protected final boolean canEdit;

        public EditRowHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, R.layout.list_item_cart_edit, parent);
            setItemIsClickable(false);
            context = c;
            imageLoader = loader;
            showQtyLabel = false;
            showUnitPrice = true;
            priceColorRes = R.color.app_price;
            canEdit = SessionManager.canChangePrice();
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Reads description (2), quantity (3), conversion factor (5), price (6), unit price
            // (7) and price unit (8). The extended price uses the unit price, while the unit-price
            // label shows column 6 with its unit.
            final String   descValue = cursor.getString(2);
            final int      qtyValue  = cursor.getInt(3);
            final int      qtyConv   = cursor.getInt(5);
            final double   priceValue= cursor.getDouble(6);
            final double   unitPrice = cursor.getDouble(7);
            final String   priceUom  = cursor.getString(8);

            final Resources resources = context.getResources();
            final double extPrice = ProductFormatter.roundedTotal(qtyValue, qtyConv, unitPrice);
            final String unitPriceStr = resources.getString(R.string.short_price_label,
                    resources.getString(R.string.unit_price_value, NumberFormatter.formatPrice(priceValue), priceUom));
            final String extPriceStr = resources.getString(R.string.ext_price_label, NumberFormatter.formatCurrency(extPrice));

            descView.setText(descValue);
            // Price detail and extended price are mutually exclusive: exactly one of them is
            // visible for either flag value.
            priceDetailView.setVisibility(showPriceDetail ? View.VISIBLE : View.GONE);
            unitPriceView.setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);
            unitPriceView.setText(unitPriceStr);
            extPriceView.setVisibility(showPriceDetail ? View.GONE : View.VISIBLE);
            extPriceView.setTextColor(ContextCompat.getColor(context, priceColorRes));
            extPriceView.setText(extPriceStr);

            // INVISIBLE rather than GONE keeps the label's space in the layout.
            qtyLabel.setVisibility(showQtyLabel ? View.VISIBLE : View.INVISIBLE);
            qtyInput.setText(NumberFormatter.formatInteger(qtyValue));

            // Subclasses may narrow these further after this call, as the COGS holder does for the
            // GP input.
            firstInput.setEnabled(canEdit);
            secondInput.setEnabled(canEdit);
            thirdInput.setEnabled(canEdit);
            actionButton.setEnabled(canEdit);

            // Clearing here, before a subclass decides on highlighting, stops a star carrying over
            // from a recycled row.
            clearDrawables(firstHeading);
            clearDrawables(secondHeading);
            clearDrawables(thirdHeading);
        }

        @Override
        protected void configureViewActions() {
            super.configureViewActions();
            watchInput(firstInput);
            watchInput(secondInput);
            watchInput(thirdInput);
            watchButton(actionButton);
            watchQtyInput(qtyInput, qtyUpButton, qtyDownButton);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                case  R.id.qty_input:
                    return 3;
                default:
                    return super.getViewEventId(viewId);
            }
        }
    }

	/**
	 * Basis and formula layout. Basis (column 19) goes on the action button, formula (20) in the
	 * second input as text without suggestions, and price (6) in the third input. The third
	 * heading is starred when column 24 equals 1.
	 */
	static class EditBasisHolder extends EditRowHolder {

        public EditBasisHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, loader, parent);
            showQtyLabel = true;
            showPriceDetail = true;
            showUnitPrice  = false;
        }

		@Override
		public void bindCursor(Cursor cursor) {
            super.bindCursor(cursor);
            final double   priceValue= cursor.getDouble(6);
            final String   basisValue= cursor.getString(19);
            final String   formulValue=cursor.getString(20);
            final boolean  highlight = cursor.getInt(24) == 1;

            firstHeading.setText(R.string.basis_hdg);
            // The shared layout is set up on every bind: here the button replaces the first input,
            // the reverse of the COGS holder.
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(basisValue);
            firstInput.setVisibility(View.GONE);

            secondHeading.setText(R.string.formula_hdg);
            secondInput.setVisibility(View.VISIBLE);
            secondInput.setText(formulValue);
            secondInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            secondValue.setVisibility(View.GONE);

            thirdHeading.setText(R.string.price_hdg);
            thirdInput.setText(NumberFormatter.formatPriceInput(priceValue));
            thirdInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            if (highlight) highlight(thirdHeading);
		}

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                case  R.id.input3:
                    return 6;
                case  R.id.input2:
                    return 20;
                case R.id.button1:
                    return 19;
                default:
                    return super.getViewEventId(viewId);
            }
        }
	}

    /**
     * Not-found rows show the product-not-found title in purple, with no price detail or unit
     * price.
     */
    static class EditNotFoundHolder extends EditRowHolder {

        public EditNotFoundHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
            super(c, loader, parent);
            showPriceDetail = false;
            showUnitPrice   = false;
            priceColorRes   = R.color.purple_text;
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Must run first: the base sets the extended price text, which the next line then
            // replaces.
            super.bindCursor(cursor);
            extPriceView.setText(R.string.title_prod_not_found);
        }
    }

    /**
     * Like the not-found row, but keeps the default price colour and shows the hidden-price label
     * instead of an amount.
     */
    static class EditHiddenPriceHolder extends EditRowHolder {

        public EditHiddenPriceHolder(Context c, ImageLoader2 loader, ViewGroup parent) {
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
	 * Price, cost and GP layout. cogsMode picks the column pair: true uses 15 for cost and 17 for
	 * GP, false uses 16 and 18.
	 */
	static class EditCogsHolder extends EditRowHolder {

	    private final boolean cogsMode;

	    public EditCogsHolder(Context c, ImageLoader2 loader, ViewGroup parent, boolean cogsMode) {
	        super(c, loader, parent);
	        this.cogsMode = cogsMode;
            showQtyLabel = true;
            showPriceDetail = true;
            showUnitPrice   = false;
        }

		@Override
		public void bindCursor(Cursor cursor) {
			super.bindCursor(cursor);

            final double   priceValue = cursor.getDouble(6);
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

            // A zero cost shows "---" for both cost and GP. Example: cogsMode false with column 16
            // equal to 0 gives "---" twice, and the GP input is disabled even when canEdit is
            // true.
            final String costString = (costValue == 0) ? "---" : NumberFormatter.formatCurrency(costValue);
            final String gpString = (costValue == 0) ? "---" : NumberFormatter.formatOneDecimal(gpValue);

            firstHeading.setText(R.string.price_hdg);
            firstInput.setVisibility(View.VISIBLE);
            firstInput.setText(NumberFormatter.formatPriceInput(priceValue));
            firstInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            actionButton.setVisibility(View.GONE);

            secondHeading.setText(headingId);
            secondValue.setVisibility(View.VISIBLE);
            secondValue.setText(costString);
            secondInput.setVisibility(View.GONE);

            thirdHeading.setText(R.string.gp_hdg);
            thirdInput.setText(gpString);
            // Overrides the base setEnabled(canEdit) for this input, so it has to come after
            // super.bindCursor.
            thirdInput.setEnabled(canEdit && costValue != 0);
            thirdInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Stars the price heading, not GP, when column 24 equals 1.
            if (highlight) highlight(firstHeading);
		}

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                case R.id.input1:
                    return 6;
                case R.id.input3:
                    return cogsMode ? 17 : 18;
                default:
                    return super.getViewEventId(viewId);
            }
        }
	}
}
