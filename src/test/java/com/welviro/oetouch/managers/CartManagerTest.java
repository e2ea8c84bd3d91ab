/*
 * Checks how lines reach the local cart table and how the cart count is reported. It covers lines
 * added directly through CartManager and lines built from the quick pad in CartManager2. Each test
 * reads the stored rows back through the content resolver and compares them with what it added.
 * Setup runs before every test and empties both the table and the pad, so tests never see each
 * other's lines. The helpers build products whose unit table, price and pack info steer which unit
 * and price a line gets.
 */
package com.welviro.oetouch.managers;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.SdkSetup;
import com.welviro.sdk.rest.RestConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The local cart (cart_items) as the cart, pad and product pages fill it through CartManager and
 * CartManager2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CartManagerTest {
    /**
     * Rows are read straight from the provider, so the assertions see what was stored rather than
     * what CartManager reports.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Collects every count the listener is handed; the tests check only the last one.
     */
    private final List<Integer> counts = new ArrayList<>();
    private final CartManager.CartCountListener listener = new CartManager.CartCountListener() {
        @Override
        public void cartCountChanged(int newCount) {
            counts.add(newCount);
        }
    };

    @Before
    public void emptyCart() {
        // The SDK is set up before any manager call, then the stored cart and the in-memory pad
        // are both emptied so each test starts with no lines.
        SdkSetup.init(RuntimeEnvironment.getApplication(), new RestConfig(0));
        load(CartManager.clearCart());
        CartManager2.clear();
    }

    /** Lines are written with their unit, pack and price; description lines are not counted as items. */
    @Test
    public void addedLinesAreStoredAndCounted() {
        // Registered before the first add so every later count change is recorded in counts.
        CartManager.registerListener(listener, RuntimeEnvironment.getApplication());
        load(CartManager.addCartLine(new CartManager.CartLine(priced("P100", 12.5, 6), 3, uom("CS", 12))));
        // without a price the line is priced at zero in the product's sales unit
        load(CartManager.addCartLines(Collections.singletonList(
                new CartManager.CartLine(product("P200", "BX", 10), 2, uom("BX", 10)))));
        load(CartManager.addDescriptionLine("Deliver to dock 4"));

        // Rows come back in _id order, which is insertion order, and the column indexes follow
        // CartManager.CartItemColumns.projection.
        try (Cursor c = cart()) {
            c.moveToNext();
            assertEquals("P100", c.getString(1));
            assertEquals(3, c.getInt(3));
            assertEquals("CS", c.getString(4));
            assertEquals(12, c.getInt(5));
            assertEquals(12.5, c.getDouble(6), 0.001);
            // The sell pack of 6 given to priced() is stored in column 12.
            assertEquals(6, c.getInt(12));
            c.moveToNext();
            assertEquals("P200", c.getString(1));
            assertEquals(0.0, c.getDouble(6), 0.001);
            assertEquals("BX", c.getString(8));
            assertEquals(10, c.getInt(9));
            // P200 has no pack info, and its sell pack column reads 1.
            assertEquals(1, c.getInt(12));
            c.moveToNext();
            assertEquals("C", c.getString(1));
            assertEquals("Deliver to dock 4", c.getString(11));
        }
        // Three rows are stored but the count is 2, because the description line is not an item.
        assertEquals(2, CartManager.getItemCount());
        assertEquals(2, (int) counts.get(counts.size() - 1));
    }

    /** The saved order header goes with the cart: it is cleared only when the last line, description lines too, is removed. */
    @Test
    public void removingTheLastLineClearsTheSavedOrder() {
        load(CartManager.addCartLine(new CartManager.CartLine(priced("P100", 1.0, 1), 1, uom("EA", 1))));
        load(CartManager.addDescriptionLine("note"));
        OrderSubmittal order = new OrderSubmittal();
        order.setCustomerPo("PO-77");
        order.setShippingAddress(new Address());
        load(OrderManager.saveOrderOffline(order));

        // In insertion order the ids are the product line first and the note second.
        List<Long> ids = new ArrayList<>();
        try (Cursor c = cart()) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        // Once the product line is gone the item count is 0, yet the saved header stays because
        // the note line is still in the cart.
        load(CartManager.removeLines(ids.subList(0, 1)));
        assertEquals(0, CartManager.getItemCount());
        assertEquals(1, rows(OetContract.OrderAddl.CONTENT_URI));

        load(CartManager.removeLines(ids.subList(1, 2)));
        assertEquals(0, rows(OetContract.OrderAddl.CONTENT_URI));
    }

    /** Basis names are kept as JSON in the row; a row never repriced has none. */
    @Test
    public void basisNamesRoundTripAndMissingOnesReadEmpty() {
        List<String> names = Arrays.asList("List", "Cost");
        assertEquals(names, CartManager.parseJsonList(CartManager.toJson(names)));
        // An empty list is written as an empty string, which parseJsonList reads back as an empty
        // list.
        assertEquals("", CartManager.toJson(Collections.<String>emptyList()));
        assertTrue(CartManager.parseJsonList(null).isEmpty());
        assertTrue(CartManager.parseJsonList("").isEmpty());
    }

    /**
     * The quick pad adds a product in its sales unit when the pack divides into it, newest first,
     * and turns into cart lines oldest first.
     */
    @Test
    public void quickPadBuildsCartLinesOldestFirst() {
        Product cased = product("P300", "CS", 12);
        ProductPackInfo pack = new ProductPackInfo();
        pack.setSellPackQty(24);
        pack.setSellPackUOM("EA");
        cased.setPackInfo(pack);
        // Worked example: a sell pack of 24 EA divides into the sales unit CS of 12, so the pad
        // holds 24 / 12 = 2 CS.
        CartManager2.addItem(cased);
        // without pack info the pad takes one "ea"
        CartManager2.addItem(product("P400", "ea", 1));
        // The pad is newest first, so the product added last is at index 0.
        assertEquals("P400", CartManager2.getItems().get(0).product.getProductId());
        assertEquals(2, CartManager2.getItems().get(1).quantity);
        assertEquals("CS", CartManager2.getItems().get(1).uom);

        // buildOrder writes the pad oldest first, so P300, added first, gets the lower _id.
        load(CartManager2.buildOrder());
        try (Cursor c = cart()) {
            c.moveToNext();
            assertEquals("P300", c.getString(1));
            assertEquals(2, c.getInt(3));
            assertEquals("CS", c.getString(4));
            assertEquals(12, c.getInt(5));
            c.moveToNext();
            assertEquals("P400", c.getString(1));
            assertEquals(1, c.getInt(3));
            assertEquals("ea", c.getString(4));
        }
        // The pad still holds both items after buildOrder, so building the order does not empty
        // it.
        assertEquals(2, CartManager2.getCount());

        CartManager2.clear();
        // With an empty pad buildOrder returns null instead of a task.
        assertEquals(null, CartManager2.buildOrder());
    }

    private Cursor cart() {
        // Sorting by _id makes row order match insertion order for the positional checks.
        return resolver.query(OetContract.CartItems.CONTENT_URI, CartManager.CartItemColumns.projection, null, null, "_id");
    }

    private int rows(android.net.Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static ProductUOMTable.UOM uom(String name, int quantity) {
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setUom(name);
        uom.setQuantity(quantity);
        return uom;
    }

    /** A product sold in the given unit: its table holds EA and that unit, the latter as sales unit. */
    private static Product product(String id, String salesUom, int salesQty) {
        ProductUOMTable table = new ProductUOMTable();
        // A sales quantity of 1 gives a one-unit table; otherwise the table holds EA first and the
        // sales unit second.
        table.setUoms(salesQty == 1 ? Arrays.asList(uom(salesUom, 1)) : Arrays.asList(uom("EA", 1), uom(salesUom, salesQty)));
        // The default entry is the sales unit's 1-based position in the list: 1 in a one-unit
        // table, 2 when EA comes first.
        table.setDefaults(Arrays.asList(salesQty == 1 ? 1 : 2));
        Product product = new Product();
        product.setProductId(id);
        product.setDescription("Product " + id);
        product.setUomTable(table);
        return product;
    }

    private static Product priced(String id, double price, int sellPack) {
        // Builds an EA product priced per single EA, with the same price and unit price, and a
        // sell pack that ends up on the cart line.
        Product product = product(id, "EA", 1);
        ProductPrice productPrice = new ProductPrice();
        productPrice.setPrice(price);
        productPrice.setUnitPrice(price);
        productPrice.setUom("EA");
        productPrice.setPricePerQty(1);
        product.setPrice(productPrice);
        ProductPackInfo pack = new ProductPackInfo();
        pack.setSellPackQty(sellPack);
        product.setPackInfo(pack);
        return product;
    }
}
