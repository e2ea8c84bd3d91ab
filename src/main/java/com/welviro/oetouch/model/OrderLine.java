/*
 * Holds the product, quantity and unit of measure, pricing and cost basis, availability and stock
 * data for one line, plus the user's pending changes in an OrderLineOverrides. Most members are
 * plain accessors filled by the JSON layer, and the Parcelable creator lets a line travel between
 * Android components. A few getters are marked JsonIgnore so their values are left out of the JSON
 * written for the line, and three derived checks read the stored ids: getCartId parses lineItemId
 * as a number, while isOrderCommentLine and isJobManagementLine classify the line by the form of
 * productId.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonParcelable;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents a line in a cart or an order.
 *
 */
public class OrderLine extends JsonParcelable {

    /**
     * Built from the class by createCreator; JsonIgnore keeps it out of the JSON mapping.
     */
    @JsonIgnore
    public static final Parcelable.Creator<OrderLine> CREATOR = createCreator(OrderLine.class);

    private String productId;
    private String productDescription;
    private String productComment;
    private String lineItemId;

    /**
     * A double, so fractional quantities are possible; OrderSubmittal.copy drops lines where this
     * is exactly 0.
     */
    private double orderQuantity;
    private String orderUom;
    /**
     * Primitive ints here and below default to 0 when never set, unlike priceOverride, which is a
     * Boolean and can be null.
     */
    private int orderUomQty;

    private double unitPrice;
    /**
     * Stored as given; nothing in this class recomputes it from unitPrice and orderQuantity.
     */
    private double extendedPrice;
    private int pricePerQty;
    private double cogsCost;
    private double commCost;
    private String cogsBasis;
    private String commBasis;    
    private double gpCogs;
    private double gpComm;
    private String basisName;
    private String formula;
    /**
     * Null until set, and the setter stores the caller's list object itself, so later changes to
     * that list show through getBasisNames.
     */
    private List<String> basisNames;

    private double availQuantity;
    private String availUom;
    private int availType;
    private Date availDate;
    private String availCustomMessage;

    private String stockStatus;
    private String customerPartNumber;
    private double shipQuantity;
    private String thumbnailURL;
    private String priceUom;
    private String defaultUom;
    /**
     * Boxed Boolean with three states: true, false, or null when never set.
     */
    private Boolean priceOverride;
    private int sellPackQty;
    private String availComment;
    
    /**
     * Null until an OrderLineOverrides is attached; the getter returns that same object, so edits
     * made to it apply to this line.
     */
    private OrderLineOverrides lineOverrides;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    /**
     * Gets any comment related directly to this product.
     */
    public String getProductComment() {
        return productComment;
    }

    /**
     * Sets any comment related directly to this product.
     */
    public void setProductComment(String productComment) {
        this.productComment = productComment;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
    }

