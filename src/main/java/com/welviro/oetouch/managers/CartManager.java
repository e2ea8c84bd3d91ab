/*
 * Keeps the local cart table, reached through the content provider, in step with the REST service
 * and tells listeners how many items the cart holds. The public static factory methods wrap each
 * cart change in a background loader: a CartUpdateTask carrying an operation code and payload, or
 * a dedicated task for pushing or fetching the saved cart or repricing an order release. The tasks
 * write rows through a ContentResolver, optionally post the cart for repricing, and recount the
 * rows that are not description lines. They store that count in the shared static itemCount and
 * hand it to every live, weakly held CartCountListener. Repricing sends each line's product id and
 * total unit quantity for the session customer and writes prices back, except on rows flagged as
 * overridden.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.Pair;

import com.welviro.oetouch.formatting.LogHelper;
import com.welviro.oetouch.model.CartItemPrice;
import com.welviro.oetouch.model.CartItemPrice.CartItemPriceList;
import com.welviro.oetouch.model.CartItemPriceId;
import com.welviro.oetouch.model.CartItemPriceId.CartItemPriceIdList;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductCost;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.SavedCartItem;
import com.welviro.oetouch.model.SavedCartItem.SavedCart;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SdkSetup;
import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 购物车管理类
 * 单例模式，管理购物车数据的同步操作
 * 购物车数据保存在本地数据库，同时与服务端进行同步
 */
public class CartManager {
    /**
     * Used only as the log tag when counting cart rows fails.
     */
    private static final String TAG = LogHelper.tagFor("CartManager");
    //购物车商品数量
    private static int itemCount;

    //购物车数量监听器列表
    private List<WeakReference<CartCountListener>> listeners = new ArrayList<WeakReference<CartCountListener>>();

    /**
     * Private constructor; the single instance exists only to own the listener list, while all
     * cart state and operations are static.
     */
    private CartManager() {
    }

    /**
     * Creates the shared instance on first use and returns the same one afterwards;
     * registerListener and notifyCartCountChanged both reach the listener list through it.
     */
    public static CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    /**
     * Returns the count last stored by a task, insertCartLines or resetLocalCart, not a fresh
     * query, so it can lag the table until a task finishes; it starts at 0 and holds -1 after a
     * failed count in the paths that assign it directly.
     */
    public static int getItemCount() {
        return itemCount;
    }

    /**
     * The listener is held weakly, so registering does not keep it alive; the CartCountTask
     * started here recounts the table and then notifies every registered listener, not just the
     * new one.
     */
    public static void registerListener(CartCountListener listener, Context context) {
        // 使用弱引用存储监听器
        CartManager.getInstance().listeners.add(new WeakReference<CartCountListener>(listener));
        // 注册后立即刷新一次购物车数量
        new CartCountTask().execute(context);
    }

    /**
     * No selection or sort order is applied; queryCartPriceIds reads columns by position, so
     * changing the CartItemColumns order changes what it reads.
     */
    public static android.support.v4.content.Loader<Cursor> createCartLoader(Context context) {
        return new CursorLoader(context, OetContract.CartItems.CONTENT_URI, CartItemColumns.projection, null, null, null);
    }

    /**
     * Each factory only builds a loader that stores the operation and payload; no database or
     * network work happens until the loader runs.
     */
    public static Loader addCartLine(CartLine cartLine) {
        return new CartUpdateTask(CartUpdateTask.ADD_CART_LINE, cartLine);
    }

    /**
     * A null or empty list leaves the table untouched and, because insertLines then never sets
     * countChanged, listeners are not notified.
     */
    public static Loader addCartLines(List<CartLine> cartLine) {
        return new CartUpdateTask(CartUpdateTask.ADD_CART_LINES, cartLine);
    }

    /**
     * The order's lines are repriced on the server and then added to the cart as new rows; the
     * order itself is not changed.
     */
    public static Loader repriceOrder(OrderRelease orderRelease) {
        return new OrderReleaseRepricer(orderRelease);
    }

    /**
     * The line gets the not-found marker product id, so queryCartPriceIds never sends it for
     * repricing, but it is still counted as an item.
     */
    public static Loader addProductNotFoundLine(String description) {
        CartLine cartLine = buildNotFoundLine(description);
        return addCartLine(cartLine);
    }

    /**
     * Mutates the caller's CartLine by setting its row id; updateLineRow then rewrites that row,
     * and does nothing if the product is null.
     */
    public static Loader updateLine(long lineId, CartLine cartLine) {
        cartLine.lineId = Long.valueOf(lineId);
        return new CartUpdateTask(CartUpdateTask.UPDATE_CART_LINE, cartLine);
    }

    /**
     * Only the quantity column changes; the task then reprices the whole cart unless
     * SessionManager reports a stale session.
     */
    public static Loader updateLineQuantity(long lineId, int quantity) {
        Pair<Long, Integer> cartLine = new Pair<Long, Integer>(lineId, quantity);
        return new CartUpdateTask(CartUpdateTask.UPDATE_CART_QTY, cartLine);
    }

    /**
     * An override with every field null clears the row's override flag and reprices; any other
     * override is first sent to the server for approval.
     */
    public static Loader applyPriceOverride(PriceOverride priceOverride) {
        return new CartUpdateTask(CartUpdateTask.SET_PRICE_OVERRIDE, priceOverride);
    }

