/*
 * Carries the header of one order: billing and shipping parties, branches, dates, people, amounts,
 * notes, status, shipment tracking and the overrides applied to it, all filled through its
 * setters. Monetary amounts are primitive doubles, so a value never set reads as 0.0 rather than
 * null, while dates and strings stay null. The AR age arrives as a numeric flag under the JSON
 * property arAgeFlag and is turned into an ArAge value by ArAgeDeserializer before setArAge stores
 * it. OrderList wraps a list of orders as an ItemsResult, returning the same list from getItems
 * and getOrders.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class Order {
	
	/**
	 * The deserializer names each constant in its switch, so reordering these constants does not
	 * change which flag maps to which value.
	 */
	public static enum ArAge { Future, Current, Thirty, Sixty, Ninety, OneTwenty }

    private String orderReleaseId;
    private String billToCustomerId;
    private String billToCustomerName;
    private String shipToCustomerId;
    private String shipToCustomerName;
    private String shipBranch;
    private String salesBranch;
    /**
     * Dates are java.util.Date objects stored as given; the getters hand back the stored instance
     * itself.
     */
    private Date orderDate;
    private Date shipDate;
    private String writer;
    private String orderedBy;
    private String shipVia;
    private Date requestedDate;
    private String customerPo;
    private double total;
    private double taxAmount;
    private double freightAmount;
    private double handlingAmount;
    private String orderId;
    private double subtotalAmount;
    private String shippingInstructions;
    private String internalNotes;
    private String orderStatus;
    private double balance;
    private double discountAmount;
    private String discountTerms;
    private ArAge arAge;
    /**
     * Null until setShipments is called; there is no empty-list default.
     */
    private List<ShipmentTrackingInfo> shipments;
	/**
	 * Primitive flags, so expiredBid and editNotAllowed read false unless set.
	 */
	private boolean expiredBid;
	private String signature;
	private String updateOrderCompare;
	private String releaseNumber;
	/**
	 * Header changes kept in a separate OrderOverrides, which has its own fields for values such
	 * as customerPo, shipVia and internalNotes alongside the ones here.
	 */
	private OrderOverrides orderOverrides;
	private boolean editNotAllowed;
	
	public String getOrderReleaseId() {
		return orderReleaseId;
	}
	public void setOrderReleaseId(String orderReleaseId) {
		this.orderReleaseId = orderReleaseId;
	}
	public String getBillToCustomerId() {
		return billToCustomerId;
	}
	public void setBillToCustomerId(String billToCustomerId) {
		this.billToCustomerId = billToCustomerId;
	}
	public String getBillToCustomerName() {
		return billToCustomerName;
	}
	public void setBillToCustomerName(String billToCustomerName) {
		this.billToCustomerName = billToCustomerName;
	}
	public String getShipToCustomerId() {
		return shipToCustomerId;
	}
	public void setShipToCustomerId(String shipToCustomerId) {
		this.shipToCustomerId = shipToCustomerId;
	}
	public String getShipToCustomerName() {
		return shipToCustomerName;
	}
	public void setShipToCustomerName(String shipToCustomerName) {
		this.shipToCustomerName = shipToCustomerName;
	}
	public String getShipBranch() {
		return shipBranch;
	}
	public void setShipBranch(String shipBranch) {
		this.shipBranch = shipBranch;
	}
	public String getSalesBranch() {
		return salesBranch;
	}
	public void setSalesBranch(String salesBranch) {
		this.salesBranch = salesBranch;
	}
	public Date getOrderDate() {
		return orderDate;
	}
	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}
	public Date getShipDate() {
		return shipDate;
	}
	public void setShipDate(Date shipDate) {
		this.shipDate = shipDate;
	}
	public String getWriter() {
		return writer;
	}
	public void setWriter(String writer) {
		this.writer = writer;
	}
	public String getOrderedBy() {
		return orderedBy;
	}
	public void setOrderedBy(String orderedBy) {
		this.orderedBy = orderedBy;
	}
	public String getShipVia() {
		return shipVia;
	}
	public void setShipVia(String shipVia) {
		this.shipVia = shipVia;
	}
	public Date getRequestedDate() {
		return requestedDate;
	}
	public void setRequestedDate(Date requestedDate) {
		this.requestedDate = requestedDate;
	}
	public String getCustomerPo() {
		return customerPo;
	}
	public void setCustomerPo(String customerPo) {
		this.customerPo = customerPo;
	}
	public double getTotal() {
		return total;
	}
	public void setTotal(double total) {
		this.total = total;
	}
	public double getTaxAmount() {
		return taxAmount;
	}
	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}
	public double getFreightAmount() {
		return freightAmount;
	}
	public void setFreightAmount(double freightAmount) {
		this.freightAmount = freightAmount;
	}
	public double getHandlingAmount() {
		return handlingAmount;
	}
	public void setHandlingAmount(double handlingAmount) {
		this.handlingAmount = handlingAmount;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public double getSubtotalAmount() {
		return subtotalAmount;
	}
	public void setSubtotalAmount(double subtotalAmount) {
		this.subtotalAmount = subtotalAmount;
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
	public String getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	public double getBalance() {
		return balance;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}
	public double getDiscountAmount() {
		return discountAmount;
	}
	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}
	public String getDiscountTerms() {
		return discountTerms;
	}
	public void setDiscountTerms(String discountTerms) {
		this.discountTerms = discountTerms;
	}
	public ArAge getArAge() {
		return arAge;
	}
	
	/**
	 * The JSON key is arAgeFlag, not arAge, and its value goes through ArAgeDeserializer instead
	 * of the default enum-name lookup, so a flag of 3 lands here as Thirty.
	 */
	@JsonProperty(value = "arAgeFlag")
	@JsonDeserialize(using = ArAgeDeserializer.class)
	public void setArAge(ArAge arAge) {
		this.arAge = arAge;
	}
	
	public List<ShipmentTrackingInfo> getShipments() {
		return shipments;
	}
	public void setShipments(List<ShipmentTrackingInfo> shipments) {
		this.shipments = shipments;
	}
	public boolean isExpiredBid() {
		return expiredBid;
	}
	public void setExpiredBid(boolean expiredBid) {
		this.expiredBid = expiredBid;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getUpdateOrderCompare() {
		return updateOrderCompare;
	}
	public void setUpdateOrderCompare(String updateOrderCompare) {
		this.updateOrderCompare = updateOrderCompare;
	}
	public String getReleaseNumber() {
		return releaseNumber;
	}
	public void setReleaseNumber(String releaseNumber) {
		this.releaseNumber = releaseNumber;
	}
	
	public OrderOverrides getOrderOverrides() {
		return orderOverrides;
	}
	public void setOrderOverrides(OrderOverrides orderOverrides) {
		this.orderOverrides = orderOverrides;
	}
	public boolean isEditNotAllowed() {
		return editNotAllowed;
	}
	public void setEditNotAllowed(boolean editNotAllowed) {
		this.editNotAllowed = editNotAllowed;
	}
	/**
	 * Holds the orders list for a listing response; getItems returns the same list object, so
	 * changes made through either getter are seen by both.
	 */
	public static class OrderList implements ItemsResult<Order> {

        private List<Order> orders;

        public List<Order> getOrders() {
            return orders;
        }

        public void setOrders(List<Order> orders) {
            this.orders = orders;
        }

        @Override
        public List<Order> getItems() {
            return orders;
        }
    }
	
	/**
	 * Maps the numeric AR age flag (1-6) to an {@link ArAge}; any other value yields null.
	 */
	public static class ArAgeDeserializer extends JsonDeserializer<ArAge> {

		@Override
		public ArAge deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			ArAge arAge = null;
			
			// getValueAsInt with default 0 returns 0 when the current token cannot be converted to
			// an int; 0 matches no case below, so such input also ends as null. The deprecation
			// warning for this call is suppressed.
			@SuppressWarnings("deprecation")
			int age = jp.getValueAsInt(0);
			
			// The flag equals the enum position plus one: 1 gives Future, 2 Current, 4 Sixty, 6
			// OneTwenty; a flag of 7 or -1 finds no case.
			switch (age) {
			case 1:
				arAge = ArAge.Future;
				break;
			case 2:
				arAge = ArAge.Current;
				break;
			case 3:
				arAge = ArAge.Thirty;
				break;
			case 4:
				arAge = ArAge.Sixty;
				break;
			case 5:
				arAge = ArAge.Ninety;
				break;
			case 6:
				arAge = ArAge.OneTwenty;
				break;
			}
			
			// No exception is thrown for an unknown flag, so callers of getArAge must handle null.
			return arAge;
		}
		
	}

}
