package com.welviro.oetouch.formatting;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.usgsainc.oetouch.R;

import java.util.Date;

public class ProductFormatter {

    public static String listPriceText(Product product, Context context, int decoratorId, int fallbackId) {
        Double price = null;
        String uom = null;
        ProductPrice productPrice = (product != null) ? product.getPrice() : null;
        if (productPrice != null) {
            price = productPrice.getListPrice();
            uom = productPrice.getUom();
        }
        return formatPrice(price, uom, context, decoratorId, fallbackId);
    }

    public static String sellPriceText(Product product, Context context, int decoratorId, int fallbackId) {
        Double price = null;
        String uom = null;
        ProductPrice productPrice = (product != null) ? product.getPrice() : null;
        if (productPrice != null) {
            price = productPrice.getPrice();
            uom = productPrice.getUom();
        }
        return formatPrice(price, uom, context, decoratorId, fallbackId);
    }

    public static String formatPrice(Double price, String uom, Context context, int decoratorId, int fallbackId) {
        String pieces = "";
        Resources res = context.getResources();
        // A null or zero price gives the fallback text, or "" when fallbackId is zero or negative;
        // a positive decoratorId wraps the price text in that format string.
        if (price != null && price != 0) {
            String rawText = res.getString(R.string.unit_price_value, NumberFormatter.formatPrice(price), uom);
            if (decoratorId > 0) {
                pieces = res.getString(decoratorId, rawText);
            }
            else {
                pieces = rawText;
            }
        }
        else if (fallbackId > 0) {
            pieces = res.getString(fallbackId);
        }
        return pieces;
    }

    /**
     * Returns whether the availability code of the given product matches {@link #isNotStockedCode(int)}.
     *
     * @param product the product to check
     * @return {@code false} if the product or its availability is missing
     */
    public static boolean isInStock(Product product) {
        boolean inStock = false;
        if (product != null) {
            ProductAvailability availability = product.getAvailability();
            if (availability != null) {
                inStock = isNotStockedCode(availability.getQuantity());
            }
        }
        return inStock;
    }

    /**
     * Same rule as {@link #isInStock(Product)}, for an availability code.
     */
    public static boolean isInStock(int availabilityCode) {
        return isNotStockedCode(availabilityCode);
    }

    /**
     * Returns whether the given qty code is -9004 or -9010.
     *
     * @param quantity the qty code to check
     */
    public static boolean isNotStockedCode(int quantity) {
        return quantity == -9004 || quantity == -9010;
    }

    /**
     * Returns whether the given product availability denotes that a product has available quantity.
     * A missing availability is treated as code -9002.
     *
     * @param availability The product availability to check
     */
    public static boolean isAvailableStatus(ProductAvailability availability) {
        // A missing availability is read as -9002, which hasQuantity reports as unavailable.
        int quantity = (availability != null) ? availability.getQuantity() : -9002;

        return hasQuantity(quantity);
    }

    /**
     * Returns whether the given qty code denotes any available quantity.
     *
     * @param quantity the qty code to check
     * @return {@code true} if available quantity, {@code false} if not
     */
    public static boolean hasQuantity(int quantity) {
        boolean availableStatus;
        // Only these four values count as unavailable; every other code, any other negative code
        // included, counts as available.
        switch (quantity) {
            case -9004:
            case -9003:
            case -9002:
            case 0:
                availableStatus = false;
                break;
            default:
                availableStatus = true;
                break;
        }
        return availableStatus;
    }

    /**
     * Returns whether the given product is a special order item.
     *
     * @param product the product to check
     * @return {@code true} if the product is special order, {@code false} if not
     */
    public static boolean isSpecialOrder(Product product) {
        boolean isSO = false;
        if (product != null) {
            ProductAvailability availability = product.getAvailability();
            if (availability != null) {
                isSO = isSpecialOrderCode(availability.getQuantity());
            }
        }
        return isSO;
    }

    /**
     * Returns whether the given qty code denotes a special order item.
     *
     * @param quantity the qty code to check
     * @return {@code true} if item is special order, {@code false} if not
     */
    public static boolean isSpecialOrderCode(int quantity) {
        return (quantity == -9010);
    }

    /**
     * Returns a translated text for the availability of the given product.
     *
     * @param product the product to check
     * @param context the context for localization resources
     * @return textual representation of product's availability
     */
    public static String availabilityText(Product product, Context context) {
        // With no availability the -9003 default falls through to the "call" text, and with no UOM
        // table the unit stays "ea".
        int quantity = -9003;
        Date shipDate = null;
        String uom = "ea";
        String customMessage = null;

        if (product != null) {
            ProductAvailability availability = product.getAvailability();
            if (availability != null) {
                quantity = availability.getQuantity();
                shipDate = availability.getDate();
                customMessage = availability.getCustomMessage();
            }

            ProductUOMTable uomTable = product.getUomTable();
            if (uomTable != null) {
                ProductUOMTable.UOM uomData = uomTable.getUomForType(ProductUOMTable.DefaultType.Inventory);
                uom = uomData.getUom();
            }
        }

        return availabilityText(quantity, uom, shipDate, customMessage, context);
    }