    public double getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(double orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public String getOrderUom() {
        return orderUom;
    }

    public void setOrderUom(String orderUom) {
        this.orderUom = orderUom;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getExtendedPrice() {
        return extendedPrice;
    }

    public void setExtendedPrice(double extendedPrice) {
        this.extendedPrice = extendedPrice;
    }

    public int getPricePerQty() {
		return pricePerQty;
	}

	public void setPricePerQty(int pricePerQty) {
		this.pricePerQty = pricePerQty;
	}

	public double getCogsCost() {
        return cogsCost;
    }

    public void setCogsCost(double cogsCost) {
        this.cogsCost = cogsCost;
    }

    public double getCommCost() {
        return commCost;
    }

    public void setCommCost(double commCost) {
        this.commCost = commCost;
    }

    public String getCogsBasis() {
        return cogsBasis;
    }

    public void setCogsBasis(String cogsBasis) {
        this.cogsBasis = cogsBasis;
    }

    public String getCommBasis() {
        return commBasis;
    }

    public void setCommBasis(String commBasis) {
        this.commBasis = commBasis;
    }

	public double getGpCogs() {
        return gpCogs;
    }

    public void setGpCogs(double gpCogs) {
        this.gpCogs = gpCogs;
    }

    public double getGpComm() {
        return gpComm;
    }

    public void setGpComm(double gpComm) {
        this.gpComm = gpComm;
    }

	/**
	 * Gets the name of the price basis currently applied to this line item.
	 */
	public String getBasisName() {
		return basisName;
	}

	/**
	 * Sets the name of the price basis currently applied to this line item.
	 */
	public void setBasisName(String basisName) {
		this.basisName = basisName;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	/**
	 * Gets the names of the price bases that apply to this line item.
	 */
	public List<String> getBasisNames() {
		return basisNames;
	}

	public void setBasisNames(List<String> basisNames) {
		this.basisNames = basisNames;
	}

	/**
	 * Gets the cart modifications applied to this item (for example, a custom price
	 * or a user-defined item comment).
	 */
	public OrderLineOverrides getLineOverrides() {
		return lineOverrides;
	}

	/**
	 * Sets the cart modifications applied to this item (for example, a custom price
	 * or a user-defined item comment).
	 */
	public void setLineOverrides(OrderLineOverrides lineOverrides) {
		this.lineOverrides = lineOverrides;
	}

	public double getAvailQuantity() {
        return availQuantity;
    }

    public void setAvailQuantity(double availQuantity) {
        this.availQuantity = availQuantity;
    }

    public String getAvailUom() {
        return availUom;
    }

    public void setAvailUom(String availUom) {
        this.availUom = availUom;
    }

    public Date getAvailDate() {
        return availDate;
    }

    public void setAvailDate(Date availDate) {
        this.availDate = availDate;
    }

    public String getAvailCustomMessage() {
        return availCustomMessage;
    }

    public void setAvailCustomMessage(String availCustomMessage) {
        this.availCustomMessage = availCustomMessage;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public void setStockStatus(String stockStatus) {
        this.stockStatus = stockStatus;
    }

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    public double getShipQuantity() {
        return shipQuantity;
    }

    public void setShipQuantity(double shipQuantity) {
        this.shipQuantity = shipQuantity;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getPriceUom() {
        return priceUom;
    }

    public void setPriceUom(String priceUom) {
        this.priceUom = priceUom;
    }

    /**
     * The number of units in each sell pack.
     */
    public int getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(int sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getDefaultUom() {
        return defaultUom;
    }

    public void setDefaultUom(String defaultUom) {
        this.defaultUom = defaultUom;
    }
    
    public Boolean getPriceOverride() {
		return priceOverride;
	}

	public void setPriceOverride(Boolean priceOverride) {
		this.priceOverride = priceOverride;
	}

    /**
     * The getter is marked JsonIgnore, so orderUomQty is not written out as a JSON property from
     * it.
     */
    @JsonIgnore
    public int getOrderUomQty() {
        return orderUomQty;
    }

    public void setOrderUomQty(int orderUomQty) {
        this.orderUomQty = orderUomQty;
    }

    /**
     * Same JsonIgnore treatment as getOrderUomQty: availType is not written from this getter.
     */
    @JsonIgnore
    public int getAvailType() {
        return availType;
    }

    public void setAvailType(int availType) {
        this.availType = availType;
    }

    /**
     * availComment is likewise not written from this getter.
     */
    @JsonIgnore
    public String getAvailComment() {
		return availComment;
	}

	public void setAvailComment(String availComment) {
		this.availComment = availComment;
	}
    
    /**
     * JsonIgnore stops a derived cartId property from appearing in the JSON; the value exists only
     * through this method.
     */
    @JsonIgnore
    public long getCartId() {
    	// Parses lineItemId on each call: "42" gives 42L, while "A42" or a null id make parseLong
    	// throw NumberFormatException, which is rethrown as IllegalStateException, so callers see
    	// that type instead.
    	try {
    		return Long.parseLong(lineItemId);
    	} catch (NumberFormatException e) {
    		throw new IllegalStateException("Line item ID is not numeric!");
    	}
    }

    @JsonIgnore
    public boolean isOrderCommentLine() {
    	// Exact, case-sensitive match on "C": "c" or "C1" give false, and a null productId gives
    	// false because equals is called on the literal.
    	return "C".equals(productId);
    }

    @JsonIgnore
    public boolean isJobManagementLine() {
    	// The null check comes first so a missing productId returns false instead of throwing;
    	// "L#100" gives true, "l#100" or "XL#1" give false.
    	return productId != null && productId.startsWith("L#");
    }
	
}
