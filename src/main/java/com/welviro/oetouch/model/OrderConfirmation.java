/*
 * Carries the three identifiers reported back for an order, its release id, order id and order
 * type, as plain strings with no parcel support or logic of their own.
 */
package com.welviro.oetouch.model;

public class OrderConfirmation {

    private String orderReleaseId;
    private String orderId;
    private String orderType;

    public String getOrderReleaseId() {
        return orderReleaseId;
    }

    public void setOrderReleaseId(String orderReleaseId) {
        this.orderReleaseId = orderReleaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
}
