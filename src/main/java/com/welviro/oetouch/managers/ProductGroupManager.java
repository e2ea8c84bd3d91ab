package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.SimpleStringValue;
import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.rest.RestTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductGroupManager
{
    /**
     * Sort order for product group items
     */
    public enum ProductGroupSort
    {
        /**
         * sortValue is what is sent as the "sort" query parameter; id is kept separately.
         */
        Default(0, 0),
        Description(1, 1),
        DescriptionDesc(2, 2),
        CustPN(3, 3),
        CustPNDesc(4, 4);

        private int id;
        private int sortValue;

        private ProductGroupSort(int id, int sortValue)
        {
            this.id = id;
            this.sortValue = sortValue;
        }

        public int getId()
        {
            return this.id;
        }

        public int getSortValue()
        {
            return this.sortValue;
        }
    }

    /**
     * Query product group documents for the current customer
     *
     * @param context The context for building a loader
     * @return Return a loader to supply the list of product groups
     */
    public static Loader<List<ProductGroup>> loadProductGroups(Context context)
    {
        // Builds the path /commerce/customers/{customerId}/productgroups.
        ModelRequest<ProductGroup, ProductGroup.ProductGroupList> request = ModelRequest.getModel(
                "/commerce/customers",
                ProductGroup.class,
                ProductGroup.ProductGroupList.class)
                .withAppendedPath(
                        SessionManager.getCustomerId())
                .withAppendedPath(
                        "productgroups");

        return RestLoaders.createListLoader(context, request);
    }

    /**
     * Query the items for a document
     *
     * @param context The context for building a loader
     * @param groupId The id of the document to query
     * @param sort The sort order for items
     * @return Return a loader to supply the list of product items
     */
    public static Loader<List<ProductGroupItem>> loadProductGroupItems(Context context, String groupId, ProductGroupSort sort)
    {
        // Builds /commerce/productgroups/{groupId}/items with the sort value as a query parameter.
        ModelRequest<ProductGroupItem, ProductGroupItem.ProductGroupItemList> request = ModelRequest.getModel(
                "/commerce/productgroups",
                ProductGroupItem.class,
                ProductGroupItem.ProductGroupItemList.class)
                .withAppendedPath(
                        groupId)
                .withAppendedPath(
                        "items")
                .withQueryParameter(
                        "sort",
                        Integer.toString(sort.getSortValue()));

        return RestLoaders.createListLoader(context, request);
    }

    /**
     * Create a new product group
     *
     * @param name The name of the group to create
     * @return Return a task to insert the product product group
     */
    public static com.welviro.sdk.loader.Loader createProductGroup(String name)
    {
        // A null item list creates the group with no items.
        return saveProductGroup(name, null);
    }

    /**
     * Save a product group with a list of items
     *
     * @param name The name of the group to save
     * @param items Optional item list to insert into the group
     * @return Return a task to save the product group and items
     */
    public static com.welviro.sdk.loader.Loader saveProductGroup(String name, List<ProductGroupItem> items)
    {
        ProductGroup group = new ProductGroup();
        group.setName(name);
        group.setItems(items);

        Request request = buildProductGroupRequest(group);
        RestCall<ProductGroup> restCall = new RestCall<>(request);
        restCall.setNotifyChange(true);

        return new RestTask<>(restCall);
    }

    /**
     * Delete one or more product groups by their ids
     *
     * @param groupIds The list of group ids to delete
     * @return Return a task to delete the product groups
     */
    public static com.welviro.sdk.loader.Loader deleteProductGroups(List<String> groupIds)
    {
        // All ids go into one path segment joined with "+", e.g. ["a", "b"] becomes
        // /commerce/productgroups/a+b.
        String join = StringUtils.join(groupIds, "+");
        Request request = Request.delete("/commerce/productgroups").appendPath(join);
        RestCall<Void> restCall = new RestCall<>(request);
        restCall.setNotifyChange(true);
        // The customer's group list path is added to the change notification, alongside the call's
        // own path.
        restCall.addNotifyPaths(new String[]{String.format("/commerce/customers/%s/productgroups", SessionManager.getCustomerId())});

        return new RestTask<>(restCall);
    }

    /**
     * Update a products group's name
     *
     * @param id The id of the group to update
     * @param name The new name of the product group
     * @return  Return a task that will update the product group
     */
    public static com.welviro.sdk.loader.Loader renameProductGroup(String id, String name)
    {
        Request request = Request.put("/commerce/productgroups", Void.class)
                .appendPath(id)
                .appendPath("name")
                .setBody(new SimpleStringValue(name));

        RestCall<Void> restCall = new RestCall<>(request);
        restCall.setNotifyChange(true);
        restCall.addNotifyPaths(new String[]{String.format("/commerce/customers/%s/productgroups", SessionManager.getCustomerId())});

        return new RestTask<>(restCall);
    }

    /**
     * Add a single item to a product group
     *
     * @param item The item to add to the group
     * @param group The product group to add the item to
     * @return Return a task to add the product to the group
     */
    public static com.welviro.sdk.loader.Loader addItemToProductGroup(ProductGroupItem item, ProductGroup group)
    {
        List<ProductGroupItem> itemList = new ArrayList<>();
        itemList.add(item);

        return saveProductGroupItems(itemList, group);
    }

    /**
     * Add a list of products to a group, creating the group when it has no id yet
     *
     * @param items The list of items to add
     * @param group The group to add the items to
     * @return Return a task to save the list of product items
     */
    public static com.welviro.sdk.loader.Loader saveProductGroupItems(List<ProductGroupItem> items, ProductGroup group)
    {
        AsyncLoader loader;

        // A group without an id is created together with its items in a single call; otherwise the
        // items are POSTed to the existing group.
        if (StringUtils.isAnyBlank(new String[]{group.getId()}))
        {
            loader = new SaveProductGroupTask(group, items);
        }
        else
        {
            Request request = Request.post("/commerce/productgroups", ProductGroupItem.ProductGroupItemList.class)
                    .appendPath(group.getId())
                    .appendPath("items");
            ProductGroupItem.ProductGroupItemList itemList = new ProductGroupItem.ProductGroupItemList();
            itemList.setItems(items);
            request.setBody(itemList);

            RestCall<ProductGroupItem.ProductGroupItemList> restCall = new RestCall<>(request);
            restCall.setNotifyChange(true);
            restCall.addNotifyPaths(new String[]{String.format("/commerce/customers/%s/productgroups", SessionManager.getCustomerId())});
            loader = new RestTask<>(restCall);
        }

        return loader;
    }

    /**
     * Save the items of a product group by its id, without change notification
     *
     * @param items The list of items to add
     * @param groupId Id of the group to add the items to
     * @return Return a task to save the list of product items
     */
    public static com.welviro.sdk.loader.Loader updateProductGroupItems(List<ProductGroupItem> items, String groupId)
    {
        // This uses PUT, not the POST of saveProductGroupItems, and turns change notification off.
        Request request = Request.put("/commerce/productgroups", ProductGroupItem.ProductGroupItemList.class)
                .appendPath(groupId)
                .appendPath("items");
        ProductGroupItem.ProductGroupItemList itemList = new ProductGroupItem.ProductGroupItemList();
        itemList.setItems(items);
        request.setBody(itemList);

        RestCall<ProductGroupItem.ProductGroupItemList> restCall = new RestCall<ProductGroupItem.ProductGroupItemList>(request);
        restCall.setNotifyChange(false);
        restCall.addNotifyPaths(new String[]{String.format("/commerce/customers/%s/productgroups", SessionManager.getCustomerId())});
        return new RestTask(restCall);
    }

    /**
     * Add multiple product group items to the cart
     *
     * @param items The items to add to the cart
     * @return Return a loader that will insert the products into the cart
     */
    public static com.welviro.sdk.loader.Loader addProductGroupItems(List<ProductGroupItem> items)
    {
        return new AddProductGroupItemsTask(items);
    }

    /**
     * Build a request for saving a product group
     *
     * @param group The product group to build the request for
     * @return Return the request object for saving the product group and its items
     */
    private static Request<ProductGroup> buildProductGroupRequest(ProductGroup group)
    {
        Request<ProductGroup> request = Request.post("/commerce/customers", ProductGroup.class)
                .appendPath(SessionManager.getCustomerId())
                .appendPath("productgroups")
                .setBody(group);

        return request;
    }

    /**
     * Task to save a product group and its items
     */
    private static class SaveProductGroupTask extends AsyncLoader<ProductGroupItem.ProductGroupItemList>
    {
        private final ProductGroup group;
        private final List<ProductGroupItem> items;

        public SaveProductGroupTask(ProductGroup group, List<ProductGroupItem> items)
        {
            this.group = group;
            this.items = items;
        }

        @Override
        protected ProductGroupItem.ProductGroupItemList buildResult(Context context) throws Exception
        {
            return syncGroup(context);
        }

        protected ProductGroupItem.ProductGroupItemList syncGroup(Context context) throws Exception
        {
            // Only the name is copied from the given group; the items come from this task.
            ProductGroup newGroup = new ProductGroup();
            newGroup.setName(group.getName());
            newGroup.setItems(this.items);

            Request request = buildProductGroupRequest(newGroup);
            RestCall<ProductGroup> restCall = new RestCall(request);
            restCall.setNotifyChange(true);

            ProductGroupItem.ProductGroupItemList itemList = null;
            // Runs the call on the task's thread. An error is recorded, yet any returned value is
            // still used, and null is returned when there is no value.
            RestCall.Result<ProductGroup> result = restCall.execute(context);
            if (result.error != null)
            {
                this.setError(result.error);
            }
            if (result.value != null)
            {
                itemList = new ProductGroupItem.ProductGroupItemList();
                itemList.setItems(result.value.getItems());
            }
            return itemList;
        }
    }

    /**
     * Task to add items to the shopping cart
     */
    private static class AddProductGroupItemsTask extends AsyncLoader<Integer>
    {
        private final List<ProductGroupItem> items;

        public AddProductGroupItemsTask(List<ProductGroupItem> items)
        {
            this.items = items;
        }

        @Override
        protected Integer buildResult(Context context) throws Exception
        {
            return addItemsToCart(context);
        }

        /**
         * Implementation of logic to add items to the cart
         *
         * @param context Context for modifying data
         * @return Return the number of cart lines added
         * @throws Exception Throws exception to return error information
         */
        protected Integer addItemsToCart(Context context) throws Exception
        {
            int itemsAddedCount = 0;

            if (CollectionUtils.isNotEmpty(items))
            {
                // Generate a list of the productNumbers for lookup
                List<String> productIds = new ArrayList<>();
                // Removes duplicate ids while keeping first-seen order.
                for (ProductGroupItem item : items)
                {
                    if (!productIds.contains(item.getId()))
                    {
                        productIds.add(item.getId());
                    }
                }

                // Fetch the products by product number, with price and pack data (flags 2 | 8)
                int include = 10;
                // On error nothing is added and the count stays 0.
                RestCall.Result<Product.ProductList> result = ProductSearch.fetchProductsByNumbers(context, productIds, include);
                if (result.error != null)
                {
                    this.setError(result.error);
                }
                else
                {
                    // When there is no error, the result value is used without a null check.
                    List<Product> products = result.value.getProducts();
                    if (CollectionUtils.isNotEmpty(products))
                    {
                        List<CartManager.CartLine> cartItems = buildCartItems(products);
                        // The count is the number of lines built, which can be lower than the
                        // number of items when some products are not returned.
                        itemsAddedCount = cartItems.size();
                        CartManager.insertCartLines(cartItems, context.getContentResolver());
                    }
                }
            }

            return Integer.valueOf(itemsAddedCount);
        }

        /**
         * Callback to notify cart of new items being added
         */
        @Override
        protected void onResult(Integer result, Exception error)
        {
            // The cart count is notified before the result is passed on.
            onItemsAdded(result, error);
        }

        protected void onItemsAdded(Integer result, Exception error)
        {
            CartManager.notifyCartCount();
            super.onResult(result, error);
        }

        /**
         * Build a list of cart items from the products
         */
        private List<CartManager.CartLine> buildCartItems(List<Product> products)
        {
            List<CartManager.CartLine> cartItems = new ArrayList<>();

            // Lines follow item order. Each item matches only the first product with the same id,
            // items without a match are skipped, and duplicate items each produce their own line.
            for (ProductGroupItem item : this.items)
            {
                for(Product product : products)
                {
                    if (product.getProductId().equals(item.getId()))
                    {
                        ProductUOMTable.UOM selectedUOM = new ProductUOMTable.UOM();
                        ProductUOMTable uomTable = product.getUomTable();
                        ProductUOMTable.UOM lowestUom = uomTable.getLowestUom();
                        ProductUOMTable.UOM salesUOM = uomTable.getUomForType(ProductUOMTable.DefaultType.Sales);
                        ProductPackInfo packInfo = product.getPackInfo();

                        if (salesUOM == null || packInfo == null)
                        {
                            // If no uom info, add as 1 of the default
                            selectedUOM.setQuantity(1);
                            selectedUOM.setUom(item.getDefaultUom());
                        }
                        else
                        {
                            // A null sales quantity is treated as 0, and the denominator is kept
                            // at least 1.
                            int salesQuantity = (salesUOM.getQuantity() != null) ? salesUOM.getQuantity() : 0;
                            int packQuantity = packInfo.getSellPackQty();
                            int denominator = Math.max(1, salesQuantity);

                            // The lowest UOM with quantity 1 is used when the pack is larger than
                            // 1 and is not a whole multiple of the sales quantity. Example: pack
                            // 12, sales 5 gives 12 % 5 = 2, so this branch is taken.
                            if ((packQuantity % denominator != 0 || salesQuantity == 0) && packQuantity > 1)
                            {
                                selectedUOM.setUom(lowestUom.getUom());
                                selectedUOM.setQuantity(1);
                            }
                            else // Can use sales quantity
                            {
                                // Example: pack 1, sales 4 gives 1 < 4, so the sales UOM is used
                                // unchanged.
                                if (packQuantity < denominator)
                                {
                                    // Pack is smaller than the sales unit, use the sales uom as it is
                                    selectedUOM.setUom(salesUOM.getUom());
                                    selectedUOM.setQuantity(salesUOM.getQuantity());
                                }
                                else
                                {
                                    // Divide the packs by the denominator
                                    int orderQty = packQuantity / denominator;
                                    // Example: pack 12, sales 4 gives 3. This changes the
                                    // Product's pack info, which is visible to anyone holding that
                                    // Product.
                                    packInfo.setSellPackQty(orderQty);

                                    selectedUOM.setUom(salesUOM.getUom());
                                    selectedUOM.setQuantity(denominator);
                                }
                            }
                        }

                        // Add the item to the cart
                        CartManager.CartLine cartItem = new CartManager.CartLine(product, item.getQuantity(), selectedUOM);
                        // The line takes the group item's quantity together with the chosen UOM.
                        cartItems.add(cartItem);
                        // Stops after the first matching product.
                        break;
                    }
                }
            }

            return cartItems;
        }
    }
}
