/*
 * Carries the customer identity (id, name, home branch) attached to analytics items. Each item
 * type builds one through the three-argument constructor, using its own constructor arguments.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsCustomer {
    private String customerId;
    private String customerName;
    private String homeBranch;

    /**
     * Delegates with all three values null, so an instance made this way has no customer data
     * until the setters run.
     */
    public AnalyticsCustomer() {
        this(null, null, null);
    }

    public AnalyticsCustomer(String customerId, String customerName, String homeBranch) {
        this.customerId = customerId;
        this.customerName = customerName;
        this.homeBranch = homeBranch;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getHomeBranch() {
        return homeBranch;
    }

    public void setHomeBranch(String homeBranch) {
        this.homeBranch = homeBranch;
    }
}
