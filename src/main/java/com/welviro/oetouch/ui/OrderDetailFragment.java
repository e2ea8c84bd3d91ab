/*
 * Shows one order release: it loads the release by order and release ID, fills a header and a list
 * of order lines, and offers email, add-to-cart, add-to-group, edit and shipment-tracking actions.
 * configure stores the IDs, type and confirmation flag, and onCreate restores them after
 * recreation, with the type defaulting to Bids. onActivityCreated starts loader 0, whose result
 * reaches showRelease. showRelease stores orderRelease, the shared state that every action checks
 * for null, and then refreshes the toolbar because editability depends on the loaded release. Cart
 * and group saves run through the fragment loader manager under ids 2 and 1, and onLoaded routes
 * their results back. When an order has several shipments, the nested picker dialog finds this
 * page again through the navigator to open tracking.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.ShipmentTrackingInfo;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.adapter.OrderLinesAdapter;
import com.welviro.oetouch.ui.dialogs.ProductGroupDialog;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page fragment that serves as its own callback for the release loader, view clicks, list row
 * clicks, adapter row clicks, the group picker, the text-input dialog and the fragment loader
 * manager.
 */
public class OrderDetailFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<OrderRelease>,
        View.OnClickListener, AdapterView.OnItemClickListener, OrderLinesAdapter.OrderLinesAdapterListener,
        ProductGroupDialog.ProductGroupListener, TextInputDialog.OnTextEnteredListener, FragmentLoaderManager.LoaderListener
{
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_ORDER_RELEASE_ID = "release_id";
    private static final String KEY_ORDER_TYPE = "order_type";
    private static final String KEY_CONFIRMATION = "is_confirmation";

    /**
     * Passed to startActivityForResult in editOrder; onActivityResult does not check it and
     * reloads on any result.
     */
    private static final int REQUEST_EDIT_ORDER = 0;

    /**
     * Header views; showRelease sets their text, colour and visibility, switching between bid and
     * order wording.
     */
    @UIOutlet(viewId = R.id.oid_label)
    private TextView orderIdLabel;
    @UIOutlet(viewId = R.id.oid_view)
    private TextView orderIdView;
    @UIOutlet(viewId = R.id.expired_label)
    private TextView expiredLabel;
    @UIOutlet(viewId = R.id.cust_po_view)
    private TextView custPoView;
    @UIOutlet(viewId = R.id.ship_date_label)
    private TextView shipDateLabel;
    @UIOutlet(viewId = R.id.ship_date_view)
    private TextView shipDateView;
    /**
     * Lists the release's lines through linesAdapter; tapping a product line opens its detail
     * page.
     */
    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;
    /**
     * Visible only when updateTrackButton finds a described first shipment.
     */
    @UIOutlet(viewId = R.id.track_button)
    private Button trackButton;

    /**
     * Both IDs must be non-blank for onCreateLoader to build a loader.
     */
    private String orderId;
    private String releaseId;
    /**
     * Chooses bid or order wording in the header and gates editing; onCreate guarantees it is
     * non-null.
     */
    private OrderManager.OrderType orderType;
    /**
     * Null until a load succeeds, and reset to null on error or loader reset, so every action
     * first checks it.
     */
    private OrderRelease orderRelease;
    /**
     * Affects only the toolbar title.
     */
    private boolean confirmation;

    private OrderLinesAdapter linesAdapter;

    /**
     * Call to configure the page
     * @param orderId The order ID
     * @param orderReleaseId The order release ID
     * @param orderType The order type
     */
    public void configure(String orderId, String orderReleaseId, OrderManager.OrderType orderType) {
        // Same as the four-argument form with the confirmation flag off.
        configure(orderId,orderReleaseId,orderType,false);
    }

    /**
     * Call to configure the page
     * @param orderId The order ID
     * @param orderReleaseId The order release ID
     * @param orderType The order type
     * @param isConfirmation Confirmation flag
     */
    public void configure(String orderId, String orderReleaseId, OrderManager.OrderType orderType,
            boolean isConfirmation) {
        // Only stores the values; they take effect when the loader is created, so this must run
        // before onActivityCreated starts it.
        this.orderId = orderId;
        this.releaseId = orderReleaseId;
        this.orderType = orderType;
        this.confirmation = isConfirmation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved values replace anything configure set; the type is stored as a
        // string and turned back into the enum, and a blank value leaves the field unchanged.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString(KEY_ORDER_ID);
            releaseId = savedInstanceState.getString(KEY_ORDER_RELEASE_ID);
            String type = savedInstanceState.getString(KEY_ORDER_TYPE);

            if (!StringUtils.isAnyBlank(type)) {
                orderType = OrderManager.OrderType.valueOf(type);
            }

            confirmation = savedInstanceState.getBoolean(KEY_CONFIRMATION, false);
        }

        // Falls back to Bids when neither configure nor saved state supplied a type, so the later
        // toString and comparisons never meet null.
        if (orderType == null) {
            orderType = OrderManager.OrderType.Bids;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null IDs are simply not written; getString then returns null on restore, giving back the
        // same state.
        if (orderId != null) {
            outState.putString(KEY_ORDER_ID, orderId);
        }

        if (releaseId != null) {
            outState.putString(KEY_ORDER_RELEASE_ID, releaseId);
        }

        outState.putString(KEY_ORDER_TYPE, orderType.toString());
        outState.putBoolean(KEY_CONFIRMATION, confirmation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.page_order_detail, R.id.content_host);
        // The adapter receives this fragment as its listener, so taps on a line's note arrive at
        // onItemClick(int).
        linesAdapter = new OrderLinesAdapter(getActivity(), getImageLoader(), this);
        listView.setAdapter(linesAdapter);
        listView.setOnItemClickListener(this);
        trackButton.setOnClickListener(this);

        getContentView().setContentSource(linesAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is shared with restartLoader in onActivityResult; initLoader reconnects to
        // an existing loader rather than starting a new load.
        getLoaderManager().initLoader(0, null, this);
        // Results of loaders added later with ids 1 and 2 are delivered to onLoaded.
        getFragmentLoaderManager().setListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh when coming back from editing.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        // The confirmation flag picks between the confirmation and detail titles.
        config.setTitle(confirmation?R.string.title_order_conf:R.string.title_order_detail);

        // canEditOrder is false while orderRelease is null; the toolbar is configured again once a
        // release has loaded.
        if (canEditOrder()) {
            config.setMenu(R.menu.order_detail_edit);
        } else {
            config.setMenu(R.menu.order_detail);
        }

        config.setSearchScope(SearchHandler.SearchScope.Orders);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The item is looked up rather than assumed, since it may be absent from the inflated
        // menu; it shows only for a signed-in user whose account allows email.
        MenuItem sendEmailItem = menu.findItem(R.id.menu_send_email);

        if (sendEmailItem != null) {
            User currentUser = SessionManager.getUser();
            sendEmailItem.setVisible(currentUser != null && currentUser.getEmailAllowed());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only unknown items fall through to the superclass result.
        boolean consumed = true;

        switch (item.getItemId()) {

            case R.id.menu_send_email:
                sendEmail();
                break;

            case R.id.menu_add_to_cart:
                addToCart();
                break;

            case R.id.menu_add_to_group:
                showGroupPicker();
                break;

            case R.id.menu_edit:
                editOrder();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        // Job-management lines and comment lines are not products, so only other lines open a
        // product detail page, built from the product ID alone with the origin set to Order.
        OrderLine orderLine = (OrderLine) listView.getItemAtPosition(position);

        if (orderLine != null && !orderLine.isJobManagementLine() && !orderLine.isOrderCommentLine()) {
            ProductDetailPage detailPage = new ProductDetailPage();
            detailPage.setProduct(orderLine.getProductId(), null, null);
            detailPage.setOrigin(ProductDetailPage.Origin.Order);
            getNavigator().pushPage(detailPage);
        }
    }

    @Override
    public void onClick(View view) {
        // The track button is the only view registered with this listener.
        int id = view.getId();

        if (id == R.id.track_button) {
            onTrackClicked();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Adapter callback, separate from the list's own item click; it shows the line's product
        // comment in a dialog with only an OK button, tagged "item_cmts".
        OrderLine line = (OrderLine) linesAdapter.getItem(position);

        if (line != null) {
            OptionDialogFragment.newDialog(getFragmentManager(), R.string.title_edit_item_note, line.getProductComment(), OptionDialogFragment.ButtonOption.OK,
                    OptionDialogFragment.ButtonOption.NO_OPTION, "item_cmts"
            );
        }
    }

    @Override
    public Loader<OrderRelease> onCreateLoader(int id, Bundle args) {
        Loader<OrderRelease> loader = null;

        // Without both IDs no loader is made and the loading indicator is not shown.
        boolean validOrder = !StringUtils.isAnyBlank(orderId);
        boolean validRelease = !StringUtils.isAnyBlank(releaseId);

        if (validOrder && validRelease) {
            getContentView().showLoading();

            loader = OrderManager.getOrderRelease(getActivity(), orderId, releaseId);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<OrderRelease> loader, OrderRelease result) {
        showRelease(loader, result);
    }

    public void showRelease(Loader<OrderRelease> loader, OrderRelease result) {
        // Success is judged by the loader's recorded error, not by the result value.
        if (RestLoaders.getError(loader) == null) {
            getContentView().showContent();

            orderRelease = result;
            linesAdapter.setOrderRelease(orderRelease);

            Resources resources = getResources();

            orderIdView.setText(orderRelease.getOrder().getOrderId());
            custPoView.setText(orderRelease.getOrder().getCustomerPo());

            int idLabelResId;
            int dateLabelResId;
            int colorResId;
            CharSequence dateValue;
            int expiredLabelVisibility;

            // Bids show the order date and turn red when expired; for example, an expired bid gets
            // a visible expired label, a red date label and a red date, while other bids stay
            // black with the label gone. Orders show the ship date, never the expired label, and
            // always use black.
            if (orderType == OrderManager.OrderType.Bids) {
                dateValue = NumberFormatter.formatDate(orderRelease.getOrder().getOrderDate());
                expiredLabelVisibility = orderRelease.getOrder().isExpiredBid()?View.VISIBLE:View.GONE;
                idLabelResId = R.string.bid_id_label;
                dateLabelResId = R.string.bid_date_label;
                colorResId = orderRelease.getOrder().isExpiredBid()?R.color.red_text:android.R.color.black;
            } else {
                dateValue = NumberFormatter.formatDate(orderRelease.getOrder().getShipDate());
                expiredLabelVisibility = View.GONE;
                idLabelResId = R.string.order_id_label;
                dateLabelResId = R.string.ship_date_label;
                colorResId = android.R.color.black;
            }

            expiredLabel.setVisibility(expiredLabelVisibility);

            orderIdLabel.setText(idLabelResId);
            int color = ContextCompat.getColor(getActivity(), colorResId);
            shipDateLabel.setTextColor(color);
            // The date label resource is a format string, and its single argument is filled with
            // an empty string.
            shipDateLabel.setText(resources.getString(dateLabelResId, ""));

            shipDateView.setTextColor(color);
            shipDateView.setText(dateValue);

            // These three calls come after orderRelease is set because each of them reads it;
            // refreshToolbar runs configureToolbar again so that the edit menu can appear.
            updateTrackButton();
            onContentLoaded();
            refreshToolbar(); // the edit item needs the loaded release (canEditOrder)

        } else {
            // On error the stored release is dropped, so the menu actions and the track button do
            // nothing until a later load succeeds.
            orderRelease = null;
            linesAdapter.setOrderRelease(orderRelease);
            getContentView().showLoadingError();
        }
    }

    @Override
    public void onLoaderReset(Loader<OrderRelease> loader) {
        // The loader's data is no longer valid, so the page stops referring to it and empties the
        // list.
        getContentView().showContent();

        orderRelease = null;
        linesAdapter.setOrderRelease(orderRelease);
    }

    @Override
    public void onLoaded(int id, LoadResult result) {

        // The ids match those passed to addLoader: 1 for the group save and 2 for the cart
        // reprice; any other id is ignored.
        switch (id) {

            case 1:
                onGroupAddResult(result);
                break;
            
            case 2:
                onCartAddResult(result);
                break;
            
            default:
                break;
        }
    }

    private void onGroupAddResult(LoadResult result) {

        // Either branch ends the loading state started in addOrderLinesToGroup; failure shows the
        // group error title in place of the content.
        if (result.isSuccess()) {
            getContentView().showContent();
            showToast(R.string.toast_ord_added_to_grp);
        } else {
            getContentView().setContentLoadingFailed(R.string.title_ord_to_group_err);
        }
    }

    private void onCartAddResult(LoadResult result) {

        // Same pattern as the group result, closing the loading state started in addToCart.
        if (result.isSuccess()) {
            getContentView().showContent();
            showToast(R.string.toast_ord_added_to_cart);
        } else {
            getContentView().setContentLoadingFailed(R.string.title_ord_to_cart_err);
        }
    }

    @Override
    public void onGroupSelected(ProductGroup targetGroup) {
        // An existing group is picked and its save starts at once.
        addOrderLinesToGroup(targetGroup);
    }

    @Override
    public void onNewGroupRequested() {
        // The dialog's tag "new_group" is the value onTextEntered checks before acting.
        TextInputDialog.show(getFragmentManager(), R.string.title_new_group, TextInputDialog.InputMode.SINGLE_LINE,
                null, "new_group", this);
    }

    @Override
    public void onTextEntered(TextInputDialog entryDialog, String tag, String text) {

        // Only this dialog's tag with non-blank text proceeds; the new group carries just a name
        // and goes through the same save path as an existing group.
        if (tag.equals("new_group") && !StringUtils.isAnyBlank(text)) {
            ProductGroup targetGroup = new ProductGroup();
            targetGroup.setName(text);

            addOrderLinesToGroup(targetGroup);
        }
    }

    /**
     * Shows the "add to group" dialog.
     */
    private void showGroupPicker() {
        // The picker reports back through onGroupSelected or onNewGroupRequested.
        ProductGroupDialog.show(getFragmentManager(), this);
    }

    /**
     * Adds this orders lines to the specified group.
     * @param targetGroup The group
     */
    private void addOrderLinesToGroup(ProductGroup targetGroup) {

        // With no release or no lines nothing happens: no loading indicator appears and no loader
        // starts.
        if (orderRelease != null && CollectionUtils.isNotEmpty(orderRelease.getOrderLines())) {
            getContentView().showLoading();

            List<ProductGroupItem> items = new ArrayList<>();

            for (OrderLine line : orderRelease.getOrderLines()) {
                ProductGroupItem groupItem = new ProductGroupItem();

                groupItem.setId(line.getProductId());
                groupItem.setDescription(line.getProductDescription());
                // Each line becomes one group item; its shipped quantity is narrowed to int by the
                // cast.
                groupItem.setQuantity((int) line.getShipQuantity());
                groupItem.setImageUrl(line.getThumbnailURL());
                groupItem.setSellPackQty(line.getSellPackQty());
                groupItem.setDefaultUom(line.getDefaultUom());

                items.add(groupItem);
            }

            // Id 1 routes the save result to onGroupAddResult.
            getFragmentLoaderManager().addLoader(ProductGroupManager.saveProductGroupItems(items, targetGroup), 1);
        }
    }

    /**
     * Called when the user wants to send the current order by email.
     */
    private void sendEmail() {
        if (orderRelease != null) {
            EmailOrderFragment page = new EmailOrderFragment();
            // The email page receives the release ID read from the loaded order.
            page.setOrderId(orderRelease.getOrder().getOrderReleaseId());
            getNavigator().pushPage(page);
        }
    }

    /**
     * Called when the user selects the add to cart menu command.
     */
    private void addToCart() {
        if (orderRelease != null) {
            getContentView().showLoading();
            // The whole release is repriced and added under id 2, and the outcome is reported by
            // onCartAddResult.
            getFragmentLoaderManager().addLoader(CartManager.repriceOrder(orderRelease), 2);
        }
    }

    /**
     * Updates the track button visibility.
     */
    private void updateTrackButton() {
        int visibility = View.GONE;

        if (orderRelease != null) {
            Order order = orderRelease.getOrder();
            List<ShipmentTrackingInfo> info = order.getShipments();

            // Only shown when the first shipment has a description.
            if (CollectionUtils.isNotEmpty(info) && !StringUtils.isAnyBlank(info.get(0).getDescription()))
                visibility = View.VISIBLE;
        }

        trackButton.setVisibility(visibility);
    }

    /**
     * Called when the track button has been clicked.
     */
    private void onTrackClicked() {
        if (orderRelease != null) {
            List<ShipmentTrackingInfo> shipments = orderRelease.getOrder().getShipments();
            // No shipments means nothing happens; exactly one opens tracking directly; more than
            // one opens the picker, which lists the shipment descriptions.
            int count = CollectionUtils.size(shipments);

            if (count != 0) {
                if (count == 1) {
                    openTracking(shipments.get(0));
                } else {
                    ShipmentPickerDialog dialog = new ShipmentPickerDialog();
                    dialog.setShipments(shipments);
                    dialog.show(getFragmentManager(), "PICK_SHIPMENT");
                }
            }
        }
    }

    /**
     * Opens tracking for the specified shipment.
     * @param shipment The shipment
     */
    private void openTracking(ShipmentTrackingInfo shipment) {
        // A blank URL is ignored; otherwise the URL is handed to the system as a view intent.
        if (!StringUtils.isAnyBlank(shipment.getUrl())) {
            Intent trackingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shipment.getUrl()));
            startActivity(trackingIntent);
        }
    }

    /**
     * Checks to see if the order can be edited.
     * @return true if the order can be edited, false otherwise.
     */
    private boolean canEditOrder() {
        // Every condition must hold: a loaded bid that is neither expired nor marked
        // edit-not-allowed, salesperson editing not disabled, a non-customer user, at least one
        // order view, and permission to change prices.
        boolean canEdit = false;

        if (orderRelease != null && orderType == OrderManager.OrderType.Bids) {

            if (!orderRelease.getOrder().isExpiredBid() && !orderRelease.getOrder().isEditNotAllowed()) {
                SalespersonPrefs prefs = SalespersonPrefs.loadSettings(getContext());

                if (!prefs.isEditingDisabled() && !SessionManager.isCustomerUser()) {
                    User currentUser = SessionManager.getUser();

                    if (!CollectionUtils.isEmpty(currentUser.getOrderViews()) &&
                            currentUser.getPriceChangeAllowed()) {
                        canEdit = true;
                    }
                }
            }
        }

        return canEdit;
    }

    /**
     * Brings up the order edit UI.
     */
    private void editOrder() {

        if (orderRelease != null) {
            Intent editIntent = new Intent(getContext(), OrderEditActivity.class);
            // The loaded release travels to the edit screen as an intent extra; when the screen
            // returns, onActivityResult reloads it.
            editIntent.putExtra("order_to_edit", orderRelease);
            startActivityForResult(editIntent, REQUEST_EDIT_ORDER);
        }
    }

    /**
     * Dialog fragment to allow picking shipments when an order has multiple shipments.
     */
    public static class ShipmentPickerDialog extends DialogFragment {

        private ArrayList<ShipmentTrackingInfo> shipments;
        private MainActivity activity;

        public ShipmentPickerDialog() {}

        /**
         * Sets the list of shipments.
         * @param shipments The shipments to display
         */
        public void setShipments(List<ShipmentTrackingInfo> shipments) {
            // Copied into an ArrayList because putParcelableArrayList requires that type.
            this.shipments = new ArrayList<>(shipments);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (savedInstanceState != null) {
                // After recreation setShipments is not called again, so the list comes back from
                // the saved bundle.
                shipments = savedInstanceState.getParcelableArrayList("tracking");
            }

            List<String> list = new ArrayList<>();

            if (shipments != null) {
                for (ShipmentTrackingInfo ship : shipments) {
                    list.add(ship.getDescription());
                }
            }

            // The descriptions are added in the same order as the shipments, so the index of the
            // chosen row is also the index of its shipment.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_single_choice, list);

            // A checked item of -1 means no row is preselected; choosing a row calls
            // onShipmentPicked with that row's index.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_select_track)
                    .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onShipmentPicked(which);
                        }
                    }).create();

            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if (shipments != null) {
                outState.putParcelableArrayList("tracking", shipments);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast means the hosting activity must be a MainActivity; it is kept so the dialog
            // can reach the page navigator.
            this.activity = (MainActivity) activity;
        }

        /**
         * Invoked when the shipment has been picked.
         * @param which The selected shipment index
         */
        private void onShipmentPicked(int which) {
            // The dialog keeps no reference to the detail page, so it finds it as the navigator's
            // top page and opens tracking only when that page is an OrderDetailFragment.
            ShipmentTrackingInfo info = shipments.get(which);

            if (activity != null) {
                BasePageFragment topPage = activity.getPageNavigator().getTopPage();

                if (topPage != null && topPage instanceof OrderDetailFragment) {
                    OrderDetailFragment detailFrag = (OrderDetailFragment) topPage;
                    detailFrag.openTracking(info);
                }
            }
        }
    }
}
