/*
 * A login event: the fixed type "loggedIn" plus the customer identity passed on to the event
 * constructor.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsLoggedInEvent extends AnalyticsEvent {
    public AnalyticsLoggedInEvent(String customerId, String customerName, String homeBranch) {
        super("loggedIn", customerId, customerName, homeBranch);
    }
}
