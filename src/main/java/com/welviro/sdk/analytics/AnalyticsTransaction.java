/*
 * Models an order: id, branch, revenue, location and a growing list of line items, with the
 * customer attached at construction. The scalar values are final, and only the item list changes
 * afterwards, through addProduct or the list that getItems returns. AnalyticsTracker sends it
 * either on its own or nested in an approval.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

@JsonModel
public class AnalyticsTransaction extends AnalyticsItem {
    private final String transactionId;
    private final String branch;
    /**
     * An int of hundredths, so revenue must be non-null to be unboxed, and only amounts up to
     * 2147483647 hundredths fit.
     */
    private final Integer revenue;
    private final String city;
    private final String state;
    private final String country;
    private final List<AnalyticsTransactionItem> items;

    public AnalyticsTransaction(String transactionId, String customerId, String customerName, String homeBranch, String branch, Double revenue, String city, String state, String country) {
        this.transactionId = transactionId;
        this.branch = branch;
        // Stored in hundredths. For example, 12.5 becomes 1250. Any fraction of a hundredth is
        // rounded to the nearest hundredth.
        this.revenue = (int) Math.round(revenue * 100);
        this.city = city;
        this.state = state;
        // When StringUtils.isAnyBlank reports the country as blank, "US" is stored instead.
        this.country = StringUtils.isAnyBlank(country) ? "US" : country;
        // Starts empty, and getItems returns this same list instead of a copy.
        this.items = new ArrayList<AnalyticsTransactionItem>();
        setCustomer(new AnalyticsCustomer(customerId, customerName, homeBranch));
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBranch() {
        return branch;
    }

    public Integer getRevenue() {
        return revenue;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public List<AnalyticsTransactionItem> getItems() {
        return items;
    }

    /**
     * Appends without checking for a repeated productId, so adding the same product twice gives
     * two lines.
     */
    public void addProduct(String productId, String productName, String productLine, Integer quantity, Double unitPrice) {
        items.add(new AnalyticsTransactionItem(productId, productName, productLine, quantity, unitPrice));
    }
}
