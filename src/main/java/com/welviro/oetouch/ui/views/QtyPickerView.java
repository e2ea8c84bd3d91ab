/*
 * Shows an item's quantity, followed by its unit when one is set, on a middle button between up
 * and down buttons, all three wired to this view's onClick. Up and down change the quantity of the
 * current QtyPickerItem in place by one and report the change through the callbacks. The middle
 * button asks the callbacks to show a quantity dialog. setItem must be called before clicks have
 * any effect, and setCallbacks must be called for changes and dialog requests to reach anyone.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.util.StringUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * A control for showing and adjusting an item's quantity, with up and down buttons and a
 * button that opens a quantity dialog.
 */
public class QtyPickerView extends LinearLayout implements View.OnClickListener {

    /**
     * An item shown in the qty picker.
     */
    public static class QtyPickerItem {
        /**
         * Public mutable fields: adjustQuantity writes quantity straight into the object passed to
         * setItem, so the caller's copy changes too.
         */
        public String description;
        public String imageUrl;
        public int quantity;
        public String uom;
        public List<ProductUOMTable.UOM> uomChoices;
        public Object itemTag;
    }

    public interface QtyPickerViewCallbacks {
        public void onQtyChanged(QtyPickerItem item, boolean fromDialog);
        public void showQtyPickerDialog(QtyPickerItem item);
        public QtyPickerItem getNextitem(QtyPickerItem item);
        public QtyPickerItem getPreviousItem(QtyPickerItem item);
    }

    private Button editQtyButton;
    private QtyPickerViewCallbacks callbacks;
    private QtyPickerItem item;

    public QtyPickerView(Context context) {
        this(context, null);
    }

    public QtyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.view_qty_picker, this, true);

        // The casts require the inflated layout to provide these ids with exactly these widget
        // types.
        editQtyButton = (Button) findViewById(R.id.edit_qty_btn);
        configureButton(editQtyButton);
        configureButton((ImageButton) findViewById(R.id.qty_up_btn));
        configureButton((ImageButton) findViewById(R.id.qty_down_btn));
    }

    public void setCallbacks(QtyPickerViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setItem(QtyPickerItem item) {
        this.item = item;
        updateDisplay();
    }

    @Override
    public void onClick(View view) {
        // Clicks arriving before setItem are ignored, since every branch reads item.
        if (item != null) {
            switch (view.getId()) {
                case R.id.qty_up_btn:
                    adjustQuantity(1);
                    break;
                case R.id.qty_down_btn:
                    adjustQuantity(-1);
                    break;
                case R.id.edit_qty_btn:
                    showQtyDialog();
                    break;
            }
        }
    }

    private void configureButton(Button button) {
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setOnClickListener(this);
    }

    private void configureButton(ImageButton button) {
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setOnClickListener(this);
    }

    /**
     * The label is set only here, and only setItem calls this method. After an up or down tap the
     * text changes only when setItem runs again.
     */
    private void updateDisplay() {
        String portion1 = NumberFormatter.formatInteger(item.quantity);
        // A non-blank unit follows after one space, e.g. formatted quantity 12 and unit CS give
        // "12 CS". Otherwise the formatted quantity is shown alone.
        String text = !StringUtils.isAnyBlank(item.uom) ? String.format("%s %s", portion1, item.uom)
                : portion1;
        editQtyButton.setText(text);
    }

    private void adjustQuantity(int change) {
        int newQuantity = item.quantity + change;
        // When credits are allowed, quantities may drop below zero. Otherwise, at 0 a down tap
        // gives -1, which is clamped back to 0.
        if (!SessionManager.canUseCredits())
            newQuantity = Math.max(0, newQuantity); // no negative qty
        // Fires only on a real change, so the clamped case at 0 reports nothing. fromDialog is
        // false to mark a button change.
        if (newQuantity != item.quantity) {
            item.quantity = newQuantity;
            if (callbacks != null)
                callbacks.onQtyChanged(item, false);
        }
    }

    private void showQtyDialog() {
        if (item != null && callbacks != null)
            callbacks.showQtyPickerDialog(item);
    }

}
