/*
 * Describes one catalog product as mapped from JSON: identifiers, descriptions, image links, a
 * ProductUOMTable, quantity breaks, secondary UPCs and nested availability, price, cost,
 * specification, pack and reorder sections. Some accessors carry @JsonProperty so the JSON key
 * differs from the Java name, placed on the getter, the setter or both. ProductList wraps a page
 * of products and exposes it through both ItemsResult and PagedResult so shared list and paging
 * code can read it.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.model.PagedResult;
import com.welviro.sdk.model.PagingInfo;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Product {

    /**
     * Fields are protected rather than private, so subclasses can read and set them directly
     * without the accessors.
     */
    protected String objectId;
    protected String productId;
    protected String description;
    protected String alternateDescription;
    protected String keywords;
    protected String catalogNumber;
    protected String upc;

    /**
     * Image links are kept as plain strings; nothing here checks them.
     */
    protected String imageURL;
    protected String thumbnailURL;

    /**
     * Left null when the JSON has no such section, so callers must check before asking it for a
     * unit.
     */
    protected ProductUOMTable uomTable;

    protected String reminderMessage;
    protected String nonstockMessage;

    /**
     * Lists are stored as given with no copy, so changes made through a returned list reach this
     * product.
     */
    protected List<QtyBreak> qtyBreaks;

    protected String customerPartNumber;

    protected List<UPC> secondaryUPCs;

    /**
     * Each nested section is a separate object and stays null if the JSON omits it.
     */
    protected ProductAvailability availability;
    protected ProductPrice price;
    protected ProductCost cost;
    protected ProductSpecifications specifications;
    protected ProductPackInfo packInfo;
    protected ReorderPadInfo reorderPadInfo;

    /**
     * The getter is annotated, so serialized output names this property id rather than objectId.
     */
    @JsonProperty("id")
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlternateDescription() {
        return alternateDescription;
    }

    public void setAlternateDescription(String alternateDescription) {
        this.alternateDescription = alternateDescription;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getCatalogNumber() {
        return catalogNumber;
    }

    public void setCatalogNumber(String catalogNumber) {
        this.catalogNumber = catalogNumber;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public ProductUOMTable getUomTable() {
        return uomTable;
    }

    public void setUomTable(ProductUOMTable uomTable) {
        this.uomTable = uomTable;
    }

    /**
     * Both accessors carry the same custPN name, so this value is read and written under that key.
     */
    @JsonProperty("custPN")
    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    @JsonProperty("custPN")
    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    /**
     * Only the getter is annotated, so output uses the upcCodes key.
     */
    @JsonProperty("upcCodes")
    public List<UPC> getSecondaryUPCs() {
        return secondaryUPCs;
    }

    public void setSecondaryUPCs(List<UPC> secondaryUPCs) {
        this.secondaryUPCs = secondaryUPCs;
    }

    public ProductAvailability getAvailability() {
        return availability;
    }

    public void setAvailability(ProductAvailability availability) {
        this.availability = availability;
    }

    public ProductPrice getPrice() {
        return price;
    }

    public void setPrice(ProductPrice price) {
        this.price = price;
    }

    public ProductCost getCost() {
        return cost;
    }

    public void setCost(ProductCost cost) {
        this.cost = cost;
    }

    public ProductSpecifications getSpecifications() {
        return specifications;
    }

    public void setSpecifications(ProductSpecifications specifications) {
        this.specifications = specifications;
    }

    public ProductPackInfo getPackInfo() {
        return packInfo;
    }

    public void setPackInfo(ProductPackInfo packInfo) {
        this.packInfo = packInfo;
    }

    public String getReminderMessage() {
        return reminderMessage;
    }

    public void setReminderMessage(String reminderMessage) {
        this.reminderMessage = reminderMessage;
    }

    public String getNonstockMessage() {
        return nonstockMessage;
    }

    public void setNonstockMessage(String nonstockMessage) {
        this.nonstockMessage = nonstockMessage;
    }

    public ReorderPadInfo getReorderPadInfo() {
        return reorderPadInfo;
    }

    /**
     * Only this setter is annotated, so input is read from the reorderPad key.
     */
    @JsonProperty("reorderPad")
    public void setReorderPadInfo(ReorderPadInfo reorderPadInfo) {
        this.reorderPadInfo = reorderPadInfo;
    }

    public List<QtyBreak> getQtyBreaks() {
        return qtyBreaks;
    }

    public void setQtyBreaks(List<QtyBreak> qtyBreaks) {
        this.qtyBreaks = qtyBreaks;
    }

    /**
     * One page of products: getProducts and getItems return the same list, so generic ItemsResult
     * code and product-specific code see the same items.
     */
    public static class ProductList implements ItemsResult<Product>, PagedResult {

        private List<Product> products;
        private PagingInfo pagingInfo;

        public List<Product> getProducts() {
            return products;
        }

        public void setProducts(List<Product> products) {
            this.products = products;
        }

        @Override
        public List<Product> getItems() {
            return this.products;
        }

        @Override
        public PagingInfo getPagingInfo() {
            return pagingInfo;
        }

        /**
         * Paging data arrives under the paging key.
         */
        @JsonProperty("paging")
        public void setPagingInfo(PagingInfo pagingInfo) {
            this.pagingInfo = pagingInfo;
        }

    }

}
