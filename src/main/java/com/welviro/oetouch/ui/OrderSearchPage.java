/*
 * Lists AR invoice orders for one customer type and as-of date, loaded through a LoaderManager
 * loader that OrderManager.searchOrders builds. The two parameters come from setParams, are
 * restored from saved state on recreation, and default to ShipTo and the current time in onCreate,
 * which runs before onCreateLoader reads them. onCreateView wires a BindingAdapter into the list
 * and the content host, and onActivityCreated starts loader 0. The loader's result reaches
 * showOrders, which fills the adapter, updates the count label and switches the host between
 * content and error. OrderRowHolder draws each row, and tapping one pushes an OrderDetailFragment
 * unless its order id starts with "C".
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.ArSummaryManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.Date;
import java.util.List;

public class OrderSearchPage extends BasePageFragment implements LoaderManager.LoaderCallbacks<List<Order>>, AdapterView.OnItemClickListener {

    @UIOutlet(viewId=R.id.search_text_label)
    private TextView searchTextLabel;

    @UIOutlet(viewId=R.id.list_view)
    private ListView listView;

    @UIOutlet(viewId=R.id.search_count_label)
    private TextView searchCountLabel;

    private BindingAdapter<Order> adapter;

    /**
     * Package-private search parameters. setParams must be called before onCreate for them to
     * apply, and onCreate fills either one with a default if it is still null.
     */
    ArSummaryManager.CustomerType custType;
    Date asOfDate;

    public OrderSearchPage() {

    }

    public void setParams(ArSummaryManager.CustomerType custType, Date asOfDate) {
        this.custType = custType;
        this.asOfDate = asOfDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved values replace whatever setParams set. A missing or blank type,
        // or a time of 0 or less, leaves that field as it was.
        if (savedInstanceState != null) {
            String sCustType = savedInstanceState.getString("cust-type");
            if (!StringUtils.isAnyBlank(sCustType)) {
                // valueOf needs the exact constant name, which onSaveInstanceState writes via
                // toString; an unknown name throws IllegalArgumentException.
                this.custType = ArSummaryManager.CustomerType.valueOf(sCustType);
            }
            long asOfTime = savedInstanceState.getLong("asof-date", 0);
            if (asOfTime > 0) {
                this.asOfDate = new Date(asOfTime);
            }
        }
        if (custType == null)
            custType = ArSummaryManager.CustomerType.ShipTo;
        // The default date is taken at creation time, so a page restored without a saved date
        // searches as of the moment it was restored.
        if (asOfDate == null)
            asOfDate = new Date();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (custType != null) {
            outState.putString("cust-type", custType.toString());
        }
        if (asOfDate != null) {
            outState.putLong("asof-date", asOfDate.getTime());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContentView(inflater, container, R.layout.page_search, R.id.content_host);
        searchTextLabel.setVisibility(View.GONE);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_orders_found);
        contentHost.setErrorCaption(R.string.msg_order_search_error);
        contentHost.setContentSource(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager manager = getLoaderManager();
        // initLoader reuses an existing loader with id 0 instead of starting a new search. After a
        // configuration change, the earlier result is delivered again to onLoadFinished.
        manager.initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig toolbar) {
        toolbar.setTitle(R.string.title_ar_invoices);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows with a negative id are ignored, as are orders whose id starts with "C". Every other
        // row opens its detail page as an invoice.
        if (id >= 0) {
            Order order = (Order)listView.getItemAtPosition(position);
            if (order != null && !order.getOrderId().startsWith("C")) {
                OrderDetailFragment page = new OrderDetailFragment();
                page.configure(order.getOrderId(), order.getOrderReleaseId(), OrderManager.OrderType.Invoices);
                getNavigationController().pushFromCurrent(page);
            }
        }
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // The host shows its loading state before the request is built, and stays there until
        // showOrders or onLoaderReset switches it.
        getContentHost().showLoading();
        OrderManager.OrderSearchInfo searchInfo = new OrderManager.OrderSearchInfo();
        searchInfo.orderType = OrderManager.OrderType.ARInvoices;
        searchInfo.searchType = OrderManager.SearchFieldType.All;
        searchInfo.arCustType = custType;
        searchInfo.asOfDate = asOfDate;
        // arCustType and asOfDate are the values settled in onCreate, never null by this point.
        return OrderManager.searchOrders(getActivity(), searchInfo);
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> listLoader, List<Order> data) {
        this.showOrders(listLoader, data);
    }

    public void showOrders(Loader<List<Order>> listLoader, List<Order> data) {
        // Success is judged from the loader, not from data, so a successful load with no rows
        // still goes through showContent with a count of 0.
        if (RestLoaders.isSuccessful(listLoader)) {
            adapter.setItems(data);
            showResultCount(CollectionUtils.size(data));
            getContentHost().showContent();
        } else {
            adapter.setItems((List<Order>)null);
            showResultCount(0);
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> listLoader) {
        // The adapter drops its rows because the loader's data is being released.
        getContentHost().showContent();
        adapter.setItems((List<Order>)null);
        showResultCount(0);
    }

    private void showResultCount(int count) {
        // count serves both as the plural selector and as the format argument, so with 3 orders
        // the orders_found plural is formatted with 3. A count of 0 hides the label, whatever text
        // formatQuantity returns.
        String title = DisplayUtil.formatQuantity(getResources(), R.plurals.orders_found, R.string.no_orders_found, count, count);
        searchCountLabel.setText(title);
        searchCountLabel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private BindingAdapter<Order> createAdapter() {
        return new BindingAdapter<Order>(getActivity(), R.layout.list_item_ar_inv, new BindingAdapter.ViewBinder<Order>() {
            @Override
            public void bindView(View view, Order order, boolean selected) {
                // Goes through OrderRowHolder.from, so each row view gets one holder, kept in its
                // tag and reused on later binds.
                OrderRowHolder.from(view).bind(order, getResources());
            }
        });
    }

    private static class OrderRowHolder extends ViewHolderBase {

        /**
         * The row view's context, used for colors, drawable tinting and loading salesperson
         * preferences.
         */
        private Context context;

        @UIOutlet(viewId=R.id.oid_view)
        private TextView orderIdView;

        @UIOutlet(viewId=R.id.ship_date_view)
        private TextView shipDateView;

        @UIOutlet(viewId=R.id.cust_name_view)
        private TextView custNameView;

        @UIOutlet(viewId=R.id.cust_po_view)
        private TextView custPoView;

        @UIOutlet(viewId=R.id.total_label)
        private TextView totalLabel;

        @UIOutlet(viewId=R.id.total_view)
        private TextView totalView;

        @UIOutlet(viewId=R.id.balance_label)
        private TextView balanceLabel;

        @UIOutlet(viewId=R.id.balance_view)
        private TextView balanceView;

        @UIOutlet(viewId=R.id.age_view)
        private TextView ageView;

        public static OrderRowHolder from(View view) {
            // The row view's tag is reserved for this holder; a tag of any other type would fail
            // this cast.
            OrderRowHolder holder = (OrderRowHolder)view.getTag();
            if (holder == null) {
                holder = new OrderRowHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        public OrderRowHolder(View view) {
            super(view);
            context = view.getContext();
        }

        public void bind(Order order, Resources resources) {
            // A null order still binds: the texts become null, the date formatter receives null
            // and both amounts show as zero.
            String releaseNo = null;
            Date shipDate = null;
            double total = 0;
            String custName = null;
            String custPo = null;
            Order.ArAge age = null;
            double balance = 0;
            if (order != null) {
                releaseNo = order.getOrderReleaseId();
                shipDate = order.getShipDate();
                custName = order.getShipToCustomerName();
                custPo = order.getCustomerPo();
                total = order.getTotal();
                age = order.getArAge();
                balance = order.getBalance();
            }
            // The id column shows the release id, not the order id.
            orderIdView.setText(releaseNo);
            shipDateView.setText(resources.getString(R.string.ship_date_label, NumberFormatter.formatDate(shipDate)));
            custNameView.setText(custName);
            totalView.setText(NumberFormatter.formatCurrency(total));
            bindCustPo(custPo, resources);
            bindAge(age);
            balanceView.setText(NumberFormatter.formatCurrency(balance));
            // Preferences are loaded again on every bind. When amounts are hidden, both the labels
            // and the values are removed from the layout.
            SalespersonPrefs prefs = SalespersonPrefs.loadSettings(context);
            if (prefs.shouldHideAmounts()) {
                totalLabel.setVisibility(View.GONE);
                totalView.setVisibility(View.GONE);
                balanceLabel.setVisibility(View.GONE);
                balanceView.setVisibility(View.GONE);
            }
        }

        /**
         * A null or blank PO hides the field; otherwise it is shown through the cust_po_value
         * format.
         */
        private void bindCustPo(String custPo, Resources resources) {
            if (!StringUtils.isAnyBlank(custPo)) {
                custPoView.setVisibility(View.VISIBLE);
                custPoView.setText(resources.getString(R.string.cust_po_value, custPo));
            } else {
                custPoView.setVisibility(View.GONE);
            }
        }

        /**
         * Maps each aging bucket to a short label, a tint and a text color. Future, Current,
         * Thirty and Sixty use black text, Ninety and OneTwenty keep white, and only Future is
         * disabled.
         */
        private void bindAge(Order.ArAge age) {
            String ageText = null;
            int ageColorResId = android.R.color.white;
            // -1 never reaches tintDrawable: every case that sets ageText also sets a tint, and
            // without text the view is hidden.
            int ageTintResId = -1;
            boolean enabled = true;
            if (age != null) {
                switch (age) {
                    case Future:
                        ageText = "F";
                        ageTintResId = R.color.age_future;
                        ageColorResId = android.R.color.black;
                        enabled = false;
                        break;
                    case Current:
                        ageText = "C";
                        ageTintResId = R.color.age_current;
                        ageColorResId = android.R.color.black;
                        break;
                    case Thirty:
                        ageText = "30";
                        ageTintResId = R.color.age_thirty;
                        ageColorResId = android.R.color.black;
                        break;
                    case Sixty:
                        ageText = "60";
                        ageTintResId = R.color.age_sixty;
                        ageColorResId = android.R.color.black;
                        break;
                    case Ninety:
                        ageText = "90";
                        ageTintResId = R.color.age_ninety;
                        break;
                    case OneTwenty:
                        ageText = "120";
                        ageTintResId = R.color.age_onetwenty;
                        break;
                }
            }
            // A null age, or any constant not listed in the switch, leaves ageText null and hides
            // the view.
            if (!StringUtils.isAnyBlank(ageText)) {
                ageView.setVisibility(View.VISIBLE);
                ageView.setText(ageText);
                ageView.setTextColor(ContextCompat.getColor(context, ageColorResId));
                ageView.setEnabled(enabled);
                ageView.setBackgroundDrawable(UIUtils.tintDrawable(context, ageView.getBackground(), ageTintResId));
            } else {
                ageView.setVisibility(View.GONE);
            }
        }

    }

}
