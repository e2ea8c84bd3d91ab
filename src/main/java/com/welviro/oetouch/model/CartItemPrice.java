/*
 * Carries the reply to a repricing request line by line, and CartItemPriceList wraps the rows for
 * the SDK through ItemsResult. cartId is the only link from a row back to its line; nothing here
 * orders the rows or matches them. Every number is boxed, so callers must null-check before
 * unboxing. Nothing here derives one figure from another.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.util.List;

/**
 * Repriced cart line: cartId names the line it answers, followed by its price, costs, gross
 * profit, pricing basis and availability, and the default UOM, its quantity and the sell pack
 * used when an order line is turned into a cart line. Numbers are boxed and stay null when absent.
 */
public class CartItemPrice {

    /**
     * Same id as the cartId sent in CartItemPriceId for that line.
     */
    private String cartId;
    /**
     * price, unitPrice and pricePerQty arrive separately, and none is computed from the others
     * here.
     */
    private Double price;
    private String priceUom;
    private Double unitPrice;
    private Integer pricePerQty;
    /**
     * There are two cost sets, cogs and comm, each with its own gross profit and its own unit
     * cost.
     */
    private Double cogsCost;
    private Double commCost;
    /**
     * Stored as sent; it is not recomputed from price and cost when either changes.
     */
    private Double cogsGP;
    private Double commGP;
    /**
     * Nothing here checks that currentBasis is one of the entries in basisNames.
     */
    private String currentBasis;
    private String currentFormula;
    private Double unitCogsCost;
    private Double unitCommCost;
    /**
     * Stored and returned by reference, null when none are sent.
     */
    private List<String> basisNames;
    /**
     * An Integer code whose values are not defined here; null means none was sent.
     */
    private Integer availType;
    private String availComment;
    private String defaultUom;
    private Integer defaultQty;
    /**
     * Null when no sell pack is sent. Unboxing it in arithmetic, such as rounding a quantity to
     * whole packs, throws NullPointerException.
     */
    private Integer sellPackQty;
    /**
     * Kept apart from defaultUom and priceUom; the three can differ, and nothing here converts
     * between them.
     */
    private String lowestUom;

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getPriceUom() {
        return priceUom;
    }

    public void setPriceUom(String priceUom) {
        this.priceUom = priceUom;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Integer getPricePerQty() {
        return pricePerQty;
    }

    public void setPricePerQty(Integer pricePerQty) {
        this.pricePerQty = pricePerQty;
    }

    public Double getCogsCost() {
        return cogsCost;
    }

    public void setCogsCost(Double cogsCost) {
        this.cogsCost = cogsCost;
    }

    public Double getCommCost() {
        return commCost;
    }

    public void setCommCost(Double commCost) {
        this.commCost = commCost;
    }

    public Double getCogsGP() {
        return cogsGP;
    }

    public void setCogsGP(Double cogsGP) {
        this.cogsGP = cogsGP;
    }

    public Double getCommGP() {
        return commGP;
    }

    public void setCommGP(Double commGP) {
        this.commGP = commGP;
    }

    public String getCurrentBasis() {
        return currentBasis;
    }

    public void setCurrentBasis(String currentBasis) {
        this.currentBasis = currentBasis;
    }

    public String getCurrentFormula() {
        return currentFormula;
    }

    public void setCurrentFormula(String currentFormula) {
        this.currentFormula = currentFormula;
    }

    public Double getUnitCogsCost() {
        return unitCogsCost;
    }

    public void setUnitCogsCost(Double unitCogsCost) {
        this.unitCogsCost = unitCogsCost;
    }

    public Double getUnitCommCost() {
        return unitCommCost;
    }

    public void setUnitCommCost(Double unitCommCost) {
        this.unitCommCost = unitCommCost;
    }

    public List<String> getBasisNames() {
        return basisNames;
    }

    public void setBasisNames(List<String> basisNames) {
        this.basisNames = basisNames;
    }

    public Integer getAvailType() {
        return availType;
    }

    public void setAvailType(Integer availType) {
        this.availType = availType;
    }

    public String getAvailComment() {
        return availComment;
    }

    public void setAvailComment(String availComment) {
        this.availComment = availComment;
    }

    public String getDefaultUom() {
        return defaultUom;
    }

    public void setDefaultUom(String defaultUom) {
        this.defaultUom = defaultUom;
    }

    public Integer getDefaultQty() {
        return defaultQty;
    }

    public void setDefaultQty(Integer defaultQty) {
        this.defaultQty = defaultQty;
    }

    public Integer getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(Integer sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getLowestUom() {
        return lowestUom;
    }

    public void setLowestUom(String lowestUom) {
        this.lowestUom = lowestUom;
    }

    /**
     * The repriced lines; getItems returns them.
     */
    public static class CartItemPriceList implements ItemsResult<CartItemPrice> {

        /**
         * Null until set; getItems then returns null.
         */
        private List<CartItemPrice> items;

        @Override
        public List<CartItemPrice> getItems() {
            return items;
        }

        public void setItems(List<CartItemPrice> items) {
            this.items = items;
        }
    }
}
