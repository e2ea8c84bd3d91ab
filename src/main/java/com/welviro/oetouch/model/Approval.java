/*
 * Holds one approval row plus the list wrapper the SDK reads through ItemsResult. date is a Date
 * while time stays the server's text, and nothing here merges the two, so showing the full moment
 * needs both. All fields are null until set.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.util.Date;
import java.util.List;

/**
 * An order approval request as listed for the approving user: its id, the date and time it was
 * sent (the time as the server formats it) and, once denied, the reason.
 */
public class Approval {

    private String approvalId;
    private Date date;
    private String time;
    private String denyReason;

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDenyReason() {
        return denyReason;
    }

    public void setDenyReason(String denyReason) {
        this.denyReason = denyReason;
    }

    /**
     * getItems and getApprovals return the same list.
     */
    public static class ApprovalList implements ItemsResult<Approval> {

        /**
         * Null until set; getItems then returns null rather than an empty list.
         */
        private List<Approval> approvals;

        public List<Approval> getApprovals() {
            return approvals;
        }

        public void setApprovals(List<Approval> approvals) {
            this.approvals = approvals;
        }

        @Override
        public List<Approval> getItems() {
            return approvals;
        }
    }
}
