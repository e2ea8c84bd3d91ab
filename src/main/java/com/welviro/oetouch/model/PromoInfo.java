/*
 * Holds one promotion: a family, a description and a nullable product count. PromosList wraps
 * several of these for generic ItemsResult code.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.util.List;

public class PromoInfo {

    private String family;
    private String description;
    /**
     * Nullable, so absent input leaves it null rather than 0.
     */
    private Integer productCount;

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getProductCount() {
        return productCount;
    }

    public void setProductCount(Integer productCount) {
        this.productCount = productCount;
    }

    /**
     * getPromos and getItems return the same stored list, so edits through either show in both.
     */
    public static class PromosList implements ItemsResult<PromoInfo> {

        private List<PromoInfo> promos;

        public List<PromoInfo> getPromos() {
            return promos;
        }

        public void setPromos(List<PromoInfo> promos) {
            this.promos = promos;
        }

        @Override
        public List<PromoInfo> getItems() {
            return promos;
        }
    }

}
