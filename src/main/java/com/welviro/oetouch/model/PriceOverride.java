/*
 * Plain holder for a price or GP override on one product, customer and branch line, with fields
 * for the updated figures, an allowed flag and a message. It has getters and setters only, with no
 * checks, so any combination of nulls can be stored.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class PriceOverride {

    private String productId;
    private String customerId;
    private String branchId;
    /**
     * Primitive, so it reads 0 when never set or absent from JSON, unlike the nullable Double
     * fields below.
     */
    private int quantity;
    /**
     * Boxed Doubles, so null can mark a value that was never supplied, distinct from 0.0.
     */
    private Double priceOverride, gpOverride, cost;
    private String formula, basis;
    private Double updatedPrice, updatedGP, updatedUnitPrice;
    /**
     * Kept as strings; nothing here parses or checks them.
     */
    private String releaseId, lineItemId;

    /**
     * Primitive, so it is false until set.
     */
    private boolean changeAllowed;
    private String message;

    @JsonIgnore
    private long cartItemId;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * Nullable like the other updated values, so callers must check before unboxing.
     */
    public Double getUpdatedUnitPrice() {
        return updatedUnitPrice;
    }

    public void setUpdatedUnitPrice(Double updatedUnitPrice) {
        this.updatedUnitPrice = updatedUnitPrice;
    }

    public Double getUpdatedGP() {
        return updatedGP;
    }

    public void setUpdatedGP(Double updatedGP) {
        this.updatedGP = updatedGP;
    }

    public Double getUpdatedPrice() {
        return updatedPrice;
    }

    public void setUpdatedPrice(Double updatedPrice) {
        this.updatedPrice = updatedPrice;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getBasis() {
        return basis;
    }

    public void setBasis(String basis) {
        this.basis = basis;
    }

    public Double getGpOverride() {
        return gpOverride;
    }

    public void setGpOverride(Double gpOverride) {
        this.gpOverride = gpOverride;
    }

    public Double getPriceOverride() {
        return priceOverride;
    }

    public void setPriceOverride(Double priceOverride) {
        this.priceOverride = priceOverride;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(long cartItemId) {
        this.cartItemId = cartItemId;
    }

}
