/*
 * Plain holder for a product's available quantity, an associated date and an optional custom
 * message.
 */
package com.welviro.oetouch.model;

import java.util.Date;

public class ProductAvailability {

    /**
     * Primitive, so 0 when absent; the Date and message stay null instead.
     */
    private int quantity;
    private Date date;

    private String customMessage;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

}
