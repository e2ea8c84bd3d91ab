/*
 * Describes a named group of products with an optional count and its item list; ProductGroupList
 * wraps several groups for generic ItemsResult code.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.util.List;

public class ProductGroup {

    private String id;
    private String name;
    /**
     * Nullable, and nothing here keeps it in step with the size of items.
     */
    private Integer productCount;
    private List<ProductGroupItem> items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getProductCount() {
        return productCount;
    }

    public void setProductCount(Integer productCount) {
        this.productCount = productCount;
    }

    public List<ProductGroupItem> getItems() {
        return items;
    }

    public void setItems(List<ProductGroupItem> items) {
        this.items = items;
    }

    /**
     * getGroups and getItems return the same stored list, so either accessor sees the same groups.
     */
    public static class ProductGroupList implements ItemsResult<ProductGroup> {

        private List<ProductGroup> groups;

        public List<ProductGroup> getGroups() {
            return groups;
        }

        public void setGroups(List<ProductGroup> groups) {
            this.groups = groups;
        }

        /**
         * Returns the list itself with no copy, so edits through it change this wrapper.
         */
        @Override
        public List<ProductGroup> getItems() {
            return groups;
        }

    }

}
