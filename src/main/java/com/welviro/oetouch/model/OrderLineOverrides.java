/*
 * Collects the edits a user makes to one cart line, keyed by lineItemId: a new price or a flag to
 * clear it, quantity, price basis, formula, product comment and a delete flag. All accessors are
 * plain; only gpCogs and gpComm have both getter and setter marked JsonIgnore, so those two stay
 * out of the JSON in both directions.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class OrderLineOverrides {

	/**
	 * Boxed Double, so an absent price is null, unlike quantity, an int that reads 0 when never
	 * set.
	 */
	private Double price;
	private boolean clearPrice;
	private int quantity;
	private String lineItemId;
	private String basisName;
	private String formula;
	private String productComment;
	private boolean deleteProduct;	
	private double gpCogs;
	private double gpComm;
	
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public String getLineItemId() {
		return lineItemId;
	}
	public void setLineItemId(String lineItemId) {
		this.lineItemId = lineItemId;
	}
	public boolean getClearPrice() {
		return clearPrice;
	}
	public void setClearPrice(boolean clearPrice) {
		this.clearPrice = clearPrice;
	}
	public String getBasisName() {
		return basisName;
	}
	public void setBasisName(String basisName) {
		this.basisName = basisName;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public String getProductComment() {
		return productComment;
	}
	public void setProductComment(String productComment) {
		this.productComment = productComment;
	}
	
	public boolean getDeleteProduct() {
		return deleteProduct;
	}
	public void setDeleteProduct(boolean deleteProduct) {
		this.deleteProduct = deleteProduct;
	}
	
	@JsonIgnore
	public double getGpCogs() {
		return gpCogs;
	}
	@JsonIgnore
	public void setGpCogs(double gpCogs) {
		this.gpCogs = gpCogs;
	}
	@JsonIgnore
	public double getGpComm() {
		return gpComm;
	}
	@JsonIgnore
	public void setGpComm(double gpComm) {
		this.gpComm = gpComm;
	}
	
	
}
