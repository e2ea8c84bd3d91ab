/*
 * Plain holder for a product's price figures: price, unit price, list price, the UOM the price is
 * quoted in and a pricePerQty count. All fields are nullable and set without checks.
 */
package com.welviro.oetouch.model;

public class ProductPrice {

    private Double price;
    private Double unitPrice;
    private String uom; // Price UOM
    /**
     * Nullable Integer, so callers must check for null before unboxing.
     */
    private Integer pricePerQty;
    private Double listPrice;

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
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

    public Double getListPrice() {
        return listPrice;
    }

    public void setListPrice(Double listPrice) {
        this.listPrice = listPrice;
    }

}
