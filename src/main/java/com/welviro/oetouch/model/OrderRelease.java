/*
 * Pairs an Order header with its list of OrderLine entries as one parcelable unit; both start null
 * and are replaced wholesale by their setters, with no checks linking lines to the header.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class OrderRelease extends JsonParcelable {
	
    @JsonIgnore
    public static Parcelable.Creator<OrderRelease> CREATOR = createCreator(OrderRelease.class);

	private Order order;
	private List<OrderLine> orderLines;
	
	public Order getOrder() {
		return order;
	}
	
	public void setOrder(Order order) {
		this.order = order;
	}
	
	public List<OrderLine> getOrderLines() {
		return orderLines;
	}
	
	public void setOrderLines(List<OrderLine> orderLines) {
		this.orderLines = orderLines;
	}

}
