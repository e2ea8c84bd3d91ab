package com.welviro.oetouch.managers;

import android.content.Context;

import com.welviro.oetouch.model.Product;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.rest.RestTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ProductSearch
{
    /**
     * Sort order for the product searches
     */
    public enum ProductSortOrder
    {
        /**
         * sortValue, sent as "sortby", differs from id; for example, Price has id 4 but sends 2.
         */
        MostPopular(0, 7),
        Description(1, 4),
        DescriptionDesc(2, 5),
        PriceDesc(3, 3),
        Price(4, 2),
        Availability(5, 1),
        Brand(6, 6),
        RelevanceInCategory(7, 10),
        LastDate(8, 8),
        LastDateDesc(9, 9);

        private int id;
        private int sortValue;

        ProductSortOrder(int id, int value)
        {
            this.id = id;
            this.sortValue = value;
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
     * Create an async loader for searching the product catalog
     *
     * @param search Text string to search for
     * @param drill Optional category drill down
     * @param sort Sort order of results
     * @param paging Optional paging information
     * @return Returns a loader
     */
    public static Loader searchProducts(String search, String drill, ProductSortOrder sort, PagingInfo paging)
    {
        // searchList is false here, so includes are 11: avail, price, pack.
        ModelRequest<Product, Product.ProductList> request = buildProductRequest(search, drill, null, sort, paging, false);

        return new RestTask<>(request);
    }

    /**
     * Load the products for a search, category and promo
     *
     * @param context Context for the loader
     * @param search Optional text string to search for
     * @param categoryId Optional category drill down
     * @param promoId Optional promo id
     * @param sortOrder Sort order of results
     * @return Return the new loader
     */
    public static android.support.v4.content.Loader<List<Product>> loadProducts(Context context, String search, String categoryId, String promoId, ProductSortOrder sortOrder)
    {
        ModelRequest<Product, Product.ProductList> modelRequest = buildProductRequest(search, categoryId, promoId, sortOrder, null, false);
        return RestLoaders.createListLoader(context, modelRequest);
    }

    /**
     * Load the list of products for a search
     *
     * @param context Context for the loader
     * @param sort Optional sort
     * @param search Search parameter
     * @return Return a loader to query products
     */
    public static android.support.v4.content.Loader<List<Product>> loadProductsBySearch(Context context, ProductSortOrder sort, String search)
    {
        ModelRequest<Product, Product.ProductList> modelRequest = buildProductRequest(search, null, null, sort, null, true);
        return RestLoaders.createListLoader(context, modelRequest);
    }

    /**
     * Load the details for a single product
     *
     * @param context Context for the loader
     * @param productNumber Product id or numbers of products to load
     * @param upc Optional UPC code to send with the query
     * @return Return the new loader
     */
    public static android.support.v4.content.Loader<Product> loadProduct(Context context, String productNumber, String upc)
    {
        Request<Product> request = Request.get("/commerce/products", Product.class);
        // The product number is sent as a path segment.
        request.appendPath(productNumber);
        request.addQueryParameter(
                "cn",
                SessionManager.getCustomerId());
        // Availability, price, specs and pack
        int include = 15;
        // 15 = 1|2|4|8, which gives avail, price, specs and pack.
        request.addQueryParameter(
                "include",
                buildIncludeList(include));
        // The upc parameter is sent only when it is not blank.
        if (!StringUtils.isAnyBlank(new String[]{upc}))
        {
            request.addQueryParameter("upc", upc);
        }

        return RestLoaders.createObjectLoader(context, request);
    }

    /**
     * Load products and return the request results synchronously
     *
     * @param context Context for the loader
     * @param productNumbers List of product numbers to load
     * @param includeFlags Bit flags of the data to include
     * @return Return the rest call result
     */
    static RestCall.Result<Product.ProductList> fetchProductsByNumbers(Context context, List<String> productNumbers, int includeFlags)
    {
        // Runs the call on the caller's thread and returns the result, including any error.
        Request<Product.ProductList> request = Request.get(
                "/commerce/products",
                Product.ProductList.class);
        request.addQueryParameter(
                "cn",
                SessionManager.getCustomerId());
        request.addQueryParameter(
                "include",
                buildIncludeList(includeFlags));
        // "pns" holds all product numbers joined into one value.
        request.addQueryParameter(
                "pns",
                CollectionUtils.join(productNumbers));

        RestCall<Product.ProductList> restCall = new RestCall<>(request);

        return restCall.execute(context);
    }

    /**
     * Helper function to build the request to query for products
     */
    private static ModelRequest<Product, Product.ProductList> buildProductRequest(String search, String drill, String promoId, ProductSortOrder sort, PagingInfo paging, boolean searchList)
    {
        // Search lists add the reorder pad to availability, price and pack
        int includes = searchList ? 27 : 11;

        // 27 = 1|2|8|16 gives avail, price, pack and reorderpad; 11 drops reorderpad.
        ModelRequest<Product, Product.ProductList> modelRequest = ModelRequest.getModel("/commerce/products", Product.class, Product.ProductList.class);
        modelRequest.withQueryParameter("cn", SessionManager.getCustomerId());
        modelRequest.withQueryParameter("include", buildIncludeList(includes));
        if (sort != null)
        {
            modelRequest.withQueryParameter("sortby", Integer.toString(sort.getSortValue()));
        }
        // Blank search, drill and promo values are left out of the request entirely.
        if (!StringUtils.isAnyBlank(new String[]{search}))
        {
            modelRequest.withQueryParameter("search", search);
        }
        if (!StringUtils.isAnyBlank(new String[]{drill}))
        {
            modelRequest.withQueryParameter("drill", drill);
        }
        if (!StringUtils.isAnyBlank(new String[]{promoId}))
        {
            modelRequest.withQueryParameter("promoid", promoId);
        }
        if (paging != null)
        {
            // Asks for the item after the last one loaded; for example, endIndex 19 sends
            // startindex 20.
            modelRequest.withQueryParameter("startindex", Integer.toString(paging.getEndIndex() + 1));
            modelRequest.withQueryParameter("maxresults", Integer.toString(paging.getMaxResults()));
        }

        return modelRequest;
    }

    /**
     * Build the include parameter from bit flags:
     * 1 availability, 2 price, 4 specs, 8 pack, 16 reorder pad
     */
    private static String buildIncludeList(int flags)
    {
        // Names always come out in bit order. Flags of 0 give an empty list, and bits above 16 are
        // ignored.
        List<String> values = new ArrayList<>();
        if ((flags & 1) != 0)
        {
            values.add("avail");
        }
        if ((flags & 2) != 0)
        {
            values.add("price");
        }
        if ((flags & 4) != 0)
        {
            values.add("specs");
        }
        if ((flags & 8) != 0)
        {
            values.add("pack");
        }
        if ((flags & 0x10) != 0)
        {
            values.add("reorderpad");
        }

        return CollectionUtils.join(values);
    }
}
