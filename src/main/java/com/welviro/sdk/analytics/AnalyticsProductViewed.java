/*
 * Records that a product was viewed, with its id, description and the source it was viewed from,
 * plus the customer set at construction. These three values have getters only, so they stay fixed
 * after construction.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsProductViewed extends AnalyticsItem {
    private String productId;
    private String description;
    private String source;

    public AnalyticsProductViewed(String productId, String description, String source, String customerId, String customerName, String homeBranch) {
        this.productId = productId;
        this.description = description;
        this.source = source;
        setCustomer(new AnalyticsCustomer(customerId, customerName, homeBranch));
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }
}
