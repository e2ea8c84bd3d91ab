/*
 * Holds the order-header fields a user can change, namely customer PO, release number, required
 * date, ship via, status, shipping instructions and internal notes, as a parcelable object filled
 * through setters. copy produces a new instance with the same seven values, so later setter calls
 * on the copy leave the source's fields as they were.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class OrderOverrides extends JsonParcelable {
	
    @JsonIgnore
    public static final Parcelable.Creator<OrderOverrides> CREATOR = createCreator(OrderOverrides.class);
	
	private String customerPo;
	private String releaseNumber;
	private Date requiredDate;
	private String shipVia;
	private String orderStatus;
	private String shippingInstructions;
	private String internalNotes;
	
	public String getCustomerPo() {
		return customerPo;
	}
	public void setCustomerPo(String customerPo) {
		this.customerPo = customerPo;
	}
	public String getReleaseNumber() {
		return releaseNumber;
	}
	public void setReleaseNumber(String releaseNumber) {
		this.releaseNumber = releaseNumber;
	}
	public Date getRequiredDate() {
		return requiredDate;
	}
	public void setRequiredDate(Date requiredDate) {
		this.requiredDate = requiredDate;
	}
	public String getShipVia() {
		return shipVia;
	}
	public void setShipVia(String shipVia) {
		this.shipVia = shipVia;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	public String getShippingInstructions() {
		return shippingInstructions;
	}
	public void setShippingInstructions(String shippingInstructions) {
		this.shippingInstructions = shippingInstructions;
	}
	public String getInternalNotes() {
		return internalNotes;
	}
	public void setInternalNotes(String internalNotes) {
		this.internalNotes = internalNotes;
	}
	
	/**
	 * Field-by-field assignment, so these seven fields are the only state carried over; a field
	 * added to this class must be added here too or copies will lose it.
	 */
	public OrderOverrides copy() {
		OrderOverrides copy = new OrderOverrides();
		copy.customerPo = this.customerPo;
		copy.releaseNumber = this.releaseNumber;
		// The Date reference is shared, not cloned: calling setTime on one object's requiredDate
		// also changes the other's.
		copy.requiredDate = this.requiredDate;
		copy.shipVia = this.shipVia;
		copy.orderStatus = this.orderStatus;
		copy.shippingInstructions = this.shippingInstructions;
		copy.internalNotes = this.internalNotes;
		return copy;
	}
	
}
