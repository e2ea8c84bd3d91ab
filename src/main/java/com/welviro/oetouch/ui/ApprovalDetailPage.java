/*
 * Shows one approval request: a header with its id and sent date and time, and a list of its
 * products loaded through a support Loader. The caller supplies the id, date and time with
 * setApproval before the view exists, and they survive recreation through the saved instance
 * Bundle. The loaded request is held by the inner adapter, which feeds both the list rows and the
 * add-to-cart action. Resend and add-to-cart run as fragment loaders under call ids 2 and 1, and
 * onLoaded sends each result back to its handler by that id.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.ui.branchviews.ProductItemViewHolder;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Date;

public class ApprovalDetailPage extends BasePageFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        FragmentLoaderManager.LoaderListener {

    @UIOutlet(viewId = R.id.oid_view)
    private TextView oidView;

    @UIOutlet(viewId = R.id.sent_at_view)
    private TextView sentAtView;

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    /**
     * Row thumbnail size in pixels, computed once per view creation from 64dp and handed to every
     * row view holder.
     */
    private int thumbSize;
    /**
     * Header state: set by setApproval or restored in onCreate, read by onCreateView and by the
     * loader and resend code.
     */
    private String approvalId;
    private Date approvalDate;
    private String approvalTime;
    private ApprovalItemAdapter adapter;
    
    /**
     * Must be called before the fragment's view is created, since onCreateView reads these fields
     * once to fill the header and onCreateLoader needs the id.
     */
    public void setApproval(String approvalId, Date date, String time) {
        this.approvalId = approvalId;
        this.approvalDate = date;
        this.approvalTime = time;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            approvalId = savedInstanceState.getString("approval_id");
            
            // Time 0 stands for "no date saved", so a restored value of 0 leaves approvalDate null
            // and the header's sent line blank.
            long date = savedInstanceState.getLong("approval_date", 0);
            approvalDate = date != 0
                ? new Date(date)
                : null;
            
            approvalTime = savedInstanceState.getString("approval_time");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so absent keys read back as null or 0 in onCreate,
        // matching the unset state.
        if (approvalId != null) outState.putString("approval_id", approvalId);
        if (approvalDate != null) outState.putLong("approval_date", approvalDate.getTime());
        if (approvalTime != null) outState.putString("approval_time", approvalTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.page_approval_det, R.id.content_host);
        thumbSize = DisplayUtil.dpToPixels(64, getActivity());

        adapter = new ApprovalItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The content host is tied to the same adapter that backs the list, so loading, error and
        // content states switch over the product rows.
        getContentHost().setContentSource(adapter);

        oidView.setText(approvalId);

        // Without a date the sent line is cleared; with one, the formatted date and the raw time
        // string fill the label_approval_at format.
        if (approvalDate != null) {
            String sent = NumberFormatter.formatDate(approvalDate);
            sentAtView.setText(getResources().getString(R.string.label_approval_at, sent, approvalTime));
        } else {
            sentAtView.setText(null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 fetches the request; the listener set next receives results of the resend and
        // add-to-cart loaders added later.
        getLoaderManager().initLoader(0, null, this);
        getFragmentLoaders().setListener(this);
    }

    
    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_approval_det);
        config.setMenu(R.menu.approval_detail);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only ids not matched here fall back to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_resend:
                resend();
                break;

            case R.id.menu_add_to_cart:
                addToCart();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /*
     * OnItemClickListener
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into the request's product list because getItemId is the position
        // itself.
        ApprovalRequest.Item item = (ApprovalRequest.Item) adapter.getItem(position);
        if (item != null) {
            ProductDetailPage page = new ProductDetailPage();
            page.setProductInfo(item.getProductId(), null, null);
            page.setOrigin(ProductDetailPage.Origin.OrderApproval);
            getNavigator().push(page);
        }
    }

    /*
     * Loaders
     */

    @Override
    public Loader<ApprovalRequest> onCreateLoader(int id, Bundle args) {
        // With no approval id no loader is created, null is returned, and the loading state is
        // never shown.
        Loader<ApprovalRequest> loader = null;
        if (approvalId != null) {
            getContentHost().showLoading();
            loader = OrderManager.getApprovalRequest(approvalId, getActivity());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showApproval(loader, (ApprovalRequest) data);
    }

    /**
     * Success depends on the loader's state, not on result being non-null; on failure the adapter
     * is emptied so no old products stay visible under the error.
     */
    public void showApproval(Loader<ApprovalRequest> loader, ApprovalRequest result) {
        if (RestLoaders.isSuccessful(loader)) {
            getContentHost().showContent();
            adapter.setRequest(result);
        } else {
            getContentHost().showError();
            adapter.setRequest(null);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset clears the rows and shows the (now empty) content rather than leaving a stale
        // loading or error state.
        getContentHost().showContent();
        adapter.setRequest(null);
    }

    @Override
    public void onLoaded(int callId, LoadResult result) {
        // These ids must match the ones passed to addLoader in addToCart (1) and resend (2); any
        // other id is ignored.
        switch (callId) {
            case 1: // add to cart
                handleAddToCart(result);
                break;

            case 2: // resend
                handleResend(result);
                break;

            default:
                break;
        }
    }

    /**
     * On success the user is moved to the Cart page; on failure the content host shows the
     * add-to-cart error title.
     */
    private void handleAddToCart(LoadResult result) {
        if (result.isSuccess()) {
            getContentHost().showContent();
            getNavigator().switchTo(PageId.Cart);
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_add_to_cart_error);
        }
    }

    private void handleResend(LoadResult result) {
        if (result.isSuccess()) {
            getContentHost().showContent();
            showMessage(R.string.label_approval_resent);
        } else {
            getContentHost().setContentLoadingFailed(R.string.label_approval_resend_error);
        }
    }

    /**
     * The adapter is null before the view exists and its request is null until a successful load,
     * so the action does nothing in either case.
     */
    private void addToCart() {
        if (adapter != null && adapter.getRequest() != null) {
            com.welviro.sdk.loader.Loader loader = OrderManager.checkApprovalProducts(adapter.getRequest());
            getContentHost().showLoading();
            getFragmentLoaders().addLoader(loader, 1);
        }
    }

    /**
     * A null or blank id skips the call, so no loading state is shown without a request being
     * sent.
     */
    private void resend() {
        if (!StringUtils.isAnyBlank(approvalId)) {
            com.welviro.sdk.loader.Loader loader = OrderManager.sendApproval(approvalId);
            getContentHost().showLoading();
            getFragmentLoaders().addLoader(loader, 2);
        }
    }

    /**
     * List adapter for the products in an approval request.
     */
    private class ApprovalItemAdapter extends BaseAdapter {

        /**
         * The currently shown request, or null before a load, after a failed load or after a
         * reset.
         */
        private ApprovalRequest request;

        public void setRequest(ApprovalRequest request) {
            this.request = request;
            notifyDataSetChanged();
        }

        public ApprovalRequest getRequest() {
            return request;
        }

        @Override
        public int getCount() {
            // Zero rows when no request is set, otherwise the size of its product list as computed
            // by CollectionUtils.size.
            return request != null ? CollectionUtils.size(request.getProducts()) : 0;
        }

        @Override
        public Object getItem(int position) {
            // Indexes straight into the product list; list positions stay below getCount, which is
            // 0 when no request is set.
            return request.getProducts().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            ApprovalItemView itemView;

            // A new row inflates the layout and stores its holder as the view tag; a recycled row
            // reuses that holder, so bind must set every field it shows.
            if (convert == null) {
                convert = LayoutInflater.from(getActivity())
                        .inflate(R.layout.list_item_product, parent, false);

                ImageLoader2 loader = getImageLoader();
                itemView = new ApprovalItemView(convert, loader, thumbSize);
                convert.setTag(itemView);
            } else {
                itemView = (ApprovalItemView) convert.getTag();
            }

            itemView.bind((ApprovalRequest.Item) getItem(position));
            return convert;
        }
    }

    /**
     * Specialized product list item view for order approvals.
     */
    private static class ApprovalItemView extends ProductItemViewHolder {

        /**
         * Sets this page's display mode: no add-to-cart button or availability, quantity shown,
         * and prices in extended-price form.
         */
        private ApprovalItemView(View view, ImageLoader2 imageLoader, int thumbSize) {
            super(view, imageLoader, thumbSize);
            setAddToCartVisible(false);
            setQuantityVisible(true);
            setPriceMode(PriceMode.ExtendedPrice);
            setAvailabilityVisible(false);
        }

        /**
         * Called for every bind, including recycled rows, so each visible field is overwritten
         * from the item.
         */
        public void bind(ApprovalRequest.Item item) {
            loadImage(item.getUrl());
            setDescription(item.getDescription());
            setOrderQuantityText(item.getQuantity(), item.getUom());
            setExtendedPrice(item.getPrice());
        }
    }
}
