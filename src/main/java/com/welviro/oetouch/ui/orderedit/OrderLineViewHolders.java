/*
 * Builds the row holders used by the order-line list. Every holder inflates one shared layout with
 * generic heading, input, button and value slots, which LineViewHolder injects. BaseLineHolder
 * fills the description, prices, quantity and note toggle, and shows or hides parts according to
 * flags that subclass constructors set. Each subclass calls super.setLine first and then relabels
 * the generic slots for its mode. getViewEventId maps a touched view to a numeric event code;
 * subclasses map their own slots and fall back to the parent for the rest.
 */
package com.welviro.oetouch.ui.orderedit;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderLineOverrides;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public class OrderLineViewHolders {

    public static OrderLineViewHolders.LineViewHolder createExtPriceHolder(Context context, ViewGroup parent) {
        // The extended-price row is a BaseLineHolder with default flags: details hidden, and
        // prices and quantity stepper shown.
        return new OrderLineViewHolders.BaseLineHolder(context, parent);
    }

    public static OrderLineViewHolders.LineViewHolder createPlainHolder(Context context, ViewGroup parent) {
        return new OrderLineViewHolders.PlainHolder(context, parent);
    }

    public static OrderLineViewHolders.LineViewHolder createCostHolder(Context context, ViewGroup parent, boolean cogsMode) {
        return new OrderLineViewHolders.CostHolder(context, parent, cogsMode);
    }

    public static OrderLineViewHolders.LineViewHolder createPriceHolder(Context context, ViewGroup parent) {
        return new OrderLineViewHolders.PriceOverrideHolder(context, parent);
    }

    /**
     * Shows price basis as a button, formula as text, price as a numeric input and quantity in the
     * fourth input.
     */
    private static class PriceOverrideHolder extends OrderLineViewHolders.BaseLineHolder {

        public PriceOverrideHolder(Context context, ViewGroup parent) {
            super(context, parent);
            // The flags are set in the constructor, before any bind, because the base setLine
            // reads them.
            detailsVisible = true;
            showPrices = false;
            showQtyControls = false;
        }

        @Override
        public void setLine(OrderLine line) {
            // The base bind first shows every detail slot and enables it by permission; this bind
            // then hides or relabels individual slots.
            super.setLine(line);

            OrderLineOverrides overrides = line.getLineOverrides();
            // The line must already carry overrides, which the session sets up for existing and
            // new lines.
            double priceOvr = overrides.getPrice();
            String basisOvr = overrides.getBasisName();
            String formulaOvr = overrides.getFormula();
            boolean priceChanged = line.getPriceOverride();

            // Price basis/formula
            heading1View.setText(R.string.basis_hdg);
            button1View.setVisibility(View.VISIBLE);
            button1View.setText(basisOvr);
            input1View.setVisibility(View.GONE);

            heading2View.setText(R.string.formula_hdg);
            input2View.setVisibility(View.VISIBLE);
            input2View.setText(formulaOvr);
            // Formula text is plain text with suggestions turned off.
            input2View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            value2View.setVisibility(View.GONE);

            heading3View.setText(R.string.price_hdg);
            input3View.setText(NumberFormatter.stripToNumeric(priceOvr));
            input3View.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            input4View.setText(NumberFormatter.formatInteger(overrides.getQuantity()));

            // The star marks a changed price. The base bind clears heading drawables each time, so
            // a recycled row does not keep an earlier line's star.
            if (priceChanged) {
                applyRequiredStyle(heading3View);
            }
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {

            // Price is 2 and quantity is 0, the same codes the cost holder uses. Formula is 5 and
            // basis is 6.
            switch (viewId) {

                case R.id.input3:
                    return 2;

                case R.id.input4:
                    return 0;

                case R.id.input2:
                    return 5;

                case R.id.button1:
                    return 6;

                default:
                    return super.getViewEventId(viewId);
            }
        }
    }

    /**
     * Shows the editable price, a read-only cost and an editable gross-profit figure, using either
     * COGS or commission values depending on cogsMode.
     */
    private static class CostHolder extends OrderLineViewHolders.BaseLineHolder {

        private final boolean cogsMode;

        public CostHolder(Context context, ViewGroup parent, boolean cogsMode) {
            super(context, parent);
            this.cogsMode = cogsMode;
            detailsVisible = true;
            showPrices = false;
            showQtyControls = false;
        }

        @Override
        public void setLine(OrderLine line) {
            super.setLine(line);

            OrderLineOverrides overrides = line.getLineOverrides();
            double priceOvr = overrides.getPrice();
            double cogs = line.getCogsCost();
            double cogsGP = overrides.getGpCogs();
            double comm = line.getCommCost();
            double commGP = overrides.getGpComm();
            boolean priceChanged = line.getPriceOverride();

            int costHdg;

            // Collapses both modes into one pair: comm holds the chosen cost and cogsGP the chosen
            // margin. In commission mode the commission values stay, and cogsGP takes commGP.
            if (cogsMode) {
                comm = cogs;
                costHdg = R.string.cogs_hdg;
            } else {
                cogsGP = commGP;
                costHdg = R.string.cost_hdg;
            }

            // A zero cost shows "---" for both cost and margin and disables margin editing. For
            // example, COGS mode with cost 0.0 shows "---" even when a margin value is stored.
            String costDetail = comm == 0.0 ? "---" : NumberFormatter.formatCurrency(comm);
            String marginDetail = comm == 0.0 ? "---" : NumberFormatter.formatOneDecimal(cogsGP);
            boolean marginEnabled = comm != 0.0;

            // Price
            heading1View.setText(R.string.price_hdg);
            input1View.setVisibility(View.VISIBLE);
            input1View.setText(NumberFormatter.stripToNumeric(priceOvr));
            input1View.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            button1View.setVisibility(View.GONE);

            // Cost
            heading2View.setText(costHdg);
            value2View.setVisibility(View.VISIBLE);
            value2View.setText(costDetail);
            input2View.setVisibility(View.GONE);

            heading3View.setText(R.string.gp_hdg);
            input3View.setText(marginDetail);
            // The margin input is enabled only when prices may be changed and a cost exists.
            input3View.setEnabled(editable && marginEnabled);
            input3View.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            input4View.setText(NumberFormatter.formatInteger(overrides.getQuantity()));

            if (priceChanged) {
                applyRequiredStyle(heading1View);
            }
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {

            switch (viewId) {

                case R.id.input1:
                    return 2;

                case R.id.input3:
                    // A margin edit reports 3 in COGS mode and 4 in commission mode.
                    return cogsMode ? 3 : 4;

                case R.id.input4:
                    return 0;

                default:
                    return super.getViewEventId(viewId);
            }

        }
    }

    /**
     * Used for note lines: it shows the description only, with all detail slots, prices and
     * quantity stepper hidden.
     */
    private static class PlainHolder extends OrderLineViewHolders.BaseLineHolder {
        public PlainHolder(Context context, ViewGroup parent) {
            super(context, parent);
            detailsVisible = false;
            showPrices = false;
            showQtyControls = false;
        }
    }

    private static class BaseLineHolder extends OrderLineViewHolders.LineViewHolder {

        /**
         * These defaults give the extended-price row; subclasses override them in their
         * constructors.
         */
        protected boolean detailsVisible = false;
        protected boolean showPrices = true;
        protected boolean showQtyControls = true;

        /**
         * Read once when the holder is built, so a change in permission affects only holders
         * created afterwards.
         */
        protected final boolean editable = SessionManager.canChangePrice();

        public BaseLineHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override
        public void setLine(OrderLine line) {
            super.setLine(line);

            OrderLineOverrides overrides = line.getLineOverrides();

            Resources res = context.getResources();

            String unitPrice = NumberFormatter.formatPrice(overrides.getPrice());
            String priceUom = line.getPriceUom();
            // The formatted price and its unit of measure fill the unit-price string, and that
            // result fills the short price label.
            String uprc = res.getString(R.string.short_price_label, res.getString(R.string.unit_price_value, unitPrice, priceUom));
            int qty = overrides.getQuantity();
            int qtyBasis = line.getPricePerQty();
            // pricePerQty is the quantity one price covers. With a price of 12.5, quantity 30 and
            // basis 10, that is 3 units and an extended price of 37.5. With basis 0 the full
            // quantity is used, giving 375.0.
            double fltQty = qtyBasis == 0 ? qty : (double)qty / qtyBasis;
            String eprc = res.getString(R.string.ext_price_label, NumberFormatter.formatCurrency(overrides.getPrice() * fltQty));

            // Product description
            prodDescView.setText(line.getProductDescription());

            // All detail slots are toggled together here; subclasses then hide the slot their mode
            // does not use.
            int visible = detailsVisible ? View.VISIBLE : View.GONE;

            heading1View.setVisibility(visible);
            heading2View.setVisibility(visible);
            heading3View.setVisibility(visible);
            input1View.setVisibility(visible);
            input2View.setVisibility(visible);
            input3View.setVisibility(visible);
            input4View.setVisibility(visible);
            button1View.setVisibility(visible);
            value2View.setVisibility(visible);
            qtyLabel.setVisibility(visible);

            // The check uses the line's own unit price, not the override, so lines with no
            // original price show neither price.
            boolean hasValue = line.getUnitPrice() != 0.0;

            // Unit Price
            unitPriceView.setVisibility(showPrices && hasValue ? View.VISIBLE : View.GONE);
            unitPriceView.setText(uprc);

            // Extended Price
            extPriceView.setVisibility(showPrices && hasValue ? View.VISIBLE : View.GONE);
            extPriceView.setText(eprc);

            // Quantity
            qtyInput.setText(NumberFormatter.formatInteger(qty));
            // Subclasses may narrow this further, as the cost holder does for the margin input.
            input1View.setEnabled(editable);
            input2View.setEnabled(editable);
            input3View.setEnabled(editable);
            button1View.setEnabled(editable);

            // Quantity controls
            qtyUpButton.setVisibility(showQtyControls ? View.VISIBLE : View.GONE);
            qtyDownButton.setVisibility(showQtyControls ? View.VISIBLE : View.GONE);
            qtyInput.setVisibility(showQtyControls ? View.VISIBLE : View.GONE);

            // Note lines have no note toggle. Other lines show it checked when their product
            // comment has text.
            if ("C".equals(line.getProductId())) {
                noteButton.setVisibility(View.GONE);
            } else {
                noteButton.setVisibility(View.VISIBLE);
                noteButton.setChecked(!StringUtils.isAnyBlank(overrides.getProductComment()));
            }

            // Removes any star left from an earlier bind; subclasses add it again after this call
            // when needed.
            clearDrawables(heading1View);
            clearDrawables(heading2View);
            clearDrawables(heading3View);
        }

        @Override
        protected void configureViewActions() {

            // Registers the generic slots, the basis and note buttons and the quantity stepper
            // with the base holder's watchers.
            super.configureViewActions();

            watchInput(input1View);
            watchInput(input2View);
            watchInput(input3View);
            watchInput(input4View);
            watchButton(button1View);
            watchButton(noteButton);
            watchQtyInput(qtyInput, qtyUpButton, qtyDownButton);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {

            switch (viewId) {

                // The quantity stepper input reports 0, the same code subclasses give the quantity
                // in the fourth input.
                case R.id.qty_input:
                    return 0;

                case R.id.note_button:
                    // undo the toggle's own state change; its checked state follows the line's comment
                    noteButton.setChecked(!noteButton.isChecked());
                    return 1;

                default:
                    return super.getViewEventId(viewId);
            }

        }
    }

    /**
     * Inflates the shared row layout, fills the annotated view fields by id, and keeps the bound
     * line and the context used for resources.
     */
    public static class LineViewHolder extends BaseViewHolder {

        @UIOutlet(viewId = R.id.prod_desc_view)
        protected TextView prodDescView;

        @UIOutlet(viewId = R.id.heading1)
        protected TextView heading1View;

        @UIOutlet(viewId = R.id.heading2)
        protected TextView heading2View;

        @UIOutlet(viewId = R.id.heading3)
        protected TextView heading3View;

        @UIOutlet(viewId = R.id.input1)
        protected EditText input1View;

        @UIOutlet(viewId = R.id.button1)
        protected Button button1View;

        @UIOutlet(viewId = R.id.input2)
        protected EditText input2View;

        @UIOutlet(viewId = R.id.value2)
        protected TextView value2View;

        @UIOutlet(viewId = R.id.input3)
        protected EditText input3View;

        @UIOutlet(viewId = R.id.input4)
        protected EditText input4View;

        @UIOutlet(viewId = R.id.qty_down_btn)
        protected ImageButton qtyDownButton;

        @UIOutlet(viewId = R.id.qty_up_btn)
        protected ImageButton qtyUpButton;

        @UIOutlet(viewId = R.id.qty_label)
        protected TextView qtyLabel;

        @UIOutlet(viewId = R.id.qty_input)
        protected EditText qtyInput;

        @UIOutlet(viewId = R.id.unit_price_view)
        protected TextView unitPriceView;

        @UIOutlet(viewId = R.id.ext_price_view)
        protected TextView extPriceView;

        @UIOutlet(viewId = R.id.note_button)
        protected ToggleButton noteButton;

        protected OrderLine line;
        protected Context context;

        public LineViewHolder(Context context, ViewGroup parent) {

            // The view is not attached here because the RecyclerView attaches row views itself.
            super(LayoutInflater.from(context).inflate(R.layout.list_item_ord_edit_item, parent, false));

            this.context = context;

            // The annotated fields are null until this injection runs, so it must happen before
            // any setLine.
            UIUtils.injectViews(itemView, this);
            setItemIsClickable(false);
        }

        public void setLine(OrderLine line) {
            this.line = line;
        }

        public OrderLine getLine() {
            return line;
        }

        protected void applyRequiredStyle(TextView view) {
            // Puts a star icon on the right edge of the heading and tints it red.
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
            UIUtils.tintCompoundDrawables(context, view, R.color.red_text);
        }

        protected void clearDrawables(TextView view) {
            view.setCompoundDrawables(null, null, null, null);
        }

    }

}
