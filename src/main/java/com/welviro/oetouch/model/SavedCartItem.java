/*
 * Describes one line of a saved cart: product id and description, line number, quantity, UOM and
 * its quantity, unit price, price with its per-quantity count and UOM, sell pack quantity, a
 * comment and an image link. The nested SavedCart holds the list of such lines. Every field is
 * nullable and set without checks.
 */
package com.welviro.oetouch.model;

import java.util.List;

public class SavedCartItem {

    private String productId;
    private String productDescription;
    /**
     * Integer rather than int, as are the other counts here, so a missing value is null and must
     * be checked before unboxing.
     */
    private Integer lineItemNumber;
    private Integer quantity;
    /**
     * The line's uom and priceUom are separate fields and nothing here keeps them alike.
     */
    private String uom;
    private Integer uomQty;
    /**
     * Both prices are nullable Doubles; nothing here derives one from the other.
     */
    private Double unitPrice;
    private Double price;
    private Integer pricePerQty;
    private String priceUom;
    private Integer sellPackQty;
    private String comment;
    private String imageUrl;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public Integer getLineItemNumber() {
        return lineItemNumber;
    }

    public void setLineItemNumber(Integer lineItemNumber) {
        this.lineItemNumber = lineItemNumber;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public Integer getUomQty() {
        return uomQty;
    }

    public void setUomQty(Integer uomQty) {
        this.uomQty = uomQty;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getPricePerQty() {
        return pricePerQty;
    }

    public void setPricePerQty(Integer pricePerQty) {
        this.pricePerQty = pricePerQty;
    }

    public String getPriceUom() {
        return priceUom;
    }

    public void setPriceUom(String priceUom) {
        this.priceUom = priceUom;
    }

    public Integer getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(Integer sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Wraps the saved lines in one list; unlike the other list wrappers shown, it does not
     * implement ItemsResult.
     */
    public static class SavedCart {

        /**
         * Stored as given with no copy, so changes to a returned list reach this cart.
         */
        private List<SavedCartItem> savedCartItems;

        public List<SavedCartItem> getSavedCartItems() {
            return savedCartItems;
        }

        public void setSavedCartItems(List<SavedCartItem> savedCartItems) {
            this.savedCartItems = savedCartItems;
        }

    }

}
