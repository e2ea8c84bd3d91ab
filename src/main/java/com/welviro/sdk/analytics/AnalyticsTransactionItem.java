/*
 * Fixed line item of a transaction, holding product id, name, line, quantity and unit price.
 * AnalyticsTransaction.addProduct creates it, and it is serialized inside the transaction's items
 * list.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsTransactionItem {
    private final String productId;
    private final String productName;
    private final String productLine;
    private final Integer quantity;
    /**
     * Unlike the transaction's revenue, the price is kept exactly as given and is not scaled to
     * hundredths.
     */
    private final Double unitPrice;

    public AnalyticsTransactionItem(String productId, String productName, String productLine, Integer quantity, Double unitPrice) {
        this.productId = productId;
        this.productName = productName;
        this.productLine = productLine;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductLine() {
        return productLine;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }
}
