/*
 * Gathers everything sent when placing an order: customer, who ordered it and how to reach them,
 * shipping address, PO and release numbers, dates, shipping and branch details, bid follow-up data
 * and the order lines. Whether it is a bid is decided solely by orderStatus through isBid. copy
 * builds a new submittal that duplicates the header fields and keeps only lines with a nonzero
 * quantity, and the JsonIgnore on getOrderTotal keeps the total out of the written JSON.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents an order submittal, used both for bids and for orders.
 */
public class OrderSubmittal extends JsonParcelable {
	
    /**
     * Created from the class by createCreator so submittals can pass through a Parcel.
     */
    @JsonIgnore
    public static final Parcelable.Creator<OrderSubmittal> CREATOR = createCreator(OrderSubmittal.class);

	private String customerId;
	private String orderByFirstName;
	private String orderByLastName;
	private String orderByPhone;
	private String orderByEmail;
	private String orderByOverride;
	private String orderByContact;
	private Address shippingAddress;
	private String customerPo;
	private String releaseNumber;
	private Date requiredDate;
	private String shipVia;
	private String shipInstr;
	private String internalNotes;
	private String homeBranch;
	private String orderStatus;
	private String shipBranch;
	private Date bidFollowupDate;
	private String bidFollowupNotes;
	private List<OrderLine> orderLines;
	/**
	 * orderTotal is not carried over by copy, so a copied submittal reads 0.0 here until
	 * setOrderTotal is called.
	 */
	private double orderTotal;
	
	
	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getOrderByFirstName() {
		return orderByFirstName;
	}

	public void setOrderByFirstName(String orderByFirstName) {
		this.orderByFirstName = orderByFirstName;
	}

	public String getOrderByLastName() {
		return orderByLastName;
	}

	public void setOrderByLastName(String orderByLastName) {
		this.orderByLastName = orderByLastName;
	}

	public String getOrderByPhone() {
		return orderByPhone;
	}

	public void setOrderByPhone(String orderByPhone) {
		this.orderByPhone = orderByPhone;
	}

	public String getOrderByEmail() {
		return orderByEmail;
	}

	public void setOrderByEmail(String orderByEmail) {
		this.orderByEmail = orderByEmail;
	}
	
	public String getOrderByOverride() {
		return orderByOverride;
	}

	public void setOrderByOverride(String orderByOverride) {
		this.orderByOverride = orderByOverride;
	}

	public String getOrderByContact() {
		return orderByContact;
	}

	public void setOrderByContact(String orderByContact) {
		this.orderByContact = orderByContact;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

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

	public String getShipInstr() {
		return shipInstr;
	}

	public void setShipInstr(String shipInstr) {
		this.shipInstr = shipInstr;
	}

	public String getInternalNotes() {
		return internalNotes;
	}

	public void setInternalNotes(String internalNotes) {
		this.internalNotes = internalNotes;
	}

	public String getHomeBranch() {
		return homeBranch;
	}

	public void setHomeBranch(String homeBranch) {
		this.homeBranch = homeBranch;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public List<OrderLine> getOrderLines() {
		return orderLines;
	}

	public void setOrderLines(List<OrderLine> orderLines) {
		this.orderLines = orderLines;
	}
	
	/**
	 * Marked JsonIgnore, so orderTotal is not written as a JSON property from this getter.
	 */
	@JsonIgnore
	public double getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(double orderTotal) {
		this.orderTotal = orderTotal;
	}

	public String getShipBranch() {
		return shipBranch;
	}

	public void setShipBranch(String shipBranch) {
		this.shipBranch = shipBranch;
	}

	public Date getBidFollowupDate() {
		return bidFollowupDate;
	}

	public void setBidFollowupDate(Date bidFollowupDate) {
		this.bidFollowupDate = bidFollowupDate;
	}

	public String getBidFollowupNotes() {
		return bidFollowupNotes;
	}

	public void setBidFollowupNotes(String bidFollowupNotes) {
		this.bidFollowupNotes = bidFollowupNotes;
	}

	@JsonIgnore
	public boolean isBid() {
		// Exact string match on "B-Bid"; a null status or any other spelling, such as "b-bid",
		// counts as an order rather than a bid.
		return "B-Bid".equals(orderStatus);
	}
	
	
	public OrderSubmittal copy() {
		OrderSubmittal copy = new OrderSubmittal();
		copy.customerId = this.customerId;
		copy.orderByFirstName = this.orderByFirstName;
		copy.orderByLastName = this.orderByLastName;
		copy.orderByPhone = this.orderByPhone;
		copy.orderByEmail = this.orderByEmail;		
		copy.orderByOverride = this.orderByOverride;
		copy.orderByContact = this.orderByContact;
		// shippingAddress and requiredDate below are the same objects in both submittals rather
		// than clones, so a change made inside one of them is seen from both.
		copy.shippingAddress = this.shippingAddress;
		copy.customerPo = this.customerPo;
		copy.releaseNumber = this.releaseNumber;
		copy.requiredDate = this.requiredDate;
		copy.shipVia = this.shipVia;
		copy.shipInstr = this.shipInstr;
		copy.internalNotes = this.internalNotes;
		copy.homeBranch = this.homeBranch;
		copy.orderStatus = this.orderStatus;
		copy.shipBranch = this.shipBranch;
		copy.bidFollowupDate = this.bidFollowupDate;
		copy.bidFollowupNotes = this.bidFollowupNotes;
		
		// A fresh list is always built, so the copy's orderLines is never null and adding or
		// removing lines on it leaves the source list untouched; the OrderLine objects themselves
		// are shared.
		List<OrderLine> lineCopies = new ArrayList<OrderLine>();
		// When isNotEmpty is false the loop is skipped and the copy gets an empty list.
		if (CollectionUtils.isNotEmpty(this.orderLines)) {
			for (OrderLine line : this.orderLines) {
				// Compares against 0 exactly, so negative or fractional quantities such as -1 or
				// 0.5 are kept; with quantities 2, 0 and 5 the copy holds the first and third
				// lines.
				if (line.getOrderQuantity() != 0) {
					// Filter out lines with zero orderQuantity
					lineCopies.add(line);
				}
			}
		}
		copy.orderLines = lineCopies;
		return copy;
	}
	
}
