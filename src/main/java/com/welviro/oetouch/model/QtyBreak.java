/*
 * Holds one quantity price break: a break point, a price with its UOM and an extPrice value. It
 * extends JsonParcelable and supplies a Parcelable.Creator for Android.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class QtyBreak extends JsonParcelable {

    // Creator for rebuilding a QtyBreak from a Parcel, excluded from JSON by @JsonIgnore.
    @JsonIgnore
    public static Parcelable.Creator<QtyBreak> CREATOR = createCreator(QtyBreak.class);

    // Kept as text, not a number, so nothing here compares or orders breaks.
    private String breakPoint;
    // Both prices are nullable Doubles, so a missing figure is null rather than 0.0.
    private Double price;
    private String priceUom;
    private Double extPrice;

    public String getBreakPoint() {
        return breakPoint;
    }

    public void setBreakPoint(String breakPoint) {
        this.breakPoint = breakPoint;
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

    public Double getExtPrice() {
        return extPrice;
    }

    public void setExtPrice(Double extPrice) {
        this.extPrice = extPrice;
    }

}