    /**
     * Returns a translated text for the given availability parts.
     *
     * @param quantity      the qty code or actual unit quantity
     * @param uom           the unit of measure
     * @param shipDate      the availability date
     * @param customMessage custom message to display
     * @param context       the context for localization resources
     * @return textual representation of given product's availability
     */
    public static String availabilityText(int quantity, String uom, Date shipDate, String customMessage, Context context) {
        Resources res = context.getResources();
        // Negative values are status codes; any negative code not listed below gives the "call"
        // text.
        if (quantity < 0) {
            switch (quantity) {
                case -9008:
                    customMessage = res.getString(R.string.avail_job);
                    break;
                case -9007:
                    customMessage = res.getString(R.string.avail_lot);
                    break;
                case -9006:
                    customMessage = res.getString(R.string.avail_shipped);
                    break;
                case -9005:
                    customMessage = res.getString(R.string.avail_direct);
                    break;
                case -9001:
                    customMessage = res.getString(R.string.avail_in_stock);
                    break;
                case -9002:
                    customMessage = res.getString(R.string.avail_out_of_stock);
                    break;
                case -9010:
                case -9004:
                    // Keep the passed-in custom message
                    break;
                case -9009:
                    // -9009 yields an empty string rather than null.
                    customMessage = "";
                    break;
                default:
                    customMessage = res.getString(R.string.avail_call);
                    break;
            }
        }
        else if (quantity == 0) {
            // A quantity of zero shows the ship date when known, and out-of-stock text otherwise.
            if (shipDate != null) {
                customMessage = NumberFormatter.formatDate(shipDate);
            }
            else {
                customMessage = res.getString(R.string.avail_out_of_stock);
            }
        }
        else {
            // Positive quantities are shown with the unit, using the locale's integer grouping,
            // such as 1,200 with "ea".
            customMessage = res.getString(R.string.qty_value, NumberFormatter.formatInteger(quantity), uom);
        }
        return customMessage;
    }

    /**
     * Returns an updated quantity and unit of measure for a qty in stocking units to sales units.
     *
     * @param inventoryQty original quantity in stocking unit of measure
     * @param inventoryUnit original unit of measure
     * @param uomTable UOM table to consult to determine the default sales unit
     * @return pair of updated quantity and unit of measure, if applicable
     */
    public static Pair<Integer,String> convertToSalesUnit(int inventoryQty, String inventoryUnit, ProductUOMTable uomTable) {
        ProductUOMTable.UOM salesUom;
        int qty = inventoryQty;
        String unit = inventoryUnit;
        if (uomTable != null) {
            salesUom = uomTable.getUomForType(ProductUOMTable.DefaultType.Sales);
            if (salesUom != null && !salesUom.getUom().equals(inventoryUnit)) {
                Integer unitsPerSales = salesUom.getQuantity();
                // Conversion only happens when the quantity divides evenly into sales units. For
                // example, 24 with a sales unit of 12 gives 2 in the sales unit, while 25 stays 25
                // in the inventory unit.
                if (unitsPerSales != null && unitsPerSales > 0 && inventoryQty % unitsPerSales == 0) {
                    int salesQty = inventoryQty / unitsPerSales;
                    qty = salesQty;
                    unit = salesUom.getUom();
                }
            }
        }

        return Pair.create(qty, unit);
    }

    /**
     * Calculates and returns a total price.
     * <p>
     * Multiplies the quantity by the unit price, rounds the total to the nearest cent.
     * </p>
     * @param quantity the quantity for the product
     * @param repeatingDimensionTotal second multiplier for the quantity
     * @param unitPrice the price of each unit of the product
     * @return the price for the given item(s)
     */
    public static double roundedTotal(int quantity, int repeatingDimensionTotal, double unitPrice) {
        // This product is computed in int and wraps past Integer.MAX_VALUE before the price is
        // applied.
        int multTotal = quantity * repeatingDimensionTotal;
        double exactTotal = multTotal * unitPrice;
        // Rounds to cents, with halves rounded up: 7 × 1 × 0.333 = 2.331, so 233.1 rounds to 233
        // and gives 2.33.
        double roundedTotal = Math.round(exactTotal * 100) / 100D;
        return roundedTotal;
    }

}
