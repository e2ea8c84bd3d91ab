/*
 * Holds the in-progress edits for one order release: the release itself, a working copy of the
 * header overrides, a pending comment, a product line being added, and lines marked for deletion.
 * setRelease resets all pending edits and seeds overrides on the order and on each of its lines
 * from their current values. Header editing follows createOverrides, then changes, then
 * commitOverrides or discardOverrides, and getOrderOverrides prefers the working copy while one
 * exists. The comment and the new line are handed off once through the take methods. saveToBundle
 * and restoreFromBundle persist the whole state under fixed keys.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;

import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderLineOverrides;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderEditSession {

    private OrderRelease release;
    private OrderOverrides orderOverrides;
    private String comment;
    private OrderLine newLine;
    private List<OrderLine> deletedLines;

    /**
     * Only non-null values are written, and deleted lines only when the list is non-empty. A
     * restore therefore reads absent keys as null.
     */
    public void saveToBundle(Bundle bundle) {
        if (release != null) {
            bundle.putParcelable("OrderEdits_order", release);
        }
        if (orderOverrides != null) {
            bundle.putParcelable("OrderEdits_hdr", orderOverrides);
        }
        if (comment != null) {
            bundle.putString("OrderEdits_cmt", comment);
        }
        if (newLine != null) {
            bundle.putParcelable("OrderEdits_prd", newLine);
        }
        if (CollectionUtils.isNotEmpty(deletedLines)) {
            bundle.putParcelableArrayList("OrderEdits_del", CollectionUtils.toArrayList(deletedLines));
        }
    }

    /**
     * Each field is overwritten, including with null when its key is missing. A null deleted list
     * still reads as empty through getDeletedLines.
     */
    public void restoreFromBundle(Bundle bundle) {

        release = bundle.getParcelable("OrderEdits_order");
        orderOverrides = bundle.getParcelable("OrderEdits_hdr");
        comment = bundle.getString("OrderEdits_cmt");
        newLine = bundle.getParcelable("OrderEdits_prd");
        deletedLines = bundle.getParcelableArrayList("OrderEdits_del");
    }

    public OrderRelease getRelease() {
        return release;
    }

    /**
     * Setting a release always discards any working overrides, comment, new line and deleted
     * lines, even when the same release is set again.
     */
    public void setRelease(OrderRelease release) {

        this.release = release;

        orderOverrides = null;
        comment = null;
        newLine = null;
        deletedLines = null;

        if (this.release == null) {
            return;
        }

        // The release is assumed to have an order, because its fields are read without a null
        // check.
        Order order = this.release.getOrder();

        //build initial header opverrides

        OrderOverrides overrides = new OrderOverrides();
        // Header overrides start as the order's current values, so an unchanged field equals the
        // original. The requested date becomes the required date.
        overrides.setCustomerPo(order.getCustomerPo());
        overrides.setReleaseNumber(order.getReleaseNumber());
        overrides.setRequiredDate(order.getRequestedDate());
        overrides.setOrderStatus(order.getOrderStatus());
        overrides.setShipVia(order.getShipVia());
        overrides.setShippingInstructions(order.getShippingInstructions());
        overrides.setInternalNotes(order.getInternalNotes());
        order.setOrderOverrides(overrides);

        // build initial line overrides

        if (CollectionUtils.isNotEmpty(this.release.getOrderLines())) {
            // Every existing line gets overrides seeded from its current values, with the
            // clear-price and delete flags off.
            for (OrderLine line : this.release.getOrderLines()) {
                OrderLineOverrides lovr = new OrderLineOverrides();

                lovr.setBasisName(line.getBasisName());
                lovr.setClearPrice(false);
                lovr.setDeleteProduct(false);
                lovr.setFormula(line.getFormula());
                lovr.setLineItemId(line.getLineItemId());
                lovr.setPrice(line.getUnitPrice());
                lovr.setProductComment(line.getProductComment());
                // The cast truncates a fractional order quantity, so 2.7 becomes 2.
                lovr.setQuantity((int) line.getOrderQuantity());
                lovr.setGpCogs(line.getGpCogs());
                lovr.setGpComm(line.getGpComm());

                line.setLineOverrides(lovr);
            }
        }
    }

    public Order getOrder() {
        return release == null ? null : release.getOrder();
    }

    /**
     * Edits go to a copy, so the order keeps its committed overrides until commitOverrides. This
     * relies on the order's overrides being set, as setRelease does. Without an order, a blank
     * overrides object is used.
     */
    public OrderOverrides createOverrides() {

        Order order = getOrder();

        if (order != null) {
            orderOverrides = order.getOrderOverrides().copy();
        } else {
            orderOverrides = new OrderOverrides();
        }

        return orderOverrides;
    }

    public void commitOverrides() {

        // The working copy replaces the order's overrides. It is cleared in every case, so edits
        // made with no release are dropped.
        if (orderOverrides != null && release != null) {
            Order order = release.getOrder();
            if (order != null) {
                order.setOrderOverrides(orderOverrides);
            }
        }

        orderOverrides = null;
    }

    public void discardOverrides() {
        orderOverrides = null;
    }

    /**
     * Returns the working copy if one exists, then the order's committed overrides, then null.
     * With no copy, callers that change the returned object change the order's overrides directly.
     */
    public OrderOverrides getOrderOverrides() {

        if (orderOverrides != null) {
            return orderOverrides;
        } else if (release != null) {
            Order order = release.getOrder();
            if (order != null) {
                return order.getOrderOverrides();
            }
        }

        return null;
    }

    public void setComment(String value) {
        comment = value;
    }

    /**
     * One-shot hand-off: the comment is cleared, so a second call returns null.
     */
    public String takeComment() {
        String temp = comment;
        comment = null;
        return temp;
    }

    /**
     * The new line uses the line id "N", an order quantity of zero and the available quantity as
     * its ship quantity. Its overrides start with the available quantity, so with 12 available the
     * override quantity is 12. orderUom must not be null.
     */
    public void startNewLine(String productId, String description, String thumbUrl, int qtyAvailable, ProductUOMTable.UOM orderUom) {

        newLine = new OrderLine();
        newLine.setLineItemId("N");
        newLine.setProductId(productId);
        newLine.setProductDescription(description);
        newLine.setOrderQuantity(0.0);
        newLine.setOrderUom(orderUom.getUom());
        newLine.setShipQuantity(qtyAvailable);
        newLine.setThumbnailURL(thumbUrl);

        OrderLineOverrides lineOverrides = new OrderLineOverrides();
        lineOverrides.setLineItemId(newLine.getLineItemId());
        lineOverrides.setQuantity(qtyAvailable);
        newLine.setLineOverrides(lineOverrides);
    }

    /**
     * One-shot hand-off: after this call the session no longer holds the new line.
     */
    public OrderLine takeNewLine() {

        OrderLine temp = newLine;
        newLine = null;

        return temp;
    }

    /**
     * Null lines are ignored. The list is created on the first add, and duplicates are kept.
     */
    public void addDeletedLine(OrderLine line) {

        if (line != null) {
            if (deletedLines == null) {
                deletedLines = new ArrayList<>();
            }

            deletedLines.add(line);
        }
    }

    public List<OrderLine> getDeletedLines() {
        // Never returns null. When lines exist, the session's own list is returned, not a copy.
        return deletedLines != null ? deletedLines : Collections.<OrderLine>emptyList();
    }

}