    /**
     * Overwrites the comment column of one row; no repricing or count change follows.
     */
    public static Loader updateLineComment(long lineId, String comment) {
        CartLineComment cartLineComment = new CartLineComment(lineId, comment);
        return new CartUpdateTask(CartUpdateTask.UPDATE_CART_LINE_COMMENT, cartLineComment);
    }

    /**
     * Each id is deleted separately; if the table is left with no rows at all, the stored orders
     * are cleared too.
     */
    public static Loader removeLines(List<Long> lines) {
        return new CartUpdateTask(CartUpdateTask.REMOVE_CART_LINES, lines);
    }

    /**
     * Deletes every row, description lines included, clears orders and always triggers a recount
     * and notification.
     */
    public static Loader clearCart() {
        return new CartUpdateTask(CartUpdateTask.CLEAR_CART, null);
    }

    /**
     * Product id "C" marks a description line: countCartItems leaves it out of the item count and
     * queryCartPriceIds leaves it out of repricing, so its zero price and blank unit of quantity 1
     * stay as written.
     */
    public static Loader addDescriptionLine(String description) {
        ProductPrice productPrice = new ProductPrice();
        productPrice.setUnitPrice(0.0);
        productPrice.setPrice(0.0);
        productPrice.setUom("");
        productPrice.setPricePerQty(1);

        Product product = new Product();
        product.setProductId("C");
        product.setDescription(description);
        product.setPrice(productPrice);

        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setUom("");
        uom.setQuantity(1);

        CartLine cartLine = new CartLine(product, 1, uom);
        cartLine.comment = description;
        return addCartLine(cartLine);
    }

    /**
     * No row changes locally; the whole cart is repriced against the given branch, and because
     * countChanged stays false, listeners are not notified.
     */
    public static Loader repriceForShipBranch(String shipFromBranch) {
        return new CartUpdateTask(CartUpdateTask.REPRICE_SHIP_BRANCH, shipFromBranch);
    }

    public static Loader saveCartToServer() {
        return new SavedCartPushTask();
    }

    public static Loader loadSavedCart() {
        return new SavedCartFetchTask();
    }

    /**
     * Deletes all rows, then recounts, giving 0 on success or -1 if the query fails, and clears
     * orders; listeners are not told here, and notifyCartCount pushes the stored value to them.
     */
    static void resetLocalCart(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(OetContract.CartItems.CONTENT_URI, null, null);
        // 重新计算购物车数量
        itemCount = countCartItems(contentResolver, false);
        // 同时清空关联的订单数据
        OrderManager.clearOrders(contentResolver);
    }

    /**
     * Sends the stored count as is, without querying the table.
     */
    static void notifyCartCount() {
        notifyCartCountChanged(itemCount);
    }

    /**
     * Runs on the caller's thread and does not notify; the stored count is refreshed only when at
     * least one line was passed.
     */
    static void insertCartLines(List<CartLine> cartLines, ContentResolver contentResolver) {
        if (CollectionUtils.isNotEmpty(cartLines)) {
            for (CartLine line : cartLines) {
                insertCartLine(line, contentResolver);
            }

            itemCount = countCartItems(contentResolver, false);
        }
    }

    /**
     * Reprices with no ship branch and hands back any failure as a return value instead of
     * throwing it.
     */
    static Exception syncCartPrices(Context context) {
        return repriceCartItems(context, null);
    }

    /**
     * Reads the priceable lines, skips the network entirely when there are none, otherwise posts
     * them and writes the answer back; every failure, thrown or reported by the call, comes back
     * as the return value, and null means success or nothing to do.
     */
    private static Exception repriceCartItems(Context context, String shipFromBranch) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            List<CartItemPriceId> priceIds = queryCartPriceIds(contentResolver);
            // The negated check covers both a null list and an empty one.
            if (!CollectionUtils.isNotEmpty(priceIds)) {
                return null;
            }
            RestCall.Result<CartItemPriceList> result = requestRepricing(context, priceIds, shipFromBranch);
            if (result.error == null) {
                applyRepricedItems(result.value.getItems(), contentResolver);
                return null;
            }

