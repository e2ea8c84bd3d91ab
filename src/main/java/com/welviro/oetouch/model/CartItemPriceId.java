/*
 * Forms the request side of repricing: each CartItemPriceId carries a cart line's id, product and
 * quantity. CartItemPriceIdList bundles those lines with the ship branch into one body. The
 * CartItemPrice rows in the reply come back keyed by the same cartId.
 */
package com.welviro.oetouch.model;

import java.util.List;

/**
 * One cart line sent for repricing: the cart line id, the product and the quantity in base units.
 * The quantity is boxed, so a line sent without one leaves it out.
 */
public class CartItemPriceId {

    private String cartId;
    private String productId;
    /**
     * Counted in base units, so a line of 2 packs of 12 is sent as 24.
     */
    private Integer quantity;

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    /**
     * The lines to reprice and the branch to price them for (null for the default branch).
     */
    public static class CartItemPriceIdList {

        /**
         * Sent as given; nothing here checks for null, empty or duplicate cart ids.
         */
        private List<CartItemPriceId> items;
        private String shipBranch;

        public List<CartItemPriceId> getItems() {
            return items;
        }

        public void setItems(List<CartItemPriceId> items) {
            this.items = items;
        }

        public String getShipBranch() {
            return shipBranch;
        }

        public void setShipBranch(String shipBranch) {
            this.shipBranch = shipBranch;
        }
    }
}
