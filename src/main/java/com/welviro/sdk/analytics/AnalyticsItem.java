/*
 * Base shape shared by events, transactions, search terms and product views: app id, user, device
 * and customer. AnalyticsTracker fills app id, user and device just before posting, while
 * subclasses set the customer in their constructors.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsItem {
    private String appId;
    private AnalyticsUser user;
    private AnalyticsDevice device;
    private AnalyticsCustomer customer;

    public AnalyticsItem() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public AnalyticsUser getUser() {
        return user;
    }

    public void setUser(AnalyticsUser user) {
        this.user = user;
    }

    public AnalyticsDevice getDevice() {
        return device;
    }

    public void setDevice(AnalyticsDevice device) {
        this.device = device;
    }

    public AnalyticsCustomer getCustomer() {
        return customer;
    }

    public void setCustomer(AnalyticsCustomer customer) {
        this.customer = customer;
    }
}
