/*
 * Lists a product's units, each a name and a quantity, plus a defaults list that picks one unit
 * per DefaultType. getUomForType and getLowestUom resolve a unit and fall back to a new ea unit of
 * quantity 1 when none fits, while findUomByName looks one up by exact name.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

public class ProductUOMTable {

    /**
     * Each constant's index is a position in the defaults list, not in uoms.
     */
    public static enum DefaultType {
        Sales(0), Purchasing(1), Transfer(2), Adjustment(3), Inventory(4);

        private int index;

        DefaultType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

    }

    public static class UOM {
        private String uom;
        private Integer quantity;

        public String getUom() {
            return uom;
        }

        public void setUom(String uom) {
            this.uom = uom;
        }

        public void setQuantity(Integer quantity) {
            this.quantity = quantity;
        }

        public Integer getQuantity() {
            return quantity;
        }
    }

    private List<UOM> uoms;
    private List<Integer> defaults;

    public void setDefaults(List<Integer> defaults) {
        this.defaults = defaults;
    }

    public List<Integer> getDefaults() {
        return defaults;
    }

    /**
     * Requires non-null defaults and uoms. With defaults [2, 1] and uoms [ea, bx], Sales reads 2
     * and yields bx; Inventory, index 4, is past the list and yields ea; a stored 5 gives 4, past
     * uoms, and yields ea; a stored 0 gives -1 and yields a new ea unit of quantity 1.
     */
    public UOM getUomForType(DefaultType type) {
        // defaults hold 1-based positions into uoms; fall back to the first UOM
        int uomIdx;
        if (type.getIndex() < defaults.size()) {
            uomIdx = defaults.get(type.getIndex()) - 1;
        } else {
            uomIdx = 0;
        }
        if (uomIdx >= uoms.size()) {
            uomIdx = 0;
        }

        // A new fallback unit is built on each call, so changing it does not alter the table.
        final UOM uom;
        if (uomIdx >= 0 && uomIdx < uoms.size()) {
            uom = uoms.get(uomIdx);
        } else {
            uom = new UOM();
            uom.setQuantity(1);
            uom.setUom("ea");
        }
        return uom;
    }

    /**
     * Returns the first stored unit, not one chosen by quantity, or a new ea unit of quantity 1
     * when CollectionUtils.isNotEmpty rejects the list.
     */
    public UOM getLowestUom() {
        final UOM uom;
        if (CollectionUtils.isNotEmpty(uoms)) {
            uom = uoms.get(0);
        } else {
            uom = new UOM();
            uom.setQuantity(1);
            uom.setUom("ea");
        }
        return uom;
    }

    public void setUoms(List<UOM> uoms) {
        this.uoms = uoms;
    }

    public List<UOM> getUoms() {
        return uoms;
    }

    /**
     * Case-sensitive exact match where the first entry wins on duplicate names; null means no
     * list, a name StringUtils.isAnyBlank rejects, or no match. Each stored unit needs a non-null
     * name.
     */
    public UOM findUomByName(String uomName) {
        if (uoms == null || StringUtils.isAnyBlank(new String[]{uomName})) {
            return null;
        }
        for (UOM uom : uoms) {
            if (uom.getUom().equals(uomName)) {
                return uom;
            }
        }
        return null;
    }

    /**
     * Requires non-null uoms and defaults; uoms (1, ea) and (12, bx) with defaults [2, 1] give
     * "UOMS: [(1: ea), (12: bx)]", a new line, then "Defaults: [2, 1]".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UOMS: [");
        boolean appended = false;
        for (UOM uom : uoms) {
            if (appended) {
                sb.append(", ");
            }
            sb.append("(").append(uom.getQuantity()).append(": ").append(uom.getUom()).append(")");
            appended = true;
        }
        sb.append("]");

        sb.append("\nDefaults: [");
        appended = false;
        for (Integer uomIdx : defaults) {
            if (appended) {
                sb.append(", ");
            }
            sb.append(uomIdx);
            appended = true;
        }
        sb.append("]");

        return sb.toString();
    }

}
