/*
 * Holds an order-approval record: an approval id, the transaction it covers and a status string.
 * The tracker builds one and posts it as the request body.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsApproval {
    private String approvalId;
    private AnalyticsTransaction transaction;
    /**
     * AnalyticsTracker.trackOrderApproval sets this to "pending" and reuses the transaction's id
     * as approvalId.
     */
    private String status;

    public AnalyticsApproval() {
    }

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public AnalyticsTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(AnalyticsTransaction transaction) {
        this.transaction = transaction;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
