/*
 * Shows the cart as a list backed by a cursor from loader 0, and keeps the cart, COGS and
 * commission totals in step with that cursor. Each edit the user makes becomes a CartManager or
 * ProductGroupManager loader, registered with the fragment loaders under an id from 1 to 5.
 * onLoaded sends each result to its handler by that id, and most handlers restart loader 0 so the
 * list and totals reload. Cursor columns are read by fixed index throughout, so every method
 * depends on the same row layout. Checkout runs submitOrder, then validatePackQuantities, then
 * startCheckout and repriceCart(true); handleRepriceResult pushes the shipping page only when the
 * reprice succeeds.
 */
package com.welviro.oetouch.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ManagerException;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.cart.adapter.CartAdapter;
import com.welviro.oetouch.ui.cart.adapter.CartViewHolders.CartViewHolder;
import com.welviro.oetouch.ui.dialogs.OrderTotalDetailFragment;
import com.welviro.oetouch.ui.dialogs.OrderViewSelectionDialog;
import com.welviro.oetouch.ui.dialogs.ProductGroupDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.oetouch.ui.views.recyclers.ItemViewEvent;
import com.welviro.oetouch.ui.views.recyclers.MultiSelectMenu;
import com.welviro.oetouch.ui.views.recyclers.OnItemViewEventListener;
import com.welviro.oetouch.ui.views.recyclers.Recyclers;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class CartPage extends BasePageFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, OrderViewSelectionDialog.OrderViewListener,
        ProductGroupDialog.ProductGroupListener, SingleChoiceDialog.OnChoiceListener, TextInputDialog.OnTextEnteredListener, BaseAdapter.OnItemClickListener, MultiSelectMenu.Callback,
        OnItemViewEventListener<CartViewHolder>,
        FragmentLoaderManager.LoaderListener,
        OptionDialogFragment.ResultListener {

    /**
     * The two headings are alternatives: refreshViewSelector makes one visible and hides the
     * other, depending on shouldShowViewSelector.
     */
    @UIOutlet(viewId = R.id.hdg_with_views)
    private View headingWithViews;
    @UIOutlet(viewId = R.id.hdg_without_views)
    private View headingWithoutViews;
    @UIOutlet(viewId = R.id.cart_total_view)
    private TextView cartTotalView;
    /**
     * Used in place of cartTotalView when the view selector is shown; tapping it opens the margin
     * dialog.
     */
    @UIOutlet(viewId = R.id.cart_total_btn)
    private Button cartTotalButton;
    @UIOutlet(viewId = R.id.change_view_btn)
    private Button changeViewButton;
    @UIOutlet(viewId = R.id.recycler_view)
    private RecyclerView recyclerView;
    @UIOutlet(viewId = R.id.checkout_btn)
    private FloatingActionButton checkoutButton;

    /**
     * Set from the row count of the latest cursor in refreshTotals; it controls clear-cart,
     * add-to-group and whether the checkout button is shown.
     */
    private boolean hasItems;
    /**
     * Stays null for customer users and for users with no order views; otherwise it holds the
     * user's views with the default view inserted at index 0.
     */
    private List<OrderView> orderViews;
    /**
     * Restored from the "sel_view" key and used to pick the adapter's view type.
     */
    private OrderView selectedView = null;
    private CartAdapter adapter;
    /**
     * The last totals passed to showTotals; showMarginDialog reads them so it does not need to
     * walk the cursor again.
     */
    private double cartTotal = 0;
    private double cogsTotal = 0;
    private double commissionTotal = 0;
    /**
     * True only when the page is created without saved state, so the automatic reprice on first
     * load does not run again after a recreate.
     */
    private boolean firstLoad = false;

    // ==============================================================================
    // Overrides
    // ==============================================================================

    @Override
    public void onItemClick(BaseViewHolder holder) {
        openCartItem((CartViewHolder) holder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflatePage(inflater, container, R.layout.page_cart, R.id.content_host);

        // The selected view must be restored before the adapter is built so that the adapter
        // starts in the matching view type.
        if (null != savedInstanceState) {
            selectedView = savedInstanceState.getParcelable("sel_view");
        }

        // With no restored selection the adapter starts in ExtPrc; refreshViewSelector below may
        // then fill selectedView without changing the adapter's type.
        OrderView.ViewType viewType = null == selectedView ? OrderView.ViewType.ExtPrc : selectedView.getViewType();
        // The adapter receives the same bundle it writes into in onSaveInstanceState.
        adapter = new CartAdapter(getContext(), viewType, getImageLoader(), savedInstanceState);
        adapter.setMultiSelectMenu(R.menu.delete_item_context, this);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemViewEventListener(this);

        Recyclers.styleAsList(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);

        checkoutButton.setOnClickListener(this);
        // Must run after the adapter exists, because it reads the user's order views and may set
        // selectedView to the default view.
        refreshViewSelector();

        getContentView().setContentSource(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.firstLoad = null == savedInstanceState;
        // Adds 64dp of bottom padding, converted to pixels, so the last row can scroll out from
        // under the floating checkout button.
        int buttonSize = DisplayUtil.toPixels(64, getActivity());
        recyclerView.setPadding(0, 0, 0, buttonSize);

        // Loader 0 supplies the cart cursor; the fragment-loader listener set next receives the
        // results of loaders 1 to 5.
        getLoaderManager().initLoader(0, null, this);
        getFragmentLoaders().setListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when a view is selected, so a restore without it leaves
        // selectedView null.
        if (null != selectedView) {
            outState.putParcelable("sel_view", selectedView);
        }

        adapter.saveInstanceState(outState);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_my_cart);
        config.setMenu(R.menu.cart);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.menu_clear_cart:
                confirmClearCart();
                processed = true;
                break;
            case R.id.menu_add_to_group:
                showGroupDialog();
                processed = true;
                break;
            case R.id.menu_edit:
                enableEditMode();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    /**
     * Only loader id 0 is ever started through this callback, so the id is not checked.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return CartManager.createCartLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // refreshTotals also swaps the cursor into the adapter; after the first load the cart is
        // repriced once with no navigation.
        refreshTotals(data);
        if (this.firstLoad) {
            this.firstLoad = false;
            repriceCart(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null zeroes the totals, clears hasItems and hides the checkout button.
        refreshTotals(null);
    }

    @Override
    public void onLoaded(int id, LoadResult result) {
        // Ids: 1 is reprice, 2 is note save, 3 is delete or clear, 4 is add to group, and 5 is
        // quantity or pricing edits; any other id is ignored.
        switch (id) {
            case 1:
                handleRepriceResult(result);
                break;
            case 2:
                handleUpdateResult(result);
                break;
            case 3:
                handleUpdateResult(result);
                break;
            case 4:
                handleGroupResult(result);
                break;
            case 5:
                handleUpdateResult(result);
                break;
        }
    }

    /**
     * On failure the content area shows the reprice error and does not navigate, even if the tag
     * asked for checkout.
     */
    private void handleRepriceResult(LoadResult result) {
        if (result.isSuccess()) {
            getContentView().hideLoading();

            // The tag is the flag repriceCart set on the loader; only true leads on to the
            // shipping page.
            Boolean goNext = result.getTag();
            if (null != goNext && goNext == Boolean.TRUE) {
                getNavigator().push(new CheckoutShipInfoFragment());
            }
        } else {
            getContentView().setContentLoadingFailed(R.string.title_reprice_error);
        }
    }

    /**
     * Loader 0 is restarted even on failure, so the list goes back to the stored values. Only a
     * ManagerException shows its message; any other failure just refreshes.
     */
    private void handleUpdateResult(LoadResult result) {
        getContentView().hideLoading();
        getLoaderManager().restartLoader(0, null, this);
        if (!result.isSuccess() && result.getError() instanceof ManagerException) {
            OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_cannot_change, result.getError().getMessage());
        }
    }

    private void handleGroupResult(LoadResult result) {
        if (result.isSuccess()) {
            getContentView().hideLoading();
            showToast(R.string.toast_cart_added_to_grp);
        } else {
            getContentView().setContentLoadingFailed(R.string.title_ord_to_group_err);
        }
    }

    public void openCartItem(CartViewHolder holder) {
        Cursor data = adapter.getCursor();
        // If the holder's position is outside the cursor, moveToPosition returns false and nothing
        // opens.
        if (null != data && data.moveToPosition(holder.getAdapterPosition())) {
            // Column 1 is the product id; the product page is not opened for rows whose id is the
            // not-found marker or "C".
            String productId = data.getString(1);
            if (!"***ProductNotFound***".equals(productId) && !"C".equals(productId)) {
                ProductDetailPage.CartItemInfo cartItemInfo = new ProductDetailPage.CartItemInfo();
                // Column 0 is the cart line id, column 3 the quantity and column 4 the unit of
                // measure; all three are passed so the detail page edits this line.
                cartItemInfo.lineId = data.getLong(0);
                cartItemInfo.quantity = data.getInt(3);
                cartItemInfo.uom = data.getString(4);

                ProductDetailPage productDetailPage = new ProductDetailPage();
                productDetailPage.setItem(productId, null, cartItemInfo);
                productDetailPage.setOrigin(ProductDetailPage.Origin.Cart);
                getNavigator().push(productDetailPage);
            }
        }
    }

    @Override
    public void onItemViewEvent(ItemViewEvent<CartViewHolder> event) {
        // Event ids: 3 is quantity, 6 is price, 11 is note, 17 and 18 are GP for the two cost
        // columns, 19 is the basis picker and 20 is the formula; other ids are ignored.
        switch (event.getEventId()) {
            case 3:
                updateQuantity(event);
                break;
            case 6:
                updatePrice(event);
                break;
            case 11:
                editNote(event);
                break;
            case 17:
                applyGpOverride(event, true);
                break;
            case 18:
                applyGpOverride(event, false);
                break;
            case 19:
                showBasisPicker(event);
                break;
            case 20:
                updateFormula(event);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_view_btn:
                showViewPicker();
                break;
            case R.id.cart_total_btn:
                showMarginDialog();
                break;
            case R.id.checkout_btn:
                // The checkout button always starts with the pack-quantity check; only the
                // "cont_co" dialog calls submitOrder with force.
                submitOrder(false);
                break;
        }
    }

    @Override
    public boolean onMutliSelectMenuItemSelected(@IdRes int itemId, List<Integer> selections) {
        boolean result = false;
        switch (itemId) {
            case R.id.menu_delete:
                Cursor cursor = adapter.getCursor();
                List<Long> itemIds = new ArrayList<>();

                for (Integer i : selections) {
                    if (cursor.moveToPosition(i)) {
                        itemIds.add(cursor.getLong(0));
                    }
                }

                deleteItems(itemIds);
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onMultiSelectMenuUpdate(MultiSelectMenu.Updates updates, List<Integer> selections) {
        // In edit mode with nothing selected, the menu stays open, reads "done" and has delete
        // disabled, so the user can leave edit mode without deleting anything.
        if (adapter.isEditMode() && selections.size() == 0) {
            updates.setDismissMenu(false);
            updates.setMenuTitle(R.string.done);
            updates.setMenuItemEnabled(R.id.menu_delete, false);
        } else {
            updates.setMenuItemEnabled(R.id.menu_delete, true);
        }
    }

    @Override
    public void onMultiSelectMenuDismissed() {
        // Dismissing the menu by any route ends edit mode and brings the checkout button back if
        // the cart has rows.
        disableEditMode();
    }

    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String tag, OptionDialogFragment.ButtonOption button) {
        // "conf_clear" comes from confirmClearCart and "cont_co" from the broken-pack warning;
        // continuing the warning resubmits with force, which skips the pack check.
        if (tag.equals("conf_clear") && button == OptionDialogFragment.ButtonOption.YES) {
            // A null list tells deleteItems to clear the whole cart rather than remove chosen
            // lines.
            deleteItems(null);
        } else if (tag.equals("cont_co") && button == OptionDialogFragment.ButtonOption.CONTINUE) {
            submitOrder(true);
        }
    }

    // ==============================================================================
    // Group & Item Notes (TextInputDialog)
    // ==============================================================================

    @Override
    public void onTextEntered(TextInputDialog dialog, String tag, String text) {
        // The "note_text" dialog carries the line id in its extras under "row_id", put there by
        // editNote. The "new_group" tag is matched ignoring case, and a blank name creates no
        // group.
        if (tag.equals("note_text")) {
            saveNote(dialog.getExtras().getLong("row_id"), text);
        } else if (tag.equalsIgnoreCase("new_group") && !StringUtils.isAnyBlank(text)) {
            ProductGroup group = new ProductGroup();
            group.setName(text);
            addCartToGroup(group);
        }
    }

    // ==============================================================================
    // Add to Group (ProductGroupDialog)
    // ==============================================================================

    @Override
    public void onGroupSelected(ProductGroup group) {
        addCartToGroup(group);
    }

    @Override
    public void onNewGroupRequested() {
        // The "new_group" tag sends the entered name back to onTextEntered, which builds a
        // ProductGroup holding only that name.
        TextInputDialog.show(getFragmentManager(), R.string.title_new_group, TextInputDialog.InputMode.SINGLE_LINE, null, "new_group", this);
    }

    // ==============================================================================
    // View Selector
    // ==============================================================================

    @Override
    public void onOrderViewSelected(OrderView view) {
        selectedView = view;
        // The button text follows the chosen view, and the adapter switches its view type straight
        // away without a reload.
        changeViewButton.setText(null == view ? null : view.getViewName());
        adapter.setViewType(selectedView.getViewType());
    }

    // ==============================================================================
    // Basis (SingleChoiceDialog)
    // ==============================================================================

    @Override
    public void onChoiceSelected(String tag, int which) {
        // The tag has the form "sel_basis:<position>", built by showBasisPicker. For example,
        // "sel_basis:4" splits into two parts and calls applyBasisChoice(4, which); a non-numeric
        // position parses to 0.
        if (tag.startsWith("sel_basis")) {
            String[] parts = tag.split(":");
            if (parts.length == 2) {
                applyBasisChoice(StringUtils.parseIntOrZero(parts[1]), which);
            }
        }
    }

    // ==============================================================================
    // Order Views
    // ==============================================================================

    private void refreshViewSelector() {
        // Customer users never get a view list. For other users the default view is put first, and
        // it becomes the selection only when none was restored.
        if (!SessionManager.isCustomerUser()) {
            User user = SessionManager.getUser();
            if (CollectionUtils.isNotEmpty(user.getOrderViews())) {
                orderViews = new ArrayList<>(user.getOrderViews());
                orderViews.add(0, OrderView.defaultView());
                if (null == selectedView) {
                    selectedView = orderViews.get(0);
                }
            }
        }

        // Click listeners for the view and total buttons are attached only in this branch, so the
        // total opens the margin dialog only while the selector is shown.
        if (shouldShowViewSelector()) {
            headingWithViews.setVisibility(View.VISIBLE);
            headingWithoutViews.setVisibility(View.GONE);
            changeViewButton.setText(selectedView.getViewName());
            changeViewButton.setOnClickListener(this);
            cartTotalButton.setOnClickListener(this);
        } else {
            headingWithViews.setVisibility(View.GONE);
            headingWithoutViews.setVisibility(View.VISIBLE);
        }
    }

    // ==============================================================================
    // Cart Actions
    // ==============================================================================

    private void startCheckout() {
        // A stale session logs out instead of repricing; if the page has no MainActivity at that
        // moment, nothing happens.
        if (SessionManager.isSessionStale()) {
            MainActivity activity = getMainActivity();
            if (null != activity) {
                activity.logOut();
            }
        } else {
            repriceCart(true);
        }
    }

    /**
     * When the flag is true, the first authorized branch marked default is used; for branches [A,
     * B(default), C(default)] that is B. Otherwise, or with no user or no default branch, branchId
     * stays null.
     */
    private void repriceCart(boolean noNext) {
        String branchId = null;
        if (noNext) {
            // Determine with what branch to reprice with
            User user = SessionManager.getUser();
            if (null != user) {
                List<AuthBranch> branchList = user.getAuthorizedBranches();
                if (CollectionUtils.isNotEmpty(branchList)) {
                    for (AuthBranch branch : branchList) {
                        if (branch.isDefault()) {
                            branchId = branch.getId();
                            break;
                        }
                    }
                }
            }
        }

        // The loading state ends in handleRepriceResult: it is hidden on success and replaced by
        // an error on failure.
        getContentView().showLoading();
        com.welviro.sdk.loader.Loader loader = CartManager.repriceForShipBranch(branchId);
        // The flag rides on the loader as its tag, so handleRepriceResult knows whether to push
        // the shipping page.
        loader.setTag(noNext);
        getFragmentLoaders().addLoader(loader, 1);
    }

    private void confirmClearCart() {
        // An empty cart shows no confirmation, so clearing it does nothing.
        if (this.hasItems) {
            OptionDialogFragment.newYesNoDialog(getFragmentManager(), -1, R.string.msg_clear_cart, "conf_clear")
                    .setResultListener(this);
        }
    }

    private void deleteItems(List<Long> itemIds) {
        com.welviro.sdk.loader.Loader loader = null;
        // null clears the whole cart, an empty list starts no loader, and any other list removes
        // just those line ids; results arrive under id 3.
        if (itemIds == null) {
            loader = CartManager.clearCart();
        } else if (itemIds.size() > 0) {
            loader = CartManager.removeLines(itemIds);
        }

        if (null != loader) {
            getFragmentLoaders().addLoader(loader, 3);
        }
    }

    private void showGroupDialog() {
        // With no rows, the menu item does nothing and no group dialog is shown.
        if (this.hasItems) {
            ProductGroupDialog.show(getFragmentManager(), this);
        }
    }

    private void addCartToGroup(ProductGroup group) {
        getContentView().showLoading();
        List<ProductGroupItem> groupItemList = new ArrayList<>();

        // Walks every cursor row, reading description from column 2, image from 10 and sell pack
        // quantity from 12, alongside id, quantity and unit.
        Cursor data = adapter.getCursor();
        if (null != data && data.moveToFirst()) {
            do {
                String productId = data.getString(1);
                String description = data.getString(2);
                int quantity = data.getInt(3);
                int sellPackQty = data.getInt(12);
                String uom = data.getString(4);
                String imageUrl = data.getString(10);

                // Rows whose product id is the not-found marker are left out of the group; the
                // rest are copied with their current quantity and unit.
                if (!productId.equals("***ProductNotFound***")) {
                    ProductGroupItem groupItem = new ProductGroupItem();
                    groupItem.setId(productId);
                    groupItem.setDescription(description);
                    groupItem.setQuantity(quantity);
                    groupItem.setImageUrl(imageUrl);
                    groupItem.setSellPackQty(sellPackQty);
                    groupItem.setDefaultUom(uom);
                    groupItemList.add(groupItem);
                }
            } while (data.moveToNext());
        }

        // A save loader is started only when at least one row was collected.
        if (CollectionUtils.isNotEmpty(groupItemList)) {
            com.welviro.sdk.loader.Loader loader = ProductGroupManager.saveProductGroupItems(groupItemList, group);
            getFragmentLoaders().addLoader(loader, 4);
        }
    }

    // ==============================================================================
    // Quantity, Pricing, Basis, Formula
    // ==============================================================================

    private void updateQuantity(ItemViewEvent<CartViewHolder> event) {
        long itemId = event.getItemId();
        String quantityStr = event.getSourceViewValue();
        // Blank or non-numeric input becomes quantity 0, which is still sent to CartManager.
        int quantity = StringUtils.parseIntOrZero(quantityStr);
        com.welviro.sdk.loader.Loader loader = CartManager.updateLineQuantity(itemId, quantity);
        getContentView().showLoading();
        getFragmentLoaders().addLoader(loader, 5);
    }

    private void updatePrice(ItemViewEvent<CartViewHolder> event) {
        long itemId = event.getItemId();
        String priceStr = event.getSourceViewValue();
        Double price = null;
        // A blank field leaves price null, which is sent as a null override; any other text is
        // parsed, and non-numeric text gives 0.
        if (!StringUtils.isAnyBlank(priceStr)) {
            price = StringUtils.parseDoubleOrZero(priceStr);
        }

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(event.getAdapterPosition());

        // Column 6 is the current customer unit price. Typing "12.50" over 12.5 parses equal, so
        // no override is sent.
        double curCustUnitPrice = cursor.getDouble(6);
        if (null == price || !price.equals(curCustUnitPrice)) {
            PriceOverride om = buildOverride(itemId, cursor);
            om.setPriceOverride(price);
            // Column 15 is the cost sent with a price override.
            om.setCost(cursor.getDouble(15));
            com.welviro.sdk.loader.Loader loader = CartManager.applyPriceOverride(om);
            getContentView().hideLoading();
            getFragmentLoaders().addLoader(loader, 5);
        }
    }

    /**
     * branchType picks the columns: true reads current GP from 17 and cost from 15, false reads 18
     * and 16. Event 17 passes true and event 18 passes false.
     */
    private void applyGpOverride(ItemViewEvent<CartViewHolder> event, boolean branchType) {
        long itemId = event.getItemId();
        String valStr = event.getSourceViewValue();

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(event.getAdapterPosition());
        // Blank or non-numeric input parses to 0, so clearing the field requests a GP of 0 unless
        // the GP is already 0.
        double newGp = StringUtils.parseDoubleOrZero(valStr);
        double curGp = cursor.getDouble(branchType ? 17 : 18);

        if (newGp != curGp) {
            double basis = cursor.getDouble(branchType ? 15 : 16);
            PriceOverride om = buildOverride(itemId, cursor);

            om.setGpOverride(newGp);
            om.setCost(basis);
            com.welviro.sdk.loader.Loader loader = CartManager.applyPriceOverride(om);
            getContentView().hideLoading();
            getFragmentLoaders().addLoader(loader, 5);
        }
    }

    private void showBasisPicker(ItemViewEvent<CartViewHolder> event) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(event.getAdapterPosition());
        // Column 23 holds the basis options as a JSON list and column 19 the current basis;
        // selIndex stays -1 when the current basis is not among the options.
        List<String> basisList = CartManager.parseJsonList(cursor.getString(23));
        String selBasis = cursor.getString(19);
        int selIndex = -1;

        int count = basisList.size();
        for (int i = 0; i < count; i++) {
            if (basisList.get(i).equals(selBasis)) {
                selIndex = i;
                break;
            }
        }

        // The row position goes into the tag because onChoiceSelected gets only the tag and the
        // chosen index back.
        String tag = String.format("%s:%d", "sel_basis", event.getAdapterPosition());
        SingleChoiceDialog.show(getFragmentManager(), R.string.title_select_basis, basisList, selIndex, tag, this);
    }

    private void applyBasisChoice(int adapterPos, int which) {
        Cursor cursor = adapter.getCursor();
        // The options are parsed again from the cursor at that position, so the chosen index
        // refers to the list as it is now.
        cursor.moveToPosition(adapterPos);

        List<String> basisList = CartManager.parseJsonList(cursor.getString(23));
        String newBasis = null;
        // An index outside the list leaves newBasis null, and nothing is sent.
        if (which >= 0 && which < basisList.size()) {
            newBasis = basisList.get(which);
        }

        long itemId = cursor.getLong(0);
        String curBasis = cursor.getString(19);
        if (null != newBasis && !newBasis.equals(curBasis)) {
            PriceOverride om = buildOverride(itemId, cursor);
            om.setBasis(newBasis);
            // A basis change sends the row's current formula from column 20 and cost from column
            // 15 with it.
            om.setFormula(cursor.getString(20));
            om.setCost(cursor.getDouble(15));
            com.welviro.sdk.loader.Loader loader = CartManager.applyPriceOverride(om);
            getContentView().hideLoading();
            getFragmentLoaders().addLoader(loader, 5);
        }
    }

    private void updateFormula(ItemViewEvent<CartViewHolder> event) {
        long itemId = event.getItemId();
        String newFormula = event.getSourceViewValue();

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(event.getAdapterPosition());
        String curFormula = cursor.getString(20);

        // The override goes out only when the text differs from column 20; it carries the current
        // basis from column 19 unchanged.
        if (!newFormula.equals(curFormula)) {
            PriceOverride om = buildOverride(itemId, cursor);
            om.setBasis(cursor.getString(19));
            om.setFormula(newFormula);
            om.setCost(cursor.getDouble(15));
            com.welviro.sdk.loader.Loader loader = CartManager.applyPriceOverride(om);
            getContentView().hideLoading();
            getFragmentLoaders().addLoader(loader, 5);
        }
    }

    /**
     * Fills the fields that every override shares; the caller must already have moved the cursor
     * to the line's row. The branch is the user's home branch, or "" when no user is signed in.
     */
    private PriceOverride buildOverride(long itemId, Cursor cursor) {
        String custId = SessionManager.getCustomerId();
        User user = SessionManager.getUser();
        String branchId = null == user ? "" : user.getHomeBranch();
        PriceOverride om = new PriceOverride();

        om.setCartItemId(itemId);
        om.setProductId(cursor.getString(1));
        om.setCustomerId(custId);
        om.setBranchId(branchId);
        om.setQuantity(cursor.getInt(3));

        return om;
    }

    // ==============================================================================
    // Totals Management
    // ==============================================================================

    private void refreshTotals(Cursor cursor) {
        double totalCost;
        double totalCogs;
        double totalCommission;

        // An empty or null cursor gives zero totals but is still swapped into the adapter below.
        if (null == cursor || !cursor.moveToFirst()) {
            totalCost = 0;
            totalCogs = 0;
            totalCommission = 0;
        } else {
            totalCost = 0;
            totalCogs = 0;
            totalCommission = 0;
            do {
                totalCost += lineCost(cursor);
                totalCogs += lineCogs(cursor);
                totalCommission += lineCommission(cursor);
            } while (cursor.moveToNext());
            // The summing loop leaves the cursor after the last row, so it is moved back to the
            // first row before the adapter receives it.
            cursor.moveToFirst();
        }

        showTotals(totalCost, totalCogs, totalCommission);
        adapter.swapCursor(cursor);
        hasItems = cursor != null && cursor.getCount() > 0;

        // The checkout button stays hidden during edit mode even when the cart has rows.
        if (hasItems && !adapter.isEditMode()) {
            checkoutButton.show();
        } else {
            checkoutButton.hide();
        }
    }

    /**
     * Units are quantity times the pack quantity in column 5, times the unit price in column 7,
     * rounded to cents. For example, qty 3, pack 2 and price 0.3333 give 1.9998, then 199.98,
     * rounded to 200, so 2.00. Each line is rounded before it is summed.
     */
    private double lineCost(Cursor cursor) {
        int quantity = cursor.getInt(3);
        int pkQty = cursor.getInt(5);
        return Math.round(quantity * pkQty * cursor.getDouble(7) * 100D) / 100D;
    }

    /**
     * Same units times the per-unit COGS in column 21, rounded to cents.
     */
    private double lineCogs(Cursor cursor) {
        int quantity = cursor.getInt(3);
        int pkQty = cursor.getInt(5);
        return Math.round(quantity * pkQty * cursor.getDouble(21) * 100D) / 100D;
    }

    /**
     * Same units times the per-unit commission in column 22, rounded to cents.
     */
    private double lineCommission(Cursor cursor) {
        int quantity = cursor.getInt(3);
        int pkQty = cursor.getInt(5);
        return Math.round(quantity * pkQty * cursor.getDouble(22) * 100D) / 100D;
    }

    // ==============================================================================
    // Item Notes
    // ==============================================================================

    private void editNote(ItemViewEvent<CartViewHolder> event) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(event.getAdapterPosition());
        // The dialog opens prefilled with the line's current note from column 11.
        String note = cursor.getString(11);
        TextInputDialog dialog = TextInputDialog.show(getFragmentManager(), R.string.title_edit_item_note,
                TextInputDialog.InputMode.MULTI_LINE, note, "note_text", this);
        // The line id is put in the dialog's extras so onTextEntered can tell which line the saved
        // text belongs to.
        dialog.getExtras().putLong("row_id", event.getItemId());
    }

    private void saveNote(long itemId, String note) {
        com.welviro.sdk.loader.Loader loader = CartManager.updateLineComment(itemId, note);
        // Results arrive under id 2 and go through handleUpdateResult, which reloads the cart.
        getFragmentLoaders().addLoader(loader, 2);
    }

    // ==============================================================================
    // Misc Operations & Helpers
    // ==============================================================================

    private void submitOrder(boolean force) {
        User user = SessionManager.getUser();
        // Only an explicit TRUE blocks submission; a null flag lets checkout go ahead.
        if (null != user && user.getDisableOrderSubmit() == Boolean.TRUE) {
            OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_disable_orders);
        } else if (force || validatePackQuantities()) {
            startCheckout();
        }
    }

    private boolean validatePackQuantities() {
        boolean valid = false;
        // 'N' means no check, 'F' blocks submission, and any other character warns but lets the
        // user continue.
        char rule = getSellPackRule();

        if (rule == 'N') {   // none
            valid = true;
        } else {
            int badIndex = -1;
            Cursor cursor = adapter.getCursor();
            if (null != cursor && cursor.moveToFirst()) {
                int curPos = 0;
                do {
                    // Total units (column 3 times column 5) must be a multiple of the sell pack in
                    // column 12. For example, 3 × 2 = 6 units with sell pack 6 passes, while 5
                    // units with sell pack 6 leaves 5 and stops the loop.
                    int quantity = cursor.getInt(3) * cursor.getInt(5);
                    int pkQty = cursor.getInt(12);

                    if (quantity % pkQty != 0) {
                        badIndex = curPos;
                        break;
                    }
                    curPos++;
                } while (cursor.moveToNext());
            }

            // An empty cart never sets badIndex, so it counts as valid.
            if (badIndex >= 0) {
                if (null != cursor) {
                    // The loop breaks on the offending row, so the cursor's position is that row
                    // and the list scrolls to it.
                    scrollToPosition(cursor.getPosition());
                }

                if (rule == 'F') {  // force
                    OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_broken_pkqty_force);
                } else {    // warn
                    OptionDialogFragment.newContinueCancelDialog(getFragmentManager(), -1, R.string.msg_broken_pkqty_warn, "cont_co")
                            .setResultListener(this);
                }
            } else {
                valid = true;
            }
        }

        return valid;
    }

    private char getSellPackRule() {
        User user = SessionManager.getUser();
        String rule = null;
        if (null != user) {
            rule = user.getSellPackRule();
        }

        // Only the first character counts and the match is case-sensitive, so "F" and "FORCE" both
        // give 'F'.
        return StringUtils.isAnyBlank(rule) ? 'N' : rule.charAt(0);
    }

    private void showTotals(double total, double cogs, double commission) {
        // The totals are stored for showMarginDialog; the text then goes to whichever total widget
        // the current heading shows.
        cartTotal = total;
        cogsTotal = cogs;
        commissionTotal = commission;
        String totalText = NumberFormatter.formatCurrency(total);
        String formattedTotal = getResources().getString(R.string.section_cart_total, totalText);

        if (shouldShowViewSelector()) {
            cartTotalButton.setText(formattedTotal);
        } else {
            cartTotalView.setText(formattedTotal);
        }
    }

    private void showMarginDialog() {
        // Requires a selected view other than ExtPrc and a non-zero cart total.
        if (null != selectedView && selectedView.getViewType() != OrderView.ViewType.ExtPrc && cartTotal != 0) {
            boolean showComm = false;
            boolean showCogs = false;

            // Whether COGS and commission appear depends on every view in the user's list, not
            // only the selected one.
            for (OrderView view : orderViews) {
                switch (view.getViewType()) {
                    case PrcCogsGp:
                        showCogs = true;
                        break;
                    case PrcCommGp:
                        showComm = true;
                        break;
                }
            }

            if (showComm || showCogs) {
                OrderTotalDetailFragment.show(getFragmentManager(), cartTotal, showCogs, cogsTotal, showComm, commissionTotal);
            }
        }
    }

    private void showViewPicker() {
        OrderViewSelectionDialog.show(getFragmentManager(), orderViews, selectedView, this);
    }

    private boolean shouldShowViewSelector() {
        // The selector is also hidden when salesperson settings hide pricing. That makes showTotals
        // write to the plain total view instead of the button.
        return !SessionManager.isCustomerUser() && CollectionUtils.isNotEmpty(orderViews) && !SalespersonPrefs.loadSettings(getActivity()).isHidePricing();
    }

    private void enableEditMode() {
        // The multi-select menu stays up until dismissed, and dismissing it calls disableEditMode
        // through onMultiSelectMenuDismissed.
        adapter.setEditMode(true);
        adapter.getMultiSelectMenu().show();
        checkoutButton.hide();
    }

    private void disableEditMode() {
        // The keyboard is hidden, the adapter leaves edit mode, and checkout comes back only if
        // the cart has rows.
        UIUtils.hideKeyboard(this);
        adapter.setEditMode(false);
        if (hasItems) {
            checkoutButton.show();
        }
    }

    private void scrollToPosition(int position) {
        // The cast expects the recycler to use a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPosition(position);
    }
}
