package com.welviro.oetouch.model;

/**
 * Body of the request that submits an order for approval. No fields are set by the app.
 */
public class ApprovalRequestSubmittal {
}
