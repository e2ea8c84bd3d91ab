/*
 * Lists the user's order approvals, loaded through a support Loader into a BindingAdapter whose
 * rows this page itself binds. Tapping a row opens ApprovalDetailPage with that approval's id,
 * date and time. Rows can be checked and deleted through a contextual menu; deletion runs as
 * fragment loader call 1, and its result replaces the list with the approvals it returns. A count
 * line above the list is kept in step with the adapter after every load, reset and delete.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The order approvals list page.
 */
public class ApprovalListPage extends BasePageFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        CheckableActionListView.OnCheckableActionListener,
        FragmentLoaderManager.LoaderListener, BindingAdapter.ViewBinder<Approval> {

    @UIOutlet(viewId = R.id.title_view)
    private TextView titleView;
    
    @UIOutlet(viewId = R.id.count_view)
    private TextView countView;
    
    @UIOutlet(viewId = R.id.list_view)
    private CheckableActionListView listView;
    
    /**
     * Holds the shown approvals; this page is its ViewBinder, so bindView fills each row.
     */
    private BindingAdapter<Approval> adapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.simple_titled_list_checkable, R.id.content_host);
        
        // The count view is made visible here, but updateCount at the end of onCreateView hides it
        // again while the adapter is still empty.
        titleView.setVisibility(View.GONE);
        countView.setVisibility(View.VISIBLE);
        
        adapter = new BindingAdapter<>(getActivity(), R.layout.list_item_approval, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Checked rows get the delete menu, and its clicks come back to onCheckableActionClick
        // with the selected positions.
        listView.configureCheckableActions(R.menu.delete_item_context, this);
        
        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.msg_approvals_empty);
        contentHost.setEmptyImage(R.drawable.ic_approvals_empty);
        contentHost.setErrorCaption(R.string.msg_approvals_error);
        contentHost.setContentSource(adapter);

        updateCount();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 fetches the list; the listener receives results of delete loaders added later.
        getLoaderManager().initLoader(0, null, this);
        getFragmentLoaders().setListener(this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_approvals);
        config.setMenu(R.menu.approval);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Restarting loader 0 calls onCreateLoader again, which shows the loading state
                // before the new fetch.
                getLoaderManager().restartLoader(0, null, this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * OnItemClickListener
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail page gets the id, date and time before it is pushed, as its setApproval
        // requires.
        Approval approval = (Approval) adapter.getItem(position);
        if (approval != null) {
            ApprovalDetailPage detPage = new ApprovalDetailPage();
            detPage.setApproval(approval.getApprovalId(), approval.getDate(), approval.getTime());
            getNavigator().push(detPage);
        }
    }

    /**
     * OnCheckableActionListener
     */

    @Override
    public boolean onCheckableActionClick(@MenuRes int actionId, List<Integer> selectedItems) {
        boolean handled;
        switch (actionId) {
            case R.id.menu_delete:
                deleteApprovals(selectedItems);
                handled = true;
                break;
                
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> selectedItems) {
        // Returns false without touching the menu.
        return false;
    }

    /*
     * Loaders
     */

    @Override
    public Loader<List<Approval>> onCreateLoader(int id, Bundle args) {
        // Called on first init and on every refresh restart, so both paths show the loading state.
        getContentHost().showLoading();
        return OrderManager.getApprovals(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showApprovals(loader, (List) data);
    }

    /**
     * On failure the adapter keeps its previous items while the error state is shown; the count is
     * refreshed in both cases.
     */
    public void showApprovals(Loader<List<Approval>> loader, List<Approval> result) {
        if (RestLoaders.isSuccessful(loader)) {
            adapter.setItems(result);
            getContentHost().showContent();
        } else {
            getContentHost().showError();
        }
        updateCount();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the rows and count, then shows the empty content instead of a leftover loading
        // state.
        adapter.setItems((List<Approval>) null);
        updateCount();
        getContentHost().showContent();
    }

    @Override
    public void onLoaded(int callId, LoadResult result) {
        // Id 1 matches the id given to addLoader in deleteApprovals; other ids are ignored.
        switch (callId) {
            case 1: // delete approvals
                handleDelete(result);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * The result's data is taken as the approvals that remain, and it replaces the adapter's items
     * rather than removing rows one by one.
     */
    private void handleDelete(LoadResult result) {
        if (result.isSuccess()) {
            getContentHost().showContent();
            List<Approval> approvals = result.getData();
            // Deleted count is the old row count minus the returned count, floored at 0: 5 rows
            // before and 3 returned gives 2; if 6 came back, the result would be 0.
            int qty = Math.max(0, adapter.getCount() - CollectionUtils.size(approvals));
            adapter.setItems(approvals);
            updateCount();
            showToast(getResources().getQuantityString(R.plurals.toast_approvals_deleted, qty, qty));
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_add_to_cart_error);
        }
    }

    /**
     * BindingAdapter.ViewBinder
     */

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View view, Approval approval, boolean isSelected) {
        Resources r = getResources();
        TwoLineViewHolder vh = TwoLineViewHolder.fromView(view);
    
        String date = NumberFormatter.formatDate(approval.getDate());
        String oid = approval.getApprovalId();

        // Title is the approval-number label with the id appended; the subtitle joins the sent
        // label with the formatted date and the raw time.
        vh.title.setText(r.getString(R.string.label_approval_num) + oid);
        vh.subtitle.setText(r.getString(R.string.label_approval_sent) +
                r.getString(R.string.label_approval_at, date, approval.getTime()));
    
        // Rows are reused, so the icon's visibility is set in both branches; otherwise a recycled
        // row could keep a previous row's icon and listener.
        if (StringUtils.isAnyBlank(approval.getDenyReason())) {
            vh.icon.setVisibility(View.GONE);
        } else {
            ImageButton button = (ImageButton) vh.icon;
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new DenyReasonClickListener(approval.getDenyReason(), getFragmentManager()));
        }
    }

    /**
     * Updates the visibility and the text of the count view.
     */
    private void updateCount() {
        // Shows the plural count text only when there is at least one row, and hides the view at
        // zero.
        int size = adapter.getCount();
        if (size > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(getResources().getQuantityString(R.plurals.approval_ct, size, size));
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Selected positions are turned into adapter items in order; an empty selection starts no
     * loader and leaves the page as is.
     */
    private void deleteApprovals(List<Integer> selectedItems) {
        List<Approval> approvals = new ArrayList<>();
        for (Integer index : selectedItems) {
            approvals.add((Approval)adapter.getItem(index));
        }
        if (approvals.size() > 0) {
            com.welviro.sdk.loader.Loader loader = OrderManager.approvalFetchTask(approvals);
            getContentHost().showLoading();
            getFragmentLoaders().addLoader(loader, 1);
        }
    }

    /**
     * Static and holding only the reason and fragment manager, so each row's listener shows that
     * row's own reason.
     */
    private static class DenyReasonClickListener implements View.OnClickListener {
        private final String denyReason;
        private final FragmentManager fragmentManager;

        private DenyReasonClickListener(String denyReason, FragmentManager fragmentManager) {
            this.denyReason = denyReason;
            this.fragmentManager = fragmentManager;
        }
    
        @Override
        public void onClick(View view) {
            // A blank reason opens no dialog.
            if (!StringUtils.isAnyBlank(denyReason)) {
                OptionDialogFragment.newInfoDialog(fragmentManager, R.string.title_deny_reason, denyReason);
            }
        }
    }
}