            return result.error;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Reads by position in CartItemColumns: 0 is _id, 1 product_id, 3 quantity and 5 uom_qty; rows
     * with the not-found marker or "C" are skipped.
     */
    private static List<CartItemPriceId> queryCartPriceIds(ContentResolver contentResolver) {
        Cursor cursor = null;
        List<CartItemPriceId> priceIds = new ArrayList<CartItemPriceId>();
        try {
            cursor = contentResolver.query(
                    OetContract.CartItems.CONTENT_URI,
                    CartItemColumns.projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String productId = cursor.getString(1);
                    if (!"***ProductNotFound***".equals(productId) && !"C".equals(productId)) {
                        int quantity = cursor.getInt(3);
                        int uomQuanity = cursor.getInt(5);
                        CartItemPriceId priceId = new CartItemPriceId();
                        priceId.setCartId(cursor.getString(0));
                        priceId.setProductId(productId);
                        // The server receives total base units: for example, 3 lines of a unit
                        // holding 12 are sent as 36.
                        priceId.setQuantity(quantity * uomQuanity);

                        priceIds.add(priceId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return priceIds;
    }

    /**
     * Posts to /sales/customers/{customerId}/cart/reprice with the session customer id; the ship
     * branch is null except when repricing for a branch.
     */
    private static RestCall.Result<CartItemPriceList> requestRepricing(Context context, List<CartItemPriceId> priceIds, String shipFromBranch) {
        CartItemPriceIdList priceIdList = new CartItemPriceIdList();
        priceIdList.setItems(priceIds);
        priceIdList.setShipBranch(shipFromBranch);

        Request priceRequest = Request.post("/sales/customers", CartItemPriceList.class)
                .appendPath(SessionManager.getCustomerId())
                .appendPath("/cart/reprice")
                .setBody(priceIdList);

        RestCall<CartItemPriceList> priceUpdateCall = new RestCall<CartItemPriceList>(priceRequest);
        return priceUpdateCall.execute(context);
    }

    /**
     * Each returned cart id is matched to a row _id; rows flagged as overridden keep their price,
     * cost and basis columns, while every matched row gets its availability updated.
     */
    private static void applyRepricedItems(List<CartItemPrice> repricedItems, ContentResolver contentResolver) {
        if (!CollectionUtils.isEmpty(repricedItems)) {
            // One argument array is reused, with its single slot reset for each item before the
            // override check and the update.
            String[] whereArgs = new String[1];
            for (CartItemPrice priceInfo : repricedItems) {
                whereArgs[0] = priceInfo.getCartId();
                ContentValues contentValues = new ContentValues();

                // Looked up per row, so an override applied by applyOverride survives any later
                // repricing until it is cleared.
                if (!hasPriceOverride(whereArgs, contentResolver)) {
                    contentValues.put("price", priceInfo.getPrice());
                    contentValues.put("price_uom", priceInfo.getPriceUom());
                    contentValues.put("unit_price", priceInfo.getUnitPrice());
                    contentValues.put("price_per_qty", priceInfo.getPricePerQty());
                    // Missing cost and GP figures are stored as 0 instead of null.
                    contentValues.put("cogs_cost", orZero(priceInfo.getCogsCost()));
                    contentValues.put("comm_cost", orZero(priceInfo.getCommCost()));
                    contentValues.put("cogs_gp", orZero(priceInfo.getCogsGP()));
                    contentValues.put("comm_gp", orZero(priceInfo.getCommGP()));
                    contentValues.put("current_basis", priceInfo.getCurrentBasis());
                    contentValues.put("current_formula", priceInfo.getCurrentFormula());
                    contentValues.put("unit_cogs_cost", orZero(priceInfo.getUnitCogsCost()));
                    contentValues.put("unit_comm_cost", orZero(priceInfo.getUnitCommCost()));
                    // Basis names are stored as a JSON string; a null or empty list is stored as
                    // "", which parseJsonList reads back as an empty list.
                    contentValues.put("basis_name_list", toJson(priceInfo.getBasisNames()));
                }

                // Availability is written whether or not the price is overridden.
                contentValues.put("avail_type", priceInfo.getAvailType());
                contentValues.put("avail_cmt", priceInfo.getAvailComment());

                String where = "_id = ?";
                contentResolver.update(OetContract.CartItems.CONTENT_URI, contentValues, where, whereArgs);
            }
        }
    }

    /**
     * The flag is read as an integer, with 1 meaning overridden; a missing row or a null cursor
     * counts as not overridden.
     */
    private static boolean hasPriceOverride(String[] whereArgs, ContentResolver contentResolver) {
        String where = "_id = ?";
        String[] projection = new String[]{"has_prc_ovrd"};
        Cursor cursor = contentResolver.query(
                OetContract.CartItems.CONTENT_URI,
                projection, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                boolean hasOverride = cursor.getInt(0) == 1;
                cursor.close();
                return hasOverride;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Reverses toJson: blank input or JSON that fails to parse yields an empty, immutable list,
     * and parsing uses the SDK's shared ObjectMapper.
     */
    public static List<String> parseJsonList(String json) {
        try {
            if (StringUtils.isAnyBlank(json)) {
                return Collections.emptyList();
            }

            ObjectMapper objectMapper = SdkSetup.getRestConfig().getMapper();
            return objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructCollectionType(
                            ArrayList.class, String.class));
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * A null or empty list gives "", and so does a serialization failure, so callers always get a
     * string.
     */
    public static String toJson(List<String> basisNames) {
        String result = "";
        try {
            if (CollectionUtils.isNotEmpty(basisNames)) {
                result = SdkSetup.getRestConfig().getMapper().writeValueAsString(basisNames);
            }
        } catch (IOException e) {
            //nop
        }

        return result;
    }

    /**
     * With allItems false, "C" description rows are left out, while not-found lines still count;
     * -1 means the query threw or returned no cursor.
     */
    private static int countCartItems(ContentResolver contentResolver, boolean allItems) {
        int result = -1;

        try {
            String[] projection = new String[]{"_id"};
            // Raw SQL selection on product_id; null selects every row.
            String where = allItems ? null : "product_id<> 'C'";
            Cursor cursor = contentResolver.query(OetContract.CartItems.CONTENT_URI, projection, where, null, null);
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            LogHelper.logError(TAG, "Error retrieving item count", e);
        }

        return result;
    }

    /**
     * Lines without a product are dropped silently; uom must be non-null because toContentValues
     * reads it.
     */
    private static void insertCartLine(CartLine item, ContentResolver contentResolver) {
        if (item != null && item.product != null) {
            ContentValues values = toContentValues(item);
            contentResolver.insert(OetContract.CartItems.CONTENT_URI, values);
        }
    }

    /**
     * Only the columns carried by a saved item are written, so cost, GP, availability and override
     * flag stay at their table defaults until a reprice.
     */
    private static void insertSavedItem(SavedCartItem item, ContentResolver contentResolver) {
        if (item != null) {
            ContentValues values = savedItemToValues(item);
            contentResolver.insert(OetContract.CartItems.CONTENT_URI, values);
        }
    }

    /**
     * Needs a row id; because toContentValues leaves out missing cost and blank comment columns,
     * an update keeps the row's old values for those.
     */
    private static void updateLineRow(CartLine item, ContentResolver contentResolver) {
        if (item != null && item.product != null && item.lineId != null) {
            ContentValues values = toContentValues(item);
            String where = "_id = ?";
            String[] whereArgs = new String[]{item.lineId.toString()};
            contentResolver.update(OetContract.CartItems.CONTENT_URI, values, where, whereArgs);
        }
    }

    /**
     * Maps a line onto the cart columns; item.uom and item.product must be set.
     */
    private static ContentValues toContentValues(CartLine item) {
        ContentValues values = new ContentValues();
        values.put("product_id", item.product.getProductId());
        values.put("product_desc", item.product.getDescription());
        values.put("quantity", item.quantity);
        values.put("uom", item.uom.getUom());
        values.put("uom_qty", item.uom.getQuantity());
        values.put("thumbnail_url", item.product.getThumbnailURL());

        ProductPrice price = item.product.getPrice();
        if (price != null) {
            values.put("unit_price", price.getUnitPrice());
            values.put("price", price.getPrice());
            values.put("price_uom", price.getUom());
            values.put("price_per_qty", price.getPricePerQty());
        } else {
            // With no price, the product's default sales unit sets price_uom and price_per_qty, so
            // the product must carry a UOM table.
            ProductUOMTable.UOM defaultUom = item.product.getUomTable().getUomForType(ProductUOMTable.DefaultType.Sales);
            values.put("unit_price", 0.0);
            values.put("price", 0.0);
            values.put("price_uom", defaultUom.getUom());
            values.put("price_per_qty", defaultUom.getQuantity());
        }

        // Cost columns are written only when cost data exists.
        ProductCost cost = item.product.getCost();
        if (cost != null) {
            values.put("cogs_cost", orZero(cost.getCogs()));
            values.put("comm_cost", orZero(cost.getComm()));
            values.put("cogs_gp", orZero(cost.getCogsGP()));
            values.put("comm_gp", orZero(cost.getCommGP()));
        }

        ProductPackInfo packInfo = item.product.getPackInfo();
        if (packInfo != null) {
            values.put("sell_pack_qty", packInfo.getSellPackQty());
        } else {
            values.put("sell_pack_qty", 1);
        }

        // A blank comment is not written, so it cannot clear an existing comment on update.
        if (!StringUtils.isAnyBlank(item.comment)) {
            values.put("comment", item.comment);
        }
        return values;
    }

    /**
     * Copies the server's saved line straight into columns; unlike toContentValues, a null comment
     * is written as is.
     */
    private static ContentValues savedItemToValues(SavedCartItem item) {
        ContentValues values = new ContentValues();
        values.put("product_id", item.getProductId());
        values.put("product_desc", item.getProductDescription());
        values.put("quantity", item.getQuantity());
        values.put("uom", item.getUom());
        values.put("uom_qty", item.getUomQty());
        values.put("unit_price", item.getUnitPrice());
        values.put("price", item.getPrice());
        values.put("price_per_qty", item.getPricePerQty());
        values.put("price_uom", item.getPriceUom());
        values.put("sell_pack_qty", item.getSellPackQty());
        values.put("comment", item.getComment());
        values.put("thumbnail_url", item.getImageUrl());
        return values;
    }

    // 通知所有监听器，并移除已被回收的监听器
    private static void notifyCartCountChanged(int count) {
        // Stale references are collected and removed after the loop, because removing them while
        // iterating would throw ConcurrentModificationException.
        CartManager manager = getInstance();
        List<WeakReference<CartCountListener>> staleReferences = new ArrayList<WeakReference<CartCountListener>>();
        for (WeakReference<CartCountListener> reference : manager.listeners) {
            CartCountListener listener = reference.get();
            if (listener != null) {
                listener.cartCountChanged(count);
                continue;
            }
            staleReferences.add(reference);
        }
        if (staleReferences.size() > 0) {
            manager.listeners.removeAll(staleReferences);
        }
    }

    /**
     * The not-found line is priced at zero in unit "EA" with quantity 1, and its comment repeats
     * the description.
     */
    private static CartLine buildNotFoundLine(String description) {
        Product product = new Product();
        product.setProductId("***ProductNotFound***");
        product.setDescription(description);

        ProductPrice productPrice = new ProductPrice();
        productPrice.setPrice(0.0);
        productPrice.setPricePerQty(1);
        productPrice.setUnitPrice(0.0);
        productPrice.setUom("EA");
        product.setPrice(productPrice);

        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setQuantity(1);
        uom.setUom("EA");

        CartLine cartLine = new CartLine(product, 1, uom);
        cartLine.comment = description;
        return cartLine;
    }

    /**
     * Turns a missing amount into 0.0 so no null is stored in cost and GP columns.
     */
    private static Double orZero(Double value) {
        return value == null ? Double.valueOf(0.0) : value;
    }

    /**
     * Fetches the current user's saved cart and replaces the local one with it; the user name is
     * the alias, or the login name when the alias is blank, and with no user nothing happens and
     * no error is set.
     */
    static class SavedCartFetchTask extends AsyncLoader<Void> {
        @Override
        protected Void buildResult(Context context) throws Exception {
            ContentResolver contentResolver = context.getContentResolver();
            String username = null;
            NovoUser novoUser = NovoUser.getCurrentUser();
            if (novoUser != null) {
                username = novoUser.getAlias();
                if (StringUtils.isAnyBlank(username)) {
                    username = novoUser.getUsername();
                }
            }
            if (!StringUtils.isAnyBlank(username)) {
                // The GET path is /sales/users/{name}/cart/savedCart.
                Request savedCartRequest = Request.get("/sales/users/", SavedCart.class)
                        .appendPath(username)
                        .appendPath("cart/savedCart");

                RestCall<SavedCart> call = new RestCall<SavedCart>(savedCartRequest);
                RestCall.Result<SavedCart> savedCart = call.execute(context);
                if (savedCart.error == null) {
                    // The local cart and orders are wiped before inserting, so server lines
                    // replace local ones instead of merging, even when the server cart is empty;
                    // on a failed call the local cart is left as it was.
                    resetLocalCart(context);
                    SavedCart remoteCart = savedCart.value;
                    if (remoteCart != null && CollectionUtils.isNotEmpty(remoteCart.getSavedCartItems())) {
                        for (SavedCartItem cartItem : savedCart.value.getSavedCartItems()) {
                            insertSavedItem(cartItem, contentResolver);
                        }
                    }

                    // Recounted after the inserts; saved lines with product id "C" are not
                    // counted.
                    CartManager.itemCount = countCartItems(contentResolver, false);
                } else {
                    setError(savedCart.error);
                }
            }

            return null;
        }

        /**
         * Listeners are notified whether or not the fetch failed; after a failure they receive the
         * unchanged stored count.
         */
        @Override
        protected void onResult(Void result, Exception error) {
            super.onResult(result, error);
            CartManager.notifyCartCountChanged(CartManager.itemCount);
        }
    }

    /**
     * Sends every local row, description and not-found lines included, to PUT
     * /sales/cart/savedCart with the user name as a query parameter; the same alias-then-username
     * rule picks the name.
     */
    private static class SavedCartPushTask extends AsyncLoader<Void> {

        @Override
        protected Void buildResult(Context context) throws Exception {
            String username = null;
            NovoUser novoUser = NovoUser.getCurrentUser();
            if (novoUser != null) {
                username = novoUser.getAlias();
                if (StringUtils.isAnyBlank(username)) {
                    username = novoUser.getUsername();
                }
            }
            if (!StringUtils.isAnyBlank(username)) {
                SavedCart savedCart = buildCartFromDb(context);
                Request putRequest = Request
                        .put("/sales/cart/savedCart", SavedCart.class)
                        .addQueryParameter("user", username)
                        .setBody(savedCart);

                RestCall<SavedCart> call = new RestCall<SavedCart>(putRequest);
                RestCall.Result<SavedCart> savedCartResult = call.execute(context);
                if (savedCartResult.error != null) {
                    setError(savedCartResult.error);
                }
            }
            return null;
        }

        /**
         * Reads by position in SavedCartColumns, where 6 is unit_price, 7 price, 8 price_uom and 9
         * price_per_qty; the row _id becomes the line item number.
         */
        private SavedCart buildCartFromDb(Context context) {
            ContentResolver contentResolver = context.getContentResolver();
            List<SavedCartItem> savedCartItems = new ArrayList<SavedCartItem>();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(OetContract.CartItems.CONTENT_URI,
                        SavedCartColumns.projection, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        SavedCartItem item = new SavedCartItem();
                        item.setProductId(cursor.getString(1));
                        item.setProductDescription(cursor.getString(2));
                        item.setLineItemNumber(cursor.getInt(0));
                        item.setQuantity(cursor.getInt(3));
                        item.setUom(cursor.getString(4));
                        item.setUomQty(cursor.getInt(5));
                        item.setUnitPrice(cursor.getDouble(6));
                        item.setPrice(cursor.getDouble(7));
                        item.setPricePerQty(cursor.getInt(9));
                        item.setPriceUom(cursor.getString(8));
                        item.setSellPackQty(cursor.getInt(10));
                        item.setComment(cursor.getString(12));
                        item.setImageUrl(cursor.getString(11));
                        savedCartItems.add(item);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            SavedCart savedCart = new SavedCart();
            savedCart.setSavedCartItems(savedCartItems);
            return savedCart;
        }
    }

    /**
     * Reprices the lines of an order release and turns them into new cart lines, deriving each
     * line's unit and pack size from the server's defaults.
     */
    private static class OrderReleaseRepricer extends AsyncLoader<Void> {

        private OrderRelease orderRelease;

        public OrderReleaseRepricer(OrderRelease orderRelease) {
            this.orderRelease = orderRelease;
        }

        @Override
        protected Void buildResult(Context context) throws Exception {
            ContentResolver contentResolver = context.getContentResolver();
            List<CartItemPriceId> priceIds = collectPriceIds();
            if (CollectionUtils.isNotEmpty(priceIds)) {
                RestCall.Result<CartItemPriceList> result = requestRepricing(context, priceIds, null);
                if (result.error == null) {
                    applyPrices(result.value.getItems(), contentResolver);
                } else {
                    this.setError(result.error);
                }
            }

            return null;
        }

        @Override
        protected void onResult(Void result, Exception error) {
            super.onResult(result, error);
            // Notifies with the stored count, which insertCartLines updated if any lines were
            // added.
            CartManager.notifyCartCountChanged(CartManager.itemCount);
        }

        /**
         * No quantity is set on the ids; the order line item id serves as the cart id so that
         * findLineByCartId can map each answer back to its order line.
         */
        protected List<CartItemPriceId> collectPriceIds() throws Exception {
            List<CartItemPriceId> result = null;
            if (this.orderRelease != null && CollectionUtils.isNotEmpty(orderRelease.getOrderLines())) {

                result = new ArrayList<CartItemPriceId>();
                for (OrderLine line : orderRelease.getOrderLines()) {
                    if (!line.isJobManagementLine()) {
                        CartItemPriceId priceId = new CartItemPriceId();
                        priceId.setCartId(line.getLineItemId());
                        priceId.setProductId(line.getProductId());

                        result.add(priceId);
                    }
                }
            }
            return result;
        }

        /**
         * Every priced item that matches an order line is added as a new row via insertCartLines,
         * which also refreshes the stored count; items with no matching line are skipped.
         */
        protected void applyPrices(List<CartItemPrice> repricedItems, ContentResolver contentResolver) throws Exception {
            if (CollectionUtils.isNotEmpty(repricedItems)) {
                List<CartLine> cartLines = new ArrayList<CartLine>();
                for (CartItemPrice priceInfo : repricedItems) {
                    OrderLine orderLine = findLineByCartId(priceInfo);
                    if (orderLine != null) {
                        ProductPrice price = new ProductPrice();
                        price.setPrice(priceInfo.getPrice());
                        price.setUnitPrice(priceInfo.getUnitPrice());
                        price.setUom(priceInfo.getPriceUom());
                        price.setPricePerQty(priceInfo.getPricePerQty());

                        ProductPackInfo packInfo = new ProductPackInfo();
                        UOM uom = new UOM();
                        String psqUom = priceInfo.getDefaultUom();
                        // Missing values default as follows: default quantity 0 or null becomes 1,
                        // a missing unit becomes "ea" and a sell pack of 0 or null becomes 1.
                        int sellPackQty = toIntOrZero(priceInfo.getSellPackQty());
                        int uomQty = toIntOrZero(priceInfo.getDefaultQty());
                        uomQty = uomQty == 0 ? 1 : uomQty;
                        psqUom = psqUom == null ? "ea" : psqUom;
                        sellPackQty = sellPackQty == 0 ? 1 : sellPackQty;
                        uomQty = uomQty == 0 ? 1 : uomQty;
                        // When the sell pack divides evenly into default units, or is 1, the
                        // default unit is kept: sell pack 24 with unit quantity 12 gives pack
                        // quantity 2, and sell pack 1 with unit quantity 12 keeps pack quantity 1.
                        if (sellPackQty % uomQty == 0 || sellPackQty <= 1) {
                            if (sellPackQty < uomQty) {
                                uom.setUom(psqUom);
                                uom.setQuantity(uomQty);
                                packInfo.setSellPackQty(sellPackQty);
                            } else {
                                uom.setUom(psqUom);
                                uom.setQuantity(uomQty);
                                packInfo.setSellPackQty(sellPackQty / uomQty);
                            }
                        } else {
                            // Otherwise the lowest unit of quantity 1 is used and the raw sell
                            // pack kept: sell pack 10 with unit quantity 12 gives pack quantity 10
                            // of the lowest unit.
                            uom.setUom(priceInfo.getLowestUom());
                            uom.setQuantity(1);
                            packInfo.setSellPackQty(sellPackQty);
                        }

                        Product product = new Product();
                        product.setProductId(orderLine.getProductId());
                        product.setDescription(orderLine.getProductDescription());
                        product.setThumbnailURL(orderLine.getThumbnailURL());
                        product.setPrice(price);
                        product.setPackInfo(packInfo);

                        // The order quantity is cast to int for the cart line.
                        CartLine cartLine = new CartLine(product,
                                (int) orderLine.getOrderQuantity(), uom);
                        cartLines.add(cartLine);
                    }
                }
                insertCartLines(cartLines, contentResolver);
            }
        }

        /**
         * Linear search over the order lines that returns the first line whose id equals the cart
         * id, or null.
         */
        private OrderLine findLineByCartId(CartItemPrice priceInfo) {
            OrderLine theLine = null;
            for (OrderLine line : orderRelease.getOrderLines()) {
                if (line.getLineItemId().equals(priceInfo.getCartId())) {
                    theLine = line;
                    break;
                }
            }
            return theLine;
        }

        /**
         * A null Integer becomes 0, which the caller then turns into its default of 1.
         */
        private int toIntOrZero(Integer sellPackQty) {
            if(sellPackQty == null) {
                return 0;
            }

            return sellPackQty.intValue();
        }
    }

    /**
     * Carries one operation code and a payload whose type must match what dispatch casts to for
     * that code: for example, a CartLine for ADD_CART_LINE and a List of Long for
     * REMOVE_CART_LINES.
     */
    private static class CartUpdateTask extends AsyncLoader<Void> {
        static final int ADD_CART_LINE = 0;
        static final int ADD_CART_LINES = 1;
        static final int UPDATE_CART_LINE = 2;
        static final int UPDATE_CART_QTY = 3;
        static final int UPDATE_CART_LINE_COMMENT = 4;
        static final int REMOVE_CART_LINES = 5;
        static final int CLEAR_CART = 6;
        static final int REPRICE_SHIP_BRANCH = 7;
        static final int SET_PRICE_OVERRIDE = 8;

        private int operation;
        private Object payload;
        /**
         * Set by dispatch when the cart must be repriced after the local change.
         */
        private boolean needsRefresh;
        /**
         * Only set for REPRICE_SHIP_BRANCH; null otherwise, so repricing uses no branch.
         */
        private String shipBranch;
        /**
         * countChanged and resultCount pass the new count from the background work to onResult.
         */
        private boolean countChanged;
        private int resultCount;

        public CartUpdateTask(int operation, Object payload) {
            this.operation = operation;
            this.payload = payload;
        }

        @Override
        protected Void buildResult(Context context) throws Exception {
            ContentResolver contentResolver = context.getContentResolver();
            // Reset on each run so a reused task starts with no pending count.
            countChanged = false;
            resultCount = -1;
            try {
                dispatch(context, contentResolver);
                // The count is recomputed only for operations that add or remove rows.
                if (countChanged) {
                    resultCount = countCartItems(contentResolver, false);
                }
                if (needsRefresh) {
                    // Repricing runs after the local write so the server sees the new quantities;
                    // its outcome is passed to setError.
                    Exception refreshError = repriceCartItems(context, this.shipBranch);
                    this.setError(refreshError);
                }
            } catch (Exception e) {
                // A failure discards the count, so onResult will not notify listeners.
                resultCount = -1;
                this.setError(e);
            }

            return null;
        }

        @Override
        protected void onResult(Void aVoid, Exception error) {
            // The stored count is updated before listeners are called, so getItemCount inside a
            // listener already returns the new value.
            if (countChanged && resultCount >= 0) {
                CartManager.itemCount = resultCount;
                CartManager.notifyCartCountChanged(resultCount);
            }
            super.onResult(aVoid, error);
        }

        /**
         * Routes the payload to the matching helper; an unknown code does nothing.
         */
        private void dispatch(Context context, ContentResolver contentResolver) {
            switch (this.operation) {
                case ADD_CART_LINE:
                    CartLine cartLine = (CartLine) this.payload;
                    List<CartLine> cartLines = CollectionUtils.asArrayList(cartLine);
                    insertLines(cartLines, contentResolver);
                    break;
                case ADD_CART_LINES:
                    List<CartLine> addedLines = (List<CartLine>) this.payload;
                    insertLines(addedLines, contentResolver);
                    break;
                case UPDATE_CART_LINE:
                    CartLine updatedLine = (CartLine) this.payload;
                    updateLineRow(updatedLine, contentResolver);
                    break;
                case UPDATE_CART_QTY:
                    Pair<Long, Integer> cartQtyUpdate = (Pair<Long, Integer>) this.payload;
                    updateQuantity(cartQtyUpdate, contentResolver);
                    break;
                case UPDATE_CART_LINE_COMMENT:
                    CartLineComment lineComment = (CartLineComment) this.payload;
                    updateComment(lineComment, contentResolver);
                    break;
                case REMOVE_CART_LINES:
                    List<Long> removeIds = (List<Long>) this.payload;
                    deleteLines(removeIds, contentResolver);
                    break;
                case CLEAR_CART:
                    contentResolver.delete(OetContract.CartItems.CONTENT_URI, null, null);
                    OrderManager.clearOrders(contentResolver);
                    // Clearing always changes the count, even when the table was already empty.
                    countChanged = true;
                    break;
                case REPRICE_SHIP_BRANCH:
                    // Only records the branch; the reprice itself runs in buildResult once
                    // dispatch returns.
                    this.shipBranch = (String) this.payload;
                    this.needsRefresh = true;
                    break;
                case SET_PRICE_OVERRIDE:
                    PriceOverride override = (PriceOverride) this.payload;
                    applyOverride(override, context, contentResolver);
            }
        }

        private void insertLines(List<CartLine> cartLines, ContentResolver contentResolver) {
            if (CollectionUtils.isNotEmpty(cartLines)) {
                for (CartLine line : cartLines) {
                    insertCartLine(line, contentResolver);
                }
                // Set only when lines were passed, even if some were skipped for lacking a
                // product.
                this.countChanged = true;
            }
        }

        private void deleteLines(List<Long> lines, ContentResolver contentResolver) {
            if (CollectionUtils.isNotEmpty(lines)) {
                String where = "_id = ?";
                String[] whereArgs = new String[1];
                for (long id : lines) {
                    whereArgs[0] = Long.toString(id);
                    contentResolver.delete(OetContract.CartItems.CONTENT_URI, where, whereArgs);
                }
                // Counts with allItems true, so orders are cleared only when no rows remain at
                // all, description lines included.
                if (countCartItems(contentResolver, true) == 0) {
                    OrderManager.clearOrders(contentResolver);
                }

                this.countChanged = true;
            }
        }

        private void updateQuantity(Pair<Long, Integer> cartOp, ContentResolver contentResolver) {
            if (cartOp != null) {
                String where = "_id = ?";
                String[] whereArgs = new String[]{cartOp.first.toString()};
                ContentValues contentValues = new ContentValues();
                contentValues.put("quantity", cartOp.second);
                contentResolver.update(OetContract.CartItems.CONTENT_URI, contentValues, where, whereArgs);
                // A quantity change leaves the row count the same, so only repricing follows, and
                // only when the session is not stale.
                this.needsRefresh = !SessionManager.isSessionStale();
            }
        }

        private void updateComment(CartLineComment lineComment, ContentResolver contentResolver) {
            if (lineComment != null) {
                String where = "_id = ?";
                String[] whereArgs = new String[]{Long.toString(lineComment.cartItemId)};
                ContentValues contentValues = new ContentValues();
                contentValues.put("comment", lineComment.comment);
                contentResolver.update(OetContract.CartItems.CONTENT_URI, contentValues, where, whereArgs);
            }
        }

        private void applyOverride(PriceOverride override, Context context, ContentResolver contentResolver) {
            if (override != null) {
                String where = "_id = ?";
                // Clearing an override resets the flag and reprices, and because
                // applyRepricedItems now finds no flag, the server price replaces the overridden
                // one.
                if (isNoOverride(override)) {
                    String[] whereArgs = new String[]{Long.toString(override.getCartItemId())};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("has_prc_ovrd", false);
                    contentResolver.update(OetContract.CartItems.CONTENT_URI, contentValues, where, whereArgs);
                    this.needsRefresh = true;
                } else {
                    // The server decides whether the change is allowed; a refusal comes back as a
                    // ManagerException carrying the server's message.
                    Request changePriceRequest = Request.post("sales/cart/changePrice", PriceOverride.class)
                            .setBody(override);
                    RestCall<PriceOverride> call = new RestCall<PriceOverride>(changePriceRequest);
                    RestCall.Result<PriceOverride> changeResult = call.execute(context);
                    if (changeResult.error != null) {
                        this.setError(changeResult.error);
                    } else if (!changeResult.value.isChangeAllowed()) {
                        this.setError(new ManagerException(changeResult.value.getMessage()));
                    } else {
                        String[] whereArgs = new String[]{Long.toString(override.getCartItemId())};
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("price", changeResult.value.getUpdatedPrice());
                        contentValues.put("unit_price", changeResult.value.getUpdatedUnitPrice());
                        // The updated GP goes into both GP columns, stored as 0 when missing.
                        contentValues.put("cogs_gp", orZero(changeResult.value.getUpdatedGP()));
                        contentValues.put("comm_gp", orZero(changeResult.value.getUpdatedGP()));
                        // Setting the flag makes later repricing leave these price columns
                        // untouched.
                        contentValues.put("has_prc_ovrd", true);
                        contentValues.put("current_basis", changeResult.value.getBasis());
                        contentValues.put("current_formula", changeResult.value.getFormula());
                        contentResolver.update(OetContract.CartItems.CONTENT_URI, contentValues, where, whereArgs);
                    }
                }
            }
        }

        /**
         * Counts as no override only when price, GP, basis and formula are all null; any one of
         * them set sends the request to the server.
         */
        private boolean isNoOverride(PriceOverride override) {
            return override.getPriceOverride() == null
                    && override.getGpOverride() == null
                    && override.getBasis() == null
                    && override.getFormula() == null;
        }
    }

    /**
     * Payload for UPDATE_CART_LINE_COMMENT: the row id and the new comment text.
     */
    private static class CartLineComment {
        public long cartItemId;
        public String comment;

        public CartLineComment(long cartItemId, String comment) {
            this.cartItemId = cartItemId;
            this.comment = comment;
        }
    }

    /**
     * Counts on a background thread and, in onPostExecute, stores the count and notifies
     * listeners; a failed count of -1 is ignored.
     */
    private static class CartCountTask extends AsyncTask<Context, Void, Integer> {
        @Override
        protected Integer doInBackground(Context... contexts) {
            return countCartItems(contexts[0].getContentResolver(), false);
        }

        @Override
        protected void onPostExecute(Integer count) {
            if (count >= 0) {
                //更新静态变量，便于其他地方获取购物车数量
                CartManager.itemCount = count.intValue();
                CartManager.notifyCartCountChanged(count.intValue());
            }
        }
    }

    /**
     * Column order differs from CartItemColumns, with unit_price before price, and buildCartFromDb
     * reads by these positions.
     */
    private interface SavedCartColumns {
        String[] projection = new String[]{
                "_id",
                "product_id",
                "product_desc",
                "quantity",
                "uom",
                "uom_qty",
                "unit_price",
                "price",
                "price_uom",
                "price_per_qty",
                "sell_pack_qty",
                "thumbnail_url",
                "comment"
        };
    }

    /**
     * Receives the non-description item count each time a task stores a new one.
     */
    public interface CartCountListener {
        void cartCountChanged(int newCount);
    }

    /**
     * Shared by createCartLoader and queryCartPriceIds; readers of the loader's cursor depend on
     * this column order.
     */
    public interface CartItemColumns {
        String[] projection = new String[]{
                "_id",
                "product_id",
                "product_desc",
                "quantity",
                "uom",
                "uom_qty",
                "price",
                "unit_price",
                "price_uom",
                "price_per_qty",
                "thumbnail_url",
                "comment",
                "sell_pack_qty",
                "avail_type",
                "avail_cmt",
                "cogs_cost",
                "comm_cost",
                "cogs_gp",
                "comm_gp",
                "current_basis",
                "current_formula",
                "unit_cogs_cost",
                "unit_comm_cost",
                "basis_name_list",
                "has_prc_ovrd"
        };
    }

    /**
     * Holds a product, quantity and unit for insertion or update; lineId is set only by
     * updateLine, and uom must be non-null because toContentValues reads it.
     */
    public static class CartLine {
        private Long lineId;

        public Product product;
        public int quantity;
        public UOM uom;
        public String comment;

        public CartLine(Product product, int quantity, UOM uom) {
            this.product = product;
            this.quantity = quantity;
            this.uom = uom;
        }
    }

    //单例实例
    private static CartManager instance;
}
