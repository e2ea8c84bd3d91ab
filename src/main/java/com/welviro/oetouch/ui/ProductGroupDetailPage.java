/*
 * Shows the items of one product group in a filterable, checkable list where each row carries a
 * quantity picker, and lets the user add all or selected items to the cart, delete items, or
 * change the sort order. The item list comes from a support-library loader keyed by the group id
 * and the current sort order. Saving, cart and delete requests run as loaders on the fragment
 * loader manager and report back through onLoaded. Quantity edits only mark the page dirty; before
 * any action or navigation, the whole item list is sent as one update, and a queued action runs
 * only after that update succeeds. The group id and name, the dirty flag and the sort order are
 * kept in the saved-state bundle across recreation.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.FabSpacerView;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.ListLoader;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.EditTextFilter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page that displays the products in a product group and their quantities, and
 * allows the user to manage individual products and the group as a whole.
 */
public class ProductGroupDetailPage extends BasePageFragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        QtyPickerDialog.CallbacksProvider,
        SingleChoiceDialog.OnChoiceListener,
        CheckableActionListView.OnCheckableActionListener,
        FragmentLoaderManager.LoaderListener {

    /**
     * Id for the support LoaderManager loader that fetches the group's items. The two ids below
     * are used with the fragment loader manager and are told apart in onLoaded.
     */
    private static final int LOADER_ID_GROUP_CONTENTS = 0;
    private static final int LOADER_ID_UPDATE_QTYS = 1;
    private static final int LOADER_ID_ADD_TO_CART = 2;

    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;
    @UIOutlet(R.id.search_text_input)
    private EditText searchInput;
    @UIOutlet(R.id.group_name_view)
    private TextView groupNameView;
    @UIOutlet(R.id.add_to_cart_button)
    private FloatingActionButton addToCartButton;

    /**
     * After recreation only the id and name are restored. If no group is set, onCreateLoader
     * returns null and nothing is loaded.
     */
    private ProductGroup group;
    private BindingAdapter<ProductGroupItem> adapter;
    /**
     * Set by any quantity change. While true, applyAction and startNavigation first send the full
     * item list to the server. It is cleared by a successful update or by a loader reset.
     */
    private boolean dirtyQtys;
    private QtyPickerView.QtyPickerViewCallbacks qtyCallbacks;
    /**
     * Never null once onCreate has run. It is saved as the enum name and restored with valueOf.
     */
    private ProductGroupManager.ProductGroupSort sortOrder;

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        // This page only creates the group-contents loader through the LoaderManager, so every
        // result is cast to a list of group items and handled in one place.
        onGroupItemsLoaded((android.support.v4.content.Loader<List<ProductGroupItem>>)loader,
                (List<ProductGroupItem>)data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first so that a bundle without a sort entry, or no bundle at all, falls back to
        // Default below.
        sortOrder = null;
        if (savedInstanceState != null) {
            // Rebuilds a minimal group from the saved id and name; no other group fields are
            // restored.
            group = new ProductGroup();
            group.setId(savedInstanceState.getString("group_details.group_id"));
            group.setName(savedInstanceState.getString("group_details.group_name"));
            dirtyQtys = savedInstanceState.getBoolean("group_details.dirty_qtys");
            String sortOrderString = savedInstanceState.getString("group_details.sort");
            if (sortOrderString != null) {
                // valueOf throws IllegalArgumentException if the saved string does not name a
                // current constant.
                sortOrder = ProductGroupManager.ProductGroupSort.valueOf(sortOrderString);
            }
        }
        if (sortOrder == null) {
            sortOrder = ProductGroupManager.ProductGroupSort.Default;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_group_details, R.id.content_host);
        // 48dp is converted to pixels for the current display (for example 96px at a density
        // factor of 2) and used as bottom padding on the list.
        int unsafeButtonAreaHeight = DisplayUtil.dpToPx(48, getActivity());
        listView.setPadding(0, 0, 0, unsafeButtonAreaHeight);

        adapter = new BindingAdapter<ProductGroupItem>(
                getActivity(), R.layout.list_item_group_detail, new ProductItemBinder());
        // Because of this filter, later code tells getVisibleItems (the filtered rows, matching
        // list positions) apart from getItems (every item in the group).
        adapter.setFilter(new ProductItemFilter(searchInput));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Checked rows get this context menu, and its clicks arrive in onCheckableActionClick.
        listView.configureCheckableActions(R.menu.group_det_context, this);
        listView.addFooterView(new FabSpacerView(getActivity()));
        // Created once per view. It is shared by every row's picker and handed to the quantity
        // dialog through getCallbacks.
        qtyCallbacks = new QtyPickerListener();

        getContentHost().setContentSource(adapter);
        addToCartButton.setOnClickListener(this);

        // The group may have been set with setGroup before the view existed, so the name is shown
        // here.
        refreshGroupName();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The group is null if setGroup was never called; in that case only the flag and sort
        // order are saved.
        if (group != null) {
            outState.putString("group_details.group_id", group.getId());
            outState.putString("group_details.group_name", group.getName());
        }
        outState.putBoolean("group_details.dirty_qtys", dirtyQtys);
        outState.putString("group_details.sort", sortOrder.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFragmentLoaderManager().setListener(this);
        // initLoader reuses an existing loader with this id after recreation. onCreateLoader runs
        // only when no such loader exists yet.
        getLoaderManager().initLoader(LOADER_ID_GROUP_CONTENTS, null, this);
    }

    @Override
    protected void configureToolbar(final ToolbarConfig toolbar) {
        toolbar.setTitle(R.string.title_groups);
        toolbar.setMenu(R.menu.search_sort);
        toolbar.setSearchScope(SearchHandler.SearchScope.Products);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_sort:
                showSortDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void startNavigation(NavigationRequest request) {
        UIUtils.hideKeyboard(searchInput, getActivity());
        // Unsaved quantities are written before leaving. The request runs the update task and
        // reports title_qtys_upd_error if it fails; otherwise navigation goes ahead at once.
        if (dirtyQtys) {
            request.runTask(ProductGroupManager.updateProductGroupItems(
                    adapter.getItems(), group.getId()), true, R.string.title_qtys_upd_error);
        } else {
            request.proceed();
        }
    }

    /**
     * Specifies the group being displayed on this page.
     */
    public void setGroup(ProductGroup group) {
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        // Only the add-to-cart button is registered with this listener, so any click here adds
        // every visible item.
        applyAction(new AddAllToCartAction());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductGroupItem item = (ProductGroupItem) adapter.getItem(position);
        if (item != null) {
            String productID = item.getId();
            // Only an item with a non-blank product id opens the product detail page; other rows
            // do nothing.
            if (!StringUtils.isAnyBlank(productID)) {
                ProductDetailPage productPage = new ProductDetailPage();
                productPage.setProduct(productID, null, null);
                productPage.setOrigin(ProductDetailPage.Origin.Group);
                getNavigator().pushPage(productPage);
            }
        }
    }

    @Override
    public void onChoiceSelected(String tag, int choice) {
        // The dialog choice is mapped back to a sort constant by comparing ids. A choice that
        // matches no constant is ignored.
        for (ProductGroupManager.ProductGroupSort sortOpt : ProductGroupManager.ProductGroupSort.values()) {
            if (sortOpt.getId() == choice) {
                final ProductGroupManager.ProductGroupSort chosen = sortOpt;
                // The re-sort is wrapped as an action so that pending quantity edits are saved
                // first. Restarting the loader then reloads the items in the new order.
                applyAction(new PendingAction() {
                    @Override
                    public void apply(ProductGroupDetailPage page) {
                        page.sortOrder = chosen;
                        page.getLoaderManager().restartLoader(
                                LOADER_ID_GROUP_CONTENTS, null, page);
                    }
                });
                break;
            }
        }
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId, List<Integer> selected) {
        boolean result = true;
        switch (menuId) {
            case R.id.menu_add_to_cart:
                // An empty selection is still reported as handled, but no action is started.
                if (selected.size() > 0) {
                    applyAction(new AddSelectedToCartAction(selected));
                }
                break;
            case R.id.menu_delete:
                if (selected.size() > 0) {
                    applyAction(new DeleteSelectedAction(selected));
                }
                break;
            default:
                // Returning false tells the list that this menu id was not handled here.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareCheckableAction(Menu actionMenu, List<Integer> selected) {
        // no need to modify the menu
        return false;
    }

    @Override
    public android.support.v4.content.Loader<List<ProductGroupItem>> onCreateLoader(int id, Bundle args) {
        android.support.v4.content.Loader<List<ProductGroupItem>> loader;
        // With no group there is nothing to load, so no loader is built. Otherwise the loading
        // state is shown before the request starts.
        if (group == null) {
            loader = null;
        } else {
            getContentHost().setContentLoading();
            loader = ProductGroupManager.loadProductGroupItems(
                    getActivity(), group.getId(), sortOrder);
        }
        return loader;
    }

    /**
     * Called when the loader finishes loading group items.
     */
    public void onGroupItemsLoaded(android.support.v4.content.Loader<List<ProductGroupItem>> loader, List<ProductGroupItem> items) {
        // On failure the adapter keeps whatever items it had and the content host shows an error
        // state.
        if (RestLoaders.isSuccessful(loader)) {
            adapter.setItems(items);
            getContentHost().setContentLoaded();
        } else {
            getContentHost().setContentError();
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // The rows and the dirty flag are cleared together, because the edited items they refer to
        // are gone.
        getContentHost().setContentLoaded();
        adapter.setItems((List<ProductGroupItem>)null);
        dirtyQtys = false;
    }

    @Override
    public void onLoaded(int loaderId, LoadResult result) {
        // Only the update and add-to-cart ids are handled; results from any other id are dropped.
        switch(loaderId) {
            case LOADER_ID_ADD_TO_CART:
                handleAddToCartResult(result);
                break;
            case LOADER_ID_UPDATE_QTYS:
                handleQtyUpdateResult(result);
                break;
        }
    }

    private void handleQtyUpdateResult(LoadResult result) {
        // The tag is the action that was queued behind this save, or null if none was.
        PendingAction pending = result.getTag();
        if (result.isSuccess()) {
            // Cleared before the queued action runs, so actions started afterwards skip the save
            // step.
            dirtyQtys = false;
            ProductGroupItem.ProductGroupItemList itemData =
                    result.getData();
            displayItems(itemData);
            getContentHost().setContentLoaded();
            // On success the returned items replace the list and then the queued action runs. On
            // failure the action is dropped.
            if (pending != null) {
                pending.apply(this);
            }
        } else {
            // Shows the queued action's own error text, or the generic quantity-update text when
            // no action was attached.
            int messageID = (pending != null)
                    ? pending.errorResId : R.string.title_qtys_upd_error;
            getContentHost().setContentLoadingFailed(messageID);
        }
    }

    private void handleAddToCartResult(LoadResult result) {
        if (result.isSuccess()) {
            getContentHost().setContentLoaded();
            Integer count = result.getData();
            // The result data is the number of items added. A null count becomes 0 and is used
            // both to pick the plural form and as the number shown; for example, a count of 3
            // formats toast_added_to_cart with 3.
            int msgCount = (count != null) ? count.intValue() : 0;
            showToastText(getResources().getQuantityString(
                    R.plurals.toast_added_to_cart, msgCount, msgCount));
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_add_to_cart_error);
        }
    }

    /**
     * Method of the {@link com.welviro.oetouch.ui.dialogs.QtyPickerDialog.CallbacksProvider}
     * interface.
     */
    @Override
    public QtyPickerView.QtyPickerViewCallbacks getCallbacks() {
        return qtyCallbacks;
    }

    private void refreshGroupName() {
        // The view outlet is null before the page's view is inflated, so nothing is shown then.
        if (groupNameView != null) {
            groupNameView.setText((group != null) ? group.getName() : null);
        }
    }

    /**
     * Applies the specified action, first persisting any changed quantities
     * when there are some; in that case the action runs once the update succeeds.
     * @param action The action to apply.
     */
    void applyAction(PendingAction action) {
        UIUtils.hideKeyboard(searchInput, getActivity());
        // Checked rows are cleared before the action runs. Each action already holds its own copy
        // of the positions it needs.
        listView.clearChoices();
        if (dirtyQtys) {
            List<ProductGroupItem> allItems = adapter.getItems();
            // When a save must come first, this overwrites the action's error text, so a failed
            // save reports a quantity-update error. The action itself then runs later from
            // handleQtyUpdateResult.
            action.errorResId = R.string.title_qtys_upd_error;
            submitQtyUpdates(allItems, action);
        } else if (action != null) {
            action.apply(this);
        }
    }

    /**
     * Sends the given list as the group's complete contents. DeleteSelectedAction relies on this
     * by passing only the items to keep. The action is attached as the loader tag and read back in
     * handleQtyUpdateResult.
     */
    private void submitQtyUpdates(List<ProductGroupItem> allItems, PendingAction action) {
        getContentHost().setContentLoading();
        Loader update = ProductGroupManager.updateProductGroupItems(
                allItems,
                group.getId());
        update.setTag(action);
        getFragmentLoaderManager().addLoader(update, LOADER_ID_UPDATE_QTYS);
    }

    private void displayItems(ProductGroupItem.ProductGroupItemList itemData) {
        // hand the saved items to the group contents loader
        ListLoader listLoader = (ListLoader) getLoaderManager().getLoader(
                LOADER_ID_GROUP_CONTENTS);
        // The list the update returned is delivered through the existing contents loader. No
        // restart is issued from here, so no second list request starts.
        listLoader.deliverPage(itemData.getItems(), null);
    }

    private QtyPickerView.QtyPickerItem toPickerItem(ProductGroupItem item) {
        QtyPickerView.QtyPickerItem dst = new QtyPickerView.QtyPickerItem();
        // The source item is kept in itemTag so that picker callbacks can write the new quantity
        // back to it and find its neighbours by adapter index.
        dst.itemTag = item;
        dst.imageUrl = item.getImageUrl();
        dst.description = item.getDescription();
        dst.quantity = item.getQuantity();
        return dst;
    }

    private void showSortDialog() {
        // The current sort id marks the preselected choice, and the user's answer arrives in
        // onChoiceSelected.
        SingleChoiceDialog.show(getFragmentManager(), R.string.action_sortby,
                R.array.group_det_sortbys, sortOrder.getId(), "sort-by", this);
    }

    /**
     * Work that may have to wait for a quantity save. errorResId is the message shown if that save
     * fails; it stays -1 until someone sets it.
     */
    static abstract class PendingAction {
        public int errorResId;

        PendingAction() {
            errorResId = -1;
        }

        public abstract void apply(ProductGroupDetailPage page);
    }

    /**
     * Selected positions refer to the filtered rows. They are mapped to items, skipping positions
     * out of range, and then every item in the group except those is saved as the new contents.
     * For example, with visible rows [A, C] out of [A, B, C] and selection [1], deleting is [C]
     * and saving is [A, B].
     */
    private static class DeleteSelectedAction extends PendingAction {
        private final List<Integer> selected;

        public DeleteSelectedAction(List<Integer> selected) {
            this.selected = selected;
        }

        @Override
        public void apply(final ProductGroupDetailPage page) {
            List<ProductGroupItem> items = page.adapter.getVisibleItems();
            List<ProductGroupItem> deleting = new ArrayList<>();
            for(Integer index : selected) {
                if (index < items.size()) {
                    deleting.add(items.get(index));
                }
            }
            List<ProductGroupItem> saving = new ArrayList<>();
            for(ProductGroupItem item : page.adapter.getItems()) {
                // contains compares items with equals, so any item equal to a deleted one is also
                // left out.
                if (!deleting.contains(item)) {
                    saving.add(item);
                }
            }

            // This action runs only after the reduced list has been saved, and it confirms the
            // deletion with a toast.
            PendingAction action = new PendingAction() {
                @Override
                public void apply(ProductGroupDetailPage page) {
                    page.showToast(R.string.toast_grpItem_deleted);
                }
            };
            // A failure of this save reports a delete error rather than a quantity error.
            action.errorResId = R.string.msg_group_delete_error;
            page.submitQtyUpdates(saving, action);
        }
    }

    /**
     * Maps the selected visible positions to items, skipping any out of range, and starts one
     * add-to-cart request for that subset. The result is handled in handleAddToCartResult.
     */
    private static class AddSelectedToCartAction extends PendingAction {
        private final List<Integer> selected;

        public AddSelectedToCartAction(List<Integer> selected) {
            this.selected = selected;
        }

        @Override
        public void apply(ProductGroupDetailPage page) {
            List<ProductGroupItem> all = page.adapter.getVisibleItems();
            List<ProductGroupItem> subset = new ArrayList<>();
            for(Integer index : selected) {
                if (index < all.size()) {
                    subset.add(all.get(index));
                }
            }
            page.getContentHost().setContentLoading();
            page.getFragmentLoaderManager().addLoader(
                    ProductGroupManager.addProductGroupItems(subset),
                    LOADER_ID_ADD_TO_CART);
        }
    }

    private static class AddAllToCartAction extends PendingAction {
        @Override
        public void apply(ProductGroupDetailPage page) {
            page.getContentHost().setContentLoading();
            // Uses the rows visible after filtering, not every item in the group.
            List<ProductGroupItem> allItems = page.adapter.getVisibleItems();
            page.getFragmentLoaderManager().addLoader(ProductGroupManager.addProductGroupItems(allItems),
                    LOADER_ID_ADD_TO_CART);
        }
    }

    private class ProductItemBinder implements BindingAdapter.ViewBinder<ProductGroupItem> {
        @Override
        public void bindView(View view, ProductGroupItem item, boolean selected) {
            // A holder stored in the view's tag lets a recycled row view reuse its looked-up
            // outlets.
            ProductItemHolder holder = (ProductItemHolder) view.getTag();
            if (holder == null) {
                holder = new ProductItemHolder(view);
                view.setTag(holder);
            }
            // The customer part number line is empty when the item has no part number.
            String custPN = StringUtils.isAnyBlank(item.getCustomerPartNumber())
                    ? ""
                    : getResources().getString(R.string.your_pn, item.getCustomerPartNumber());
            // update UI
            getImageLoader().loadImage(item.getImageUrl(), holder.productImage);
            holder.descView.setText(item.getDescription());
            holder.cpnView.setText(custPN);
            // Each bind gives the picker a fresh picker item. Edits come back through qtyCallbacks
            // to the item held in its itemTag.
            holder.qtyPicker.setItem(toPickerItem(item));
            holder.qtyPicker.setCallbacks(qtyCallbacks);
        }
    }

    private class QtyPickerListener implements QtyPickerView.QtyPickerViewCallbacks {
        @Override
        public QtyPickerView.QtyPickerItem getNextitem(QtyPickerView.QtyPickerItem currItem) {
            ProductGroupItem item = (ProductGroupItem)currItem.itemTag;
            // If indexOf returns -1, the next index becomes 0 and the first row is returned.
            int currIndex = adapter.indexOf(item);
            int nextIndex = currIndex + 1;
            // Returns null past the last row; for example, at index 4 of a 5-row adapter, the next
            // index 5 is not below the count.
            return nextIndex < adapter.getCount()
                    ? toPickerItem((ProductGroupItem) adapter.getItem(nextIndex))
                    : null;
        }

        @Override
        public QtyPickerView.QtyPickerItem getPreviousItem(QtyPickerView.QtyPickerItem currItem) {
            ProductGroupItem item = (ProductGroupItem)currItem.itemTag;
            int currIndex = adapter.indexOf(item);
            int prevIndex = currIndex -1;
            // Returns null before the first row, when the previous index drops below zero.
            return prevIndex >= 0
                    ? toPickerItem((ProductGroupItem) adapter.getItem(prevIndex))
                    : null;
        }

        @Override
        public void onQtyChanged(QtyPickerView.QtyPickerItem item, boolean pickerDigitChange) {
            ((ProductGroupItem)item.itemTag).setQuantity(item.quantity);
            adapter.notifyDataSetChanged();
            dirtyQtys = true;
        }

        @Override
        public void showQtyPickerDialog(QtyPickerView.QtyPickerItem item) {
            // This page is passed as the callbacks provider, so the dialog gets qtyCallbacks
            // through getCallbacks.
            QtyPickerDialog.show(getFragmentManager(), item,
                    "qty_picker_dlg", ProductGroupDetailPage.this);
        }
    }

    private static class ProductItemHolder extends ViewHolderBase {
        @UIOutlet(R.id.prod_img_view)
        public ImageView productImage;
        @UIOutlet(R.id.desc_view)
        public TextView descView;
        @UIOutlet(R.id.cpn_view)
        public TextView cpnView;
        @UIOutlet(R.id.qty_picker)
        public QtyPickerView qtyPicker;

        public ProductItemHolder(View v) {
            super(v);
        }
    }

    private static class ProductItemFilter extends EditTextFilter<ProductGroupItem> {
        public ProductItemFilter(EditText searchInput) {
            super(searchInput);
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected boolean matches(String query, ProductGroupItem item) {
            boolean match = false;
            String upcDesc = item.getDescription();
            if (upcDesc != null) {
                match = upcDesc.toUpperCase().contains(query);
            }
            return match;
        }
    }

}
