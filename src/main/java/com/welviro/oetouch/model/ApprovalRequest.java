/*
 * Holds the product lines of one approval request; Item is a mutable bean with no logic. quantity
 * is a primitive int and reads 0 when absent. uomQty and price are boxed and stay null when
 * omitted, so callers must check them before unboxing. Base units for a line are quantity times
 * uomQty: for example, 3 with uomQty 12 makes 36.
 */
package com.welviro.oetouch.model;

import java.util.List;

/**
 * The products of one approval request, as the approver sees them.
 */
public class ApprovalRequest {

    /**
     * Null until set; it is stored and returned by reference.
     */
    private List<Item> products;

    public List<Item> getProducts() {
        return products;
    }

    public void setProducts(List<Item> products) {
        this.products = products;
    }

    /**
     * One requested product: quantity in uom, where one uom holds uomQty base units.
     */
    public static class Item {

        private String productId;
        private String url;
        private String description;
        private int quantity;
        private String uom;
        /**
         * Unboxing null here, as in quantity * uomQty, throws NullPointerException.
         */
        private Integer uomQty;
        /**
         * Null means no price was sent, which differs from a price of 0.
         */
        private Double price;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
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

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }
    }
}
