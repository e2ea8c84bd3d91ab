/*
 * Holds reorder data for a product: the last order date, price and quantity, a suggested quantity
 * and a hit count.
 */
package com.welviro.oetouch.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class ReorderPadInfo {

    private Date lastDate;
    /**
     * Primitive doubles, so each reads 0.0 when absent; only the date and hits can be null.
     */
    private double lastPrice;
    private double lastQty;
    private double suggestedQty;
    private Integer hits;

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public double getLastQty() {
        return lastQty;
    }

    public void setLastQty(double lastQty) {
        this.lastQty = lastQty;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public double getSuggestedQty() {
        return suggestedQty;
    }

    /**
     * Only this setter is annotated, so input is read from the suggQty key.
     */
    @JsonProperty("suggQty")
    public void setSuggestedQty(double suggestedQty) {
        this.suggestedQty = suggestedQty;
    }

    public Integer getHits() {
        return hits;
    }

    public void setHits(Integer hits) {
        this.hits = hits;
    }

}
