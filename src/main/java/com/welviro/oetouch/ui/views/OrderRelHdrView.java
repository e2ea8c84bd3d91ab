/*
 * A TabHost header for an order release. At construction it inflates its layout, injects its
 * annotated view fields and builds three tab specs once. setOrder rebuilds the tabs on every call:
 * the totals tab is always added, while the instructions and signature tabs are added only when
 * the order has non-blank values for them. The tab strip is shown only when two or more tabs
 * exist. Amounts appear as currency, or as dashes when the salesperson settings hide amounts, and
 * the signature is decoded from a Base64 image string.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

/**
 * Header of the order release detail, with tabs for the order totals, the shipping
 * instructions and the signature.
 */
public class OrderRelHdrView extends TabHost {

    /**
     * Tags identify each tab within this host, so they must stay distinct.
     */
    private static final String TAG_TOTS = "totals";
    private static final String TAG_INSTRS = "instructions";
    private static final String TAG_SIG = "signature";

    @UIOutlet(viewId = android.R.id.tabs)
    private TabWidget tabs;
    @UIOutlet(viewId = R.id.ord_totals_content)
    private View totalsContentView;
    @UIOutlet(viewId = R.id.ord_sig_view)
    private ImageView signatureView;
    @UIOutlet(viewId = R.id.ord_freight_view)
    private TextView freightView;
    @UIOutlet(viewId = R.id.ord_total_view)
    private TextView totalView;
    @UIOutlet(viewId = R.id.ord_discount_view)
    private TextView discountView;
    @UIOutlet(viewId = R.id.ord_subtol_view)
    private TextView subtotalView;
    @UIOutlet(viewId = R.id.ord_tax_view)
    private TextView taxView;
    @UIOutlet(viewId = R.id.ord_instrs_view)
    private RuledEditText instructionsView;
    @UIOutlet(viewId = R.id.ord_handling_view)
    private TextView handlingView;

    /**
     * Built once in baseInit and re-added by setOrder, so the same spec objects are reused across
     * calls.
     */
    private TabHost.TabSpec totalsTab;
    private TabHost.TabSpec instrsTab;
    private TabHost.TabSpec sigTab;

    public OrderRelHdrView(Context context) {
        super(context);
        baseInit(context);
    }

    public OrderRelHdrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseInit(context);
    }

    private void baseInit(Context context) {
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this host before
        // injectViews runs over it.
        inf.inflate(R.layout.view_order_rel_hdr, this, true);

        UIUtils.injectViews(this, this);

        // TabHost.setup() must run before any tab is added. It looks up the tab widget and tab
        // content frame by their standard ids, which the inflated layout must therefore supply.
        setup();

        totalsTab = newTabSpec(TAG_TOTS);
        totalsTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_totals));
        // Passing an id makes an existing child view the tab's page rather than creating a new
        // one.
        totalsTab.setContent(R.id.ord_totals_content);

        instrsTab = newTabSpec(TAG_INSTRS);
        instrsTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_instrs));
        instrsTab.setContent(R.id.ord_instrs_view);

        sigTab = newTabSpec(TAG_SIG);
        sigTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_sig));
        sigTab.setContent(R.id.ord_sig_view);
    }

    /**
     * Sets the data display of this view.
     *
     * @param release the order release summary values to use.
     */
    public void setOrder(OrderRelease release) {
        // Clearing first keeps repeated calls from piling up duplicate tabs, and adding totals
        // first places it at index 0.
        clearAllTabs();
        addTab(totalsTab);

        // With a null release, or a release without an order, every amount stays 0 and both
        // strings stay null. Only the totals tab then appears, showing zeros or dashes.
        double subtotal = 0, tax = 0, freight = 0, handling = 0, disc = 0, total = 0;
        String instrs = null, signature = null;

        Order ord = release != null ? release.getOrder() : null;
        if (ord != null) {
            subtotal = ord.getSubtotalAmount();
            tax = ord.getTaxAmount();
            freight = ord.getFreightAmount();
            handling = ord.getHandlingAmount();
            disc = ord.getDiscountAmount();
            total = ord.getTotal();
            instrs = ord.getShippingInstructions();
            signature = ord.getSignature();
        }

        displayTotals(subtotal, tax, freight, handling, disc, total);

        // Example: instructions present and signature blank give tabCount 2, so the strip is
        // visible. Both blank give 1, so the strip is gone.
        int tabCount = 1;
        boolean hasInstructions = !StringUtils.isAnyBlank(instrs);
        if (hasInstructions) {
            tabCount += 1;
            addTab(instrsTab);
        }
        // Runs even when the tab was not added, so a view still holding an earlier order's
        // instructions is hidden and refilled.
        displayInstructions(instrs);

        boolean hasSignature = !StringUtils.isAnyBlank(signature);
        if (hasSignature) {
            tabCount += 1;
            addTab(sigTab);
        }
        // Same as for the instructions: a blank signature hides the image view and drops any
        // bitmap left from a previous order.
        displaySignature(signature);

        boolean hasMultiTabs = tabCount > 1;
        tabs.setVisibility(hasMultiTabs ? VISIBLE : GONE);
    }

    private void displayTotals(double subtotal, double tax, double freight, double handling, double disc, double total) {
        // The settings are read on every call, so a change to amount hiding shows the next time
        // setOrder runs.
        if (SalespersonPrefs.loadSettings(subtotalView.getContext()).isHidingAmounts()) {
            // Check to see if the salesperson is hiding amounts
            subtotalView.setText("---");
            taxView.setText("---");
            freightView.setText("---");
            handlingView.setText("---");
            totalView.setText("---");
            discountView.setText("---");
        } else {
            subtotalView.setText(NumberFormatter.formatCurrency(subtotal));
            taxView.setText(NumberFormatter.formatCurrency(tax));
            freightView.setText(NumberFormatter.formatCurrency(freight));
            handlingView.setText(NumberFormatter.formatCurrency(handling));
            totalView.setText(NumberFormatter.formatCurrency(total));
            discountView.setText(NumberFormatter.formatCurrency(disc));
        }
    }

    private void displayInstructions(String instrs) {
        instructionsView.setVisibility(StringUtils.isAnyBlank(instrs) ? GONE : VISIBLE);
        instructionsView.setText(instrs);
        // TYPE_NULL turns off text input, so the field only displays the instructions.
        instructionsView.setInputType(EditorInfo.TYPE_NULL);
    }

    private void displaySignature(String signature) {
        // Display the signature
        if (StringUtils.isAnyBlank(signature)) {
            signatureView.setVisibility(GONE);
            signatureView.setImageBitmap(null);
        } else {
            // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
            // returns null for bytes it cannot read as an image, which leaves the view visible but
            // empty.
            byte[] sigBuffer = Base64.decode(signature, Base64.DEFAULT);
            Bitmap sigImg = BitmapFactory.decodeByteArray(sigBuffer, 0, sigBuffer.length);
            signatureView.setVisibility(VISIBLE);
            signatureView.setImageBitmap(sigImg);
        }
    }

}
