/*
 * Holds one entry of a product group, with its id, quantity, description, image link, sell pack
 * quantity, default UOM name, sub-group and customer part number. Every field is nullable and set
 * without checks. ProductGroupItemList wraps a list of these for ItemsResult consumers.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.util.List;

public class ProductGroupItem {

    private String id;
    /**
     * Integer rather than int, as is sellPackQty, so a missing quantity is null and callers must
     * check before unboxing.
     */
    private Integer quantity;
    private String description;
    private String imageUrl;
    private Integer sellPackQty;
    /**
     * Held as a plain name; nothing here checks it against any ProductUOMTable.
     */
    private String defaultUom;
    private String subGroup;
    private String customerPartNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(Integer sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getDefaultUom() {
        return defaultUom;
    }

    public void setDefaultUom(String defaultUom) {
        this.defaultUom = defaultUom;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    /**
     * Only getItems and setItems exist, so the list is read and written under its ItemsResult
     * name.
     */
    public static class ProductGroupItemList implements ItemsResult<ProductGroupItem> {

        private List<ProductGroupItem> items;

        @Override
        public List<ProductGroupItem> getItems() {
            return items;
        }

        public void setItems(List<ProductGroupItem> items) {
            this.items = items;
        }

    }

}
