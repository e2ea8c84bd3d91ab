/*
 * Shows which branches have a given product and how many, loaded through a support Loader into a
 * BindingAdapter that this page binds. The product id is set with setProductId before the view
 * exists and is kept across recreation in the saved instance Bundle. The signed-in user's default
 * branch is looked up once per view creation and used both to move that branch to the top of the
 * loaded list and to mark its row. Each row shows name, availability text, a one-line address, and
 * a phone button that starts a dial intent.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.branchviews.ShipToHolder;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.usgsainc.oetouch.R;

import java.util.List;

public class BranchAvailPage extends BasePageFragment
        implements LoaderManager.LoaderCallbacks, BindingAdapter.ViewBinder<BranchAvail> {

    @UIOutlet(viewId = R.id.title_view)
    private TextView titleView;

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    private BindingAdapter<BranchAvail> adapter;
    /**
     * Set by setProductId or restored in onCreate; a null or blank value means no loader is
     * created.
     */
    private String productId;
    /**
     * Id of the session user's default branch, or null when there is no user or no default; null
     * makes isDefaultBranch false for every row.
     */
    private String defaultBranchId;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id written by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("product_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.simple_titled_list, R.id.content_host);
        titleView.setText(R.string.title_branch_avail);

        adapter = createAdapter();
        listView.setAdapter(adapter);

        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_branches_found);
        contentHost.setEmptyImage(R.drawable.ic_branches_empty);
        contentHost.setErrorCaption(R.string.msg_branches_error);
        contentHost.setContentSource(adapter);

        // Runs in onCreateView, before onActivityCreated starts the loader, so the default id is
        // known by the time branches arrive.
        User user = SessionManager.getUser();
        if (user != null) {
            AuthBranch defaultBranch = user.getDefaultBranch();
            if (defaultBranch != null) {
                defaultBranchId = defaultBranch.getId();
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (productId != null) {
            outState.putString("product_id", productId);
        }
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_product_detail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void bindView(View view, BranchAvail item, boolean isSelected) {
        ShipToHolder vh = ShipToHolder.from(view);
        Resources r = getResources();

        Address addr = item.getAddress();
        String name = item.getName();

        // The default branch's name gets a leading "*" and its row shows the default-branch
        // marker.
        boolean isDefaultBranch = isDefaultBranch(item);
        if (isDefaultBranch) {
            name = "*" + name;
        }

        vh.nameView.setText(name);
        vh.qtyView.setText(ProductFormatter.availabilityText(
                item.getAvailQty(),
                item.getAvailUom(),
                item.getAvailDate(),
                null, getActivity()));

        vh.addrLine1View.setText(r.getString(R.string.single_line_addr,
                addr.getAddressLine1(),
                addr.getLocality(),
                addr.getRegion(),
                addr.getPostalCode()));

        vh.addrLine2View.setVisibility(View.GONE);
        vh.defaultBranchView.setVisibility(isDefaultBranch ? View.VISIBLE : View.GONE);

        // Visibility is set in both branches because rows are reused; a blank phone hides the
        // button so no stale number or listener remains.
        String phone = item.getPhone();
        if (StringUtils.isAnyBlank(phone)) {
            vh.phoneButton.setVisibility(View.GONE);
        } else {
            vh.phoneButton.setVisibility(View.VISIBLE);
            vh.phoneButton.setText(phone);
            vh.phoneButton.setOnClickListener(new PhoneClickListener(phone));
        }
    }

    @Override
    public Loader<List<BranchAvail>> onCreateLoader(int id, Bundle args) {
        // Loading is shown only when a loader is actually created for a non-blank product id.
        Loader<List<BranchAvail>> loader = null;
        if (!StringUtils.isAnyBlank(productId)) {
            loader = BranchManager.getBranchAvailability(getActivity(), productId);
            getContentHost().showLoading();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showBranches(loader, (List) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        getContentHost().showContent();
        adapter.setItems((List) null);
    }

    public void showBranches(Loader<List<BranchAvail>> loader, List<BranchAvail> branches) {
        // Success here means the loader reports no error; the branches list is then reordered in
        // place before being shown.
        if (RestLoaders.getError(loader) == null) {
            // Put the default branch at the start of the list, if it is present.
            BranchAvail defaultBranch = null;
            // Only the first matching branch is moved: loaded as [A, B, D] with D as the default,
            // the list becomes [D, A, B].
            for (BranchAvail branch : branches) {
                if (isDefaultBranch(branch)) {
                    defaultBranch = branch;
                    break;
                }
            }
            if (defaultBranch != null) {
                branches.remove(defaultBranch);
                branches.add(0, defaultBranch);
            }

            // The adapter is set on the list again before its items are replaced.
            listView.setAdapter(adapter);
            adapter.setItems(branches);
            getContentHost().showContent();
        } else {
            getContentHost().showError();
        }
    }

    /**
     * Creates the list adapter.
     */
    private BindingAdapter<BranchAvail> createAdapter() {
        return new BindingAdapter<>(getActivity(), R.layout.list_item_branch, this);
    }

    /**
     * Starts an activity that will dial the given phone number.
     *
     * @param phone The phone number.
     */
    private void dialPhone(String phone) {
        // Blank numbers are ignored, and no activity is started when SystemIntents returns no
        // intent.
        if (!StringUtils.isAnyBlank(phone)) {
            Intent dial = SystemIntents.createDialIntent(getActivity(), phone);
            if (dial != null) {
                startActivity(dial);
            }
        }
    }

    /**
     * Compares the stored default id with the item's getBranch value, and never matches when there
     * is no default id.
     */
    private boolean isDefaultBranch(BranchAvail avail) {
        return defaultBranchId != null && defaultBranchId.equals(avail.getBranch());
    }
    
    /**
     * OnClickListener for Branch phone call.
     */
    private class PhoneClickListener implements View.OnClickListener {

        /**
         * Number captured at bind time and passed to dialPhone on each click.
         */
        private String phone;

        public PhoneClickListener(String phone) {
            this.phone = phone;
        }

        @Override
        public void onClick(View view) {
            dialPhone(phone);
        }
    }
}
