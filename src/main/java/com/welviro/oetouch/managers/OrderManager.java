/*
 * Gathers the order work of the app: searching orders, loading and updating releases, submitting
 * orders, approvals, email and price changes. Each is a REST request wrapped either in an Android
 * loader or in an SDK loader. The order header being edited is kept locally in
 * OetContract.OrderAddl. OrderSaveTask deletes every row there and inserts one, populateSubmittal
 * reads the first row back into an OrderSubmittal, and clearOrderOverrides nulls that row's
 * override columns. The column order in OrderColumns must match the cursor indices
 * populateSubmittal reads.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.loaders.OrderSubmittalLoader;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.model.ApprovalRequestSubmittal;
import com.welviro.oetouch.model.BasicEmailMessage;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderConfirmation;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.rest.RestTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class OrderManager {

    /**
     * Parcelable search criteria consumed by searchOrders. The defaults search all order types
     * over all search fields, with items matched by product id. arCustType and asOfDate matter
     * only when orderType is ARInvoices.
     */
    public static class OrderSearchInfo extends JsonParcelable {
        public OrderType orderType = OrderType.All;

        public SearchFieldType searchType = SearchFieldType.All;

        public String searchText;

        public ItemSearchType itemType = ItemSearchType.ProdId;

        public String itemText;

        public String searchProduct;

        public Date startDate;

        public Date endDate;

        public String customerId;

        public boolean browseByType;

        public boolean scanBarcode;
        public ArSummaryManager.CustomerType arCustType;
        public Date asOfDate;

        @Override
        public String toString() {
            StringBuilder bld = new StringBuilder();
            bld = bld.append("Order Type: ").append(orderType);
            bld = bld.append("\nSearch Type: ").append(searchType);
            bld = bld.append("\nSearch Text: ").append(searchText);
            bld = bld.append("\nSearch Prd Type: ").append(itemType);
            bld = bld.append("\nSearch Product: ").append(searchProduct);
            bld = bld.append("\nStart Date: ").append(NumberFormatter.formatDate(startDate));
            bld = bld.append("\nEnd Date: ").append(NumberFormatter.formatDate(endDate));
            bld = bld.append("\nCust Id: ").append(customerId);
            return bld.toString();
        }

        /**
         * Android rebuilds Parcelable objects from a Parcel through a public static CREATOR field;
         * here it is produced by JsonParcelable for this class.
         */
        @JsonIgnore
        public static final Parcelable.Creator<OrderSearchInfo> CREATOR = JsonParcelable
                .createCreator(OrderSearchInfo.class);
    }

    public static Loader<List<Order>> searchOrders(Context context, OrderSearchInfo info) {
        // ordertype is always sent. The other parameters are added only when their input is set.
        // For example, orderType Open with searchText "PO-7" and nothing else set gives
        // ordertype=1, searchtype=3, searchtext=PO-7, because searchType defaults to All.
        ModelRequest req = ModelRequest.getModel("/sales/customers", Order.class, Order.OrderList.class)
                .withAppendedPath(SessionManager.getCustomerId())
                .withAppendedPath("orders")
                .withQueryParameter("ordertype", info.orderType.toQueryValue());

        // searchtype is sent only together with non-blank text, so the default All alone adds
        // nothing.
        if (!StringUtils.isAnyBlank(info.searchText)) {
            req.withQueryParameter("searchtype", info.searchType.toQueryValue());
            req.withQueryParameter("searchtext", info.searchText);
        }

        if (!StringUtils.isAnyBlank(info.itemText)) {
            req.withQueryParameter("itemtype", info.itemType.toQueryValue());
            req.withQueryParameter("itemtext", info.itemText);
        }

        if (info.startDate != null) {
            req.withQueryParameter("stdt", NumberFormatter.formatDate(info.startDate));
        }
        if (info.endDate != null) {
            req.withQueryParameter("edt", NumberFormatter.formatDate(info.endDate));
        }

        // This customerId is a filter sent as "searchst", separate from the session customer id in
        // the path.
        if (!StringUtils.isAnyBlank(info.customerId)) {
            req.withQueryParameter("searchst", info.customerId);
        }
        // For any other order type the AR fields are ignored, even if they are set.
        if (info.orderType == OrderType.ARInvoices) {
            if (info.arCustType != null) {
                req.withQueryParameter("arCustType", info.arCustType.toQueryValue());
            }
            if (info.asOfDate != null) {
                req.withQueryParameter("arAsOfDate", NumberFormatter.formatDate(info.asOfDate));
            }
        }

        return RestLoaders.createListLoader(context, req);
    }

    public static Loader<OrderRelease> getOrderRelease(Context context, String orderId,
                                                       String orderRelease) {
        // Resolves to /sales/orders/{orderId}/releases/{orderRelease} and loads a single
        // OrderRelease object.
        return RestLoaders.createObjectLoader(
                context,
                ModelRequest.get("/sales/orders", OrderRelease.class).appendPath(orderId)
                        .appendPath("releases").appendPath(orderRelease));
    }

    /**
     * Returns the SDK loader type, not Android's. The RestTask posts the submittal to
     * /sales/customers/{customerId}/orders and yields an OrderConfirmation.
     */
    public static com.welviro.sdk.loader.Loader submitOrder(OrderSubmittal req) {
        Request<OrderConfirmation> call = Request
                .post("/sales/customers", OrderConfirmation.class).
                        appendPath(SessionManager.getCustomerId()).
                        appendPath("orders").
                        setBody(req);
        return new RestTask<OrderConfirmation>(call);
    }

    public static Loader<List<Approval>> getApprovals(Context context) {
        // Not scoped by customer: the path is the bare /approvals list.
        return RestLoaders.createListLoader(context, ModelRequest.getModel("/approvals",
                Approval.class, Approval.ApprovalList.class));
    }

    /**
     * Takes the id before the Context, unlike the other loader factories in this class.
     */
    public static Loader<ApprovalRequest> getApprovalRequest(final String approvalId, Context context) {
        return RestLoaders.createObjectLoader(context, Request
                .get("/approvals/approvalrequest", ApprovalRequest.class)
                .appendPath(approvalId));
    }

    /**
     * Sends the submittal as a PUT to /approvals/orderapproval and yields the returned
     * ApprovalRequest.
     */
    public static com.welviro.sdk.loader.Loader submitApprovalRequest(ApprovalRequestSubmittal sub) {
        Request<ApprovalRequest> call = Request.put("/approvals/orderapproval",
                ApprovalRequest.class).setBody(sub);
        return new RestTask<ApprovalRequest>(call);
    }

    /**
     * A GET on /approvals/{approvalId}/sendapproval with Void as the response type.
     */
    public static com.welviro.sdk.loader.Loader sendApproval(String approvalId) {
        Request<Void> call = Request.get("/approvals", Void.class).appendPath(approvalId)
                .appendPath("sendapproval");
        return new RestTask<Void>(call);
    }

    public static com.welviro.sdk.loader.Loader checkApprovalProducts(ApprovalRequest appr) {
        return new ApprovalProductsTask(appr);
    }

    /**
     * Loads the products of an approval request and inserts them as cart lines.
     * The result is the number of lines inserted.
     */
    private static class ApprovalProductsTask extends AsyncLoader<Integer> {
        private final ApprovalRequest appr;

        private ApprovalProductsTask(ApprovalRequest appr) {
            this.appr = appr;
        }

        @Override
        protected Integer buildResult(Context context) throws Exception {
            return syncProducts(context);
        }

        /**
         * A null request or an empty product list returns 0 before any network call. Ids are
         * collected without duplicates and fetched in one call. A fetch error is recorded with
         * setError and also returns 0, as does an empty fetched list.
         */
        protected Integer syncProducts(Context context) throws Exception {
            if (appr == null || CollectionUtils.size(appr.getProducts()) == 0) {
                return 0;
            }

            // contains keeps the first-seen order while dropping repeats, e.g. items A, B, A give
            // ids [A, B].
            List<String> ids = new ArrayList<String>();
            for (ApprovalRequest.Item prd : appr.getProducts()) {
                if (!ids.contains(prd.getProductId())) {
                    ids.add(prd.getProductId());
                }
            }

            RestCall.Result2<Product.ProductList> loadProds = ProductSearch.fetchProductsByNumbers(context, ids, 10);
            if (loadProds.error != null) {
                setError(loadProds.error);
                return 0;
            }

            List<Product> prods = loadProds.value.getProducts();
            if (!CollectionUtils.isNotEmpty(prods)) {
                return 0;
            }

            List<CartManager.CartLine> lines = buildLines(prods);
            // Counted before insertion, so the result is the number of lines built, not rows the
            // provider confirms.
            int count = lines.size();
            CartManager.insertCartLines(lines, context.getContentResolver());
            return count;
        }

        @Override
        protected void onResult(Integer result, Exception cause) {
            // Runs before super delivers the result, and runs whether or not cause is set.
            CartManager.notifyCartCount();
            super.onResult(result, cause);
        }

        /**
         * Walks the request items rather than the fetched products. An item repeated in the
         * request gives one line per occurrence, and an item whose product was not returned gives
         * none. Each line pairs the first matching product with the item's quantity and a new UOM
         * built from the item's uomQty and uom.
         */
        private List<CartManager.CartLine> buildLines(List<Product> prods) {
            List<CartManager.CartLine> lines = new ArrayList<CartManager.CartLine>();
            for (ApprovalRequest.Item prd : appr.getProducts()) {
                for (Product p : prods) {
                    if (p.getProductId().equals(prd.getProductId())) {
                        ProductUOMTable.UOM u = new ProductUOMTable.UOM();
                        u.setQuantity(prd.getUomQty());
                        u.setUom(prd.getUom());
                        lines.add(new CartManager.CartLine(p, prd.getQuantity(), u));
                        break;
                    }
                }
            }
            return lines;
        }
    }

    public static com.welviro.sdk.loader.Loader approvalFetchTask(List<Approval> toFetch) {
        return new ApprovalFetchTask(toFetch);
    }

    private static class ApprovalFetchTask extends AsyncLoader<List<Approval>> {

        private final List<Approval> toFetch;

        private ApprovalFetchTask(List<Approval> toFetch) {
            this.toFetch = toFetch;
        }

        @Override
        protected List<Approval> buildResult(Context context) throws Exception {
            return fetchApprovals(context);
        }

        /**
         * Sends a delete model request per approval, to approvals/{id}/approval, one after
         * another. fetched holds only the list from the last response with a value, so each
         * response replaces the one before. The first error is passed to setError and stops the
         * loop, returning what earlier calls produced. An empty toFetch returns null.
         */
        protected List<Approval> fetchApprovals(Context context) throws Exception {
            List<Approval> fetched = null;

            for (Approval a : toFetch) {
                ModelRequest appRq = ModelRequest.deleteModel("approvals",
                        Approval.class, Approval.ApprovalList.class)
                        .withAppendedPath(a.getApprovalId())
                        .withAppendedPath("approval");
                RestCall.Result2<Approval.ApprovalList> res = new RestCall<Approval.ApprovalList>(appRq).execute(context);
                if (res.error != null) {
                    setError(res.error);
                    break;
                }
                if (res.value != null) {
                    fetched = res.value.getApprovals();
                }
            }
            return fetched;
        }
    }

    public static com.welviro.sdk.loader.Loader sendEmail(String orderId, String email, String message) {

        // The address and text travel as a BasicEmailMessage body in a PUT to
        // /sales/orders/{orderId}/sendemail; no response body is expected.
        BasicEmailMessage msg = new BasicEmailMessage();
        msg.setEmailAddress(email);
        msg.setMessage(message);

        Request<Void> call = Request.put("/sales/orders", Void.class)
                .appendPath(orderId)
                .appendPath("sendemail")
                .setBody(msg);

        return new RestTask<Void>(call);
    }

    public static Loader<OrderSubmittal> getOrderSubmittal(Context context) {
        return new OrderSubmittalLoader(context);
    }

    public static com.welviro.sdk.loader.Loader saveOrderOffline(OrderSubmittal ordSub) {
        return new OrderSaveTask(ordSub);
    }

    private static class OrderSaveTask extends AsyncLoader<Void> {
        private final OrderSubmittal ordSub;

        public OrderSaveTask(OrderSubmittal ordSub) {
            this.ordSub = ordSub;
        }

        /**
         * Copies the submittal's header fields into one ContentValues row under the column names
         * OrderColumns reads back.
         */
        protected Void buildResult(Context context) throws Exception {
            ContentValues vals = new ContentValues();
            vals.put("customer_po", ordSub.getCustomerPo());
            vals.put("release_number", ordSub.getReleaseNumber());
            // A null required date is stored as NULL through dateToMillis, while a null follow-up
            // date is stored as 0. populateSubmittal relies on these conventions: isNull for the
            // required date and > 0 for the follow-up date.
            vals.put("required_dt", dateToMillis(ordSub.getRequiredDate()));
            vals.put("ship_via", ordSub.getShipVia());
            vals.put("ship_branch", ordSub.getShipBranch());
            vals.put("order_status", ordSub.getOrderStatus());
            vals.put("ship_instructions", ordSub.getShipInstr());
            vals.put("internal_notes", ordSub.getInternalNotes());

            vals.put("orderby_phone_ovrd", ordSub.getOrderByPhone());
            vals.put("orderby_email_ovrd", ordSub.getOrderByEmail());
            vals.put("orderby_ovrd", ordSub.getOrderByOverride());
            vals.put("orderby_contact", ordSub.getOrderByContact());

            Date followup = ordSub.getBidFollowupDate();
            vals.put("followup_date", followup != null ? followup.getTime() : 0L);
            vals.put("followup_note", ordSub.getBidFollowupNotes());

            // The shipping address is read field by field with no null check, so the submittal
            // must carry one.
            Address addr = ordSub.getShippingAddress();
            vals.put("st_addr1_ovrd", addr.getAddressLine1());
            vals.put("st_addr2_ovrd", addr.getAddressLine2());
            vals.put("st_city_ovrd", addr.getLocality());
            vals.put("st_st_ovrd", addr.getRegion());
            vals.put("st_zip_ovrd", addr.getPostalCode());

            ContentResolver resolver = context.getContentResolver();
            // Deleting first means the new row replaces any earlier saved header. The readers only
            // look at the first row the cursor returns.
            clearOrders(resolver);
            resolver.insert(OetContract.OrderAddl.CONTENT_URI, vals);

            return null;
        }

        private Long dateToMillis(Date date) {
            return date == null ? null : Long.valueOf(date.getTime());
        }
    }

    public static com.welviro.sdk.loader.Loader updateOrderLines(OrderRelease order) {
        // Both ids come from the release's own order, giving
        // /sales/orders/{orderId}/releases/{releaseId}/updateOrderLines, with the whole release as
        // the PUT body.
        Request<OrderRelease> call = Request.put("/sales/orders/", OrderRelease.class)
                .appendPath(order.getOrder().getOrderId())
                .appendPath("releases")
                .appendPath(order.getOrder().getOrderReleaseId())
                .appendPath("updateOrderLines")
                .setBody(order);

        return new RestTask<OrderRelease>(call);
    }

    /**
     * toQueryValue sends the explicit code as a decimal string, e.g. CustPO gives "1".
     */
    public enum SearchFieldType {
        OrderId(0), CustPO(1), RelNum(2), All(3);

        int code;

        private SearchFieldType(int code) {
            this.code = code;
        }

        public String toQueryValue() {
            return Integer.toString(code);
        }
    }

    public enum ItemSearchType {
        CustPN(0), CatNum(1), Keyword(2), ProdId(3);

        int code;

        private ItemSearchType(int code) {
            this.code = code;
        }

        public String toQueryValue() {
            return Integer.toString(code);
        }
    }

    /**
     * ARInvoices (code 4) is the only type for which searchOrders adds arCustType and arAsOfDate.
     */
    public enum OrderType {
        Bids(0), Open(1), Invoices(2), All(3), ARInvoices(4);

        int code;

        private OrderType(int code) {
            this.code = code;
        }

        public String toQueryValue() {
            return Integer.toString(code);
        }
    }

    public static com.welviro.sdk.loader.Loader changePrice(PriceOverride priceOverride) {
        // Posts the override to sales/cart/changePrice and yields the PriceOverride the server
        // returns.
        Request<PriceOverride> call = Request.post("sales/cart/changePrice",
                PriceOverride.class).setBody(priceOverride);
        return new RestTask<PriceOverride>(call);
    }

    /**
     * Only the first OrderAddl row is changed, and only when one exists. Its _id is read first;
     * then the address override columns and the order-by phone and email overrides are set to NULL
     * on that row. orderby_ovrd and orderby_contact keep their values.
     */
    static void clearOrderOverrides(Context context) {
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(OetContract.OrderAddl.CONTENT_URI, OrderColumns.idColumn, null, null, null);
            if (cur == null || !cur.moveToFirst()) {
                return;
            }

            long id = cur.getLong(0);
            // The cursor is closed and nulled here so the finally block does not close it a second
            // time.
            cur.close();
            cur = null;

            ContentValues cv = new ContentValues();
            cv.putNull("st_addr1_ovrd");
            cv.putNull("st_addr2_ovrd");
            cv.putNull("st_city_ovrd");
            cv.putNull("st_st_ovrd");
            cv.putNull("st_zip_ovrd");
            cv.putNull("orderby_phone_ovrd");
            cv.putNull("orderby_email_ovrd");
            cr.update(OetContract.OrderAddl.CONTENT_URI, cv, "_id = ?",
                    new String[]{Long.toString(id)});
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    static void clearOrders(ContentResolver cr) {
        // Null selection and arguments match, and delete, every row of the table.
        cr.delete(OetContract.OrderAddl.CONTENT_URI, null, null);
    }

    /**
     * Fills form from the first OrderAddl row using the indices of OrderColumns.orderColumns; e.g.
     * index 9 is st_addr1_ovrd and 18 is followup_date. When there is no row, the form is left as
     * it was.
     */
    public static void populateSubmittal(Context context, OrderSubmittal form) {
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(OetContract.OrderAddl.CONTENT_URI, OrderColumns.orderColumns, null, null, null);
            if (cur == null || !cur.moveToFirst()) {
                return;
            }
            // A non-null first address line is taken as the sign that an address override was
            // saved. In that case all five address fields are copied together, nulls included;
            // otherwise the form keeps its existing address.
            if (cur.getString(9) != null) {
                Address addr = form.getShippingAddress();;
                addr.setAddressLine1(cur.getString(9));
                addr.setAddressLine2(cur.getString(10));
                addr.setLocality(cur.getString(11));
                addr.setRegion(cur.getString(12));
                addr.setPostalCode(cur.getString(13));
            }
            form.setCustomerPo(cur.getString(1));
            form.setReleaseNumber(cur.getString(2));
            long reqMillis = cur.getLong(3);
            // getLong alone cannot tell a NULL column from a stored value, so isNull decides
            // between null and a Date.
            form.setRequiredDate(cur.isNull(3) ? null : new Date(reqMillis));
            form.setShipVia(cur.getString(5));
            form.setShipBranch(cur.getString(6));
            // Indices follow the projection, not the order of the setters: order_status is column
            // 4 and ship_via is column 5.
            form.setOrderStatus(cur.getString(4));
            form.setShipInstr(cur.getString(7));
            form.setInternalNotes(cur.getString(8));

            form.setOrderByPhone(cur.getString(14));
            form.setOrderByEmail(cur.getString(15));
            form.setOrderByOverride(cur.getString(16));
            form.setOrderByContact(cur.getString(17));

            long followup = cur.getLong(18);
            // A stored 0, which OrderSaveTask writes for a missing follow-up date, leaves the
            // form's follow-up date unchanged.
            if (followup > 0) {
                form.setBidFollowupDate(new Date(followup));
            }
            form.setBidFollowupNotes(cur.getString(19));
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Each column's position in orderColumns is the index populateSubmittal reads, so inserting or
     * reordering a column shifts every read after it.
     */
    private interface OrderColumns {
        String[] orderColumns = {"_id", "customer_po", "release_number", "required_dt", "order_status",
                "ship_via", "ship_branch", "ship_instructions", "internal_notes", "st_addr1_ovrd",
                "st_addr2_ovrd", "st_city_ovrd", "st_st_ovrd", "st_zip_ovrd", "orderby_phone_ovrd",
                "orderby_email_ovrd", "orderby_ovrd", "orderby_contact", "followup_date", "followup_note"};
        String[] idColumn = {"_id"};
    }
}
