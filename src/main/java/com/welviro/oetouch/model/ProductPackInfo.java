/*
 * Plain holder for a product's sell pack quantity and the UOM name it is counted in; the quantity
 * is a primitive int, so it reads 0 when never set.
 */
package com.welviro.oetouch.model;

public class ProductPackInfo {

    private int sellPackQty;
    private String sellPackUOM;

    public int getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(int sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getSellPackUOM() {
        return sellPackUOM;
    }

    public void setSellPackUOM(String sellPackUOM) {
        this.sellPackUOM = sellPackUOM;
    }

}
