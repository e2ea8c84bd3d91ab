/*
 * Keeps the shopping cart in memory in one static instance, and all reads and changes go through
 * its static methods. New entries go to the front of the list, so the list runs newest first, and
 * buildOrder walks it backwards to hand the lines over oldest first. removeItems and clear replace
 * the list instead of editing it, so a view returned earlier by getItems keeps showing the old
 * contents.
 */
package com.welviro.oetouch.managers;

import android.util.Pair;

import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shopping cart kept in memory, without using content providers.
 */
public class CartManager2
{
    /**
     * One cart line; id is the handle used by updateItem, and quantity is counted in the unit
     * named by uom.
     */
    public static class CartEntry
    {
        public long id;
        public Product product;
        public int quantity;
        public String uom;
    }

    private static final CartManager2 instance = new CartManager2();
    private List<CartEntry> items = new ArrayList<>();
    /**
     * Source of entry ids, starting at 0 and rising by one per added item, so ids stay unique
     * within the cart.
     */
    private long nextId = 0;

    private CartManager2()
    {
    }

    public static int getCount()
    {
        return instance.items.size();
    }

    public static List<CartEntry> getItems()
    {
        return Collections.unmodifiableList(instance.items);
    }

    /**
     * A null product is ignored; otherwise the entry starts as 1 "ea" and takes the converted
     * sales quantity and unit when the product has pack info.
     */
    public static void addItem(Product product)
    {
        if (product != null)
        {
            CartEntry entry = new CartEntry();
            entry.id = instance.nextId++;
            entry.product = product;
            entry.quantity = 1;
            entry.uom = "ea";
            ProductPackInfo packInfo = product.getPackInfo();
            if (packInfo != null)
            {
                Pair<Integer, String> quantityUom = ProductFormatter.convertToSalesUnit(packInfo.getSellPackQty(), packInfo.getSellPackUOM(), product.getUomTable());
                entry.quantity = quantityUom.first;
                entry.uom = quantityUom.second;
            }
            // Inserting at index 0 keeps the newest entry first.
            instance.items.add(0, entry);
        }
    }

    public static void removeItems(List<CartEntry> items)
    {
        // Entries are removed with List.remove, and CartEntry has no equals, so only the same
        // objects returned by getItems match; one occurrence goes per call.
        if (CollectionUtils.isNotEmpty(items))
        {
            List<CartEntry> newCart = new ArrayList<>(instance.items);
            for (CartEntry item : items)
            {
                newCart.remove(item);
            }
            instance.items = newCart;
        }
    }

    /**
     * Updates the first entry with a matching id; an unknown id leaves the cart unchanged.
     */
    public static void updateItem(long cartItemId, int quantity, String uom)
    {
        for (CartEntry item : instance.items)
        {
            if (item.id == cartItemId)
            {
                item.quantity = quantity;
                item.uom = uom;
                break;
            }
        }
    }

    /**
     * Build a task that adds the cart entries, oldest first, through CartManager.
     * Returns null when the cart is empty.
     */
    public static Loader buildOrder()
    {
        Loader loader;
        if (!CollectionUtils.isNotEmpty(instance.items))
        {
            loader = null;
        }
        else
        {
            List<CartManager.CartLine> cartLines = new ArrayList<>();
            // Reverse walk turns the newest-first list into oldest-first order lines.
            for (int i = instance.items.size() - 1; i >= 0; i--)
            {
                CartEntry entry = instance.items.get(i);
                ProductUOMTable.UOM uomEntry = entry.product.getUomTable().findUomByName(entry.uom);
                cartLines.add(new CartManager.CartLine(entry.product, entry.quantity, uomEntry));
            }
            loader = CartManager.addCartLines(cartLines);
        }
        return loader;
    }

    /**
     * Clear the current cart
     */
    public static void clear()
    {
        instance.items = new ArrayList<>();
    }
}
