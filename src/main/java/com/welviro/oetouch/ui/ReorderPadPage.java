/*
 * Shows a searchable product list where the user sets a quantity and unit on each row and then
 * sends every pick to the cart in one request. Loader 0 builds the product search from the current
 * sort order and search text, and the results fill a paging adapter. Each row's ItemViewHolder
 * binds a QtyPickerView. Picker changes pass through QtyPickerCallbacks into orderQtys, a map from
 * product id to the picked unit and quantity. addAllToCart turns the stored picks into cart lines
 * and runs them as task 1, and the result of that task clears the map. The sort order and the
 * picks are saved with the instance state, and SortByDialog reaches back to the current page to
 * change the order and restart the search.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartLine;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.managers.ProductSearch.ProductSortOrder;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.ProductUOMTable.DefaultType;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.ReorderPadInfo;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.ProductItemViewHolder;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The page serves as its own product loader callback, row click handler, search editor listener,
 * row binder and load-more listener for the paging adapter.
 */
public class ReorderPadPage extends BasePageFragment implements
        LoaderManager.LoaderCallbacks<List<Product>>,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        QtyPickerDialog.CallbacksProvider,
        ClearableEditText.OnTextClearedListener,
        FragmentLoaderManager.LoaderListener,
        BindingAdapter.ViewBinder<Product>,
        PagingAdapter.LoadMoreListener {
    /**
     * Task id for work run through getTaskManager, so onLoaded can route the add-to-cart result.
     * The product search uses id 0 on getLoaderManager instead.
     */
    private static final int LOADER_ID_ADD_TO_CART = 1;

    @UIOutlet(viewId = R.id.search_text_input)
    private ClearableEditText searchTextInput;
    @UIOutlet(viewId = R.id.search_count_label)
    private TextView searchCountLabel;
    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    private PagingAdapter<Product> adapter;
    private QtyPickerViewCallbacks qtyPickerCallbacks;
    private int thumbnailSize;
    private ProductSortOrder sortBy;
    /**
     * Maps a product id to a UOM holding the picked quantity and unit name. onQtyChanged removes
     * an entry when its quantity drops to 0, and each finished load prunes ids that are missing
     * from the new results.
     */
    private OrderQtyMap orderQtys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved order is read back with valueOf from the string that onSaveInstanceState
        // writes under "sorbty". A blank value leaves it null, and the fallback below then picks
        // MostPopular.
        sortBy = null;
        if (savedInstanceState != null) {
            String sortByString = savedInstanceState.getString("sorbty");

            if (!StringUtils.isAnyBlank(sortByString)) {
                sortBy = ProductSortOrder.valueOf(sortByString);
            }

            orderQtys = savedInstanceState.getParcelable("order_qtys");
        }

        if (sortBy == null) {
            sortBy = ProductSortOrder.MostPopular;
        }

        // A first start, or a state with no saved map, begins with no picks.
        if (orderQtys == null) {
            orderQtys = new OrderQtyMap();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate always sets sortBy, so it is not null here.
        outState.putString("sorbty", sortBy.toString());
        outState.putParcelable("order_qtys", orderQtys);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflatePage(inflater, container, R.layout.page_reorderpad, R.id.content_host);

        searchTextInput.setOnEditorActionListener(this);
        searchTextInput.setOnTextClearedListener(this);

        // The callbacks must exist before the adapter builds any view holder, because
        // ItemViewHolder's constructor hands this same object to each row picker.
        qtyPickerCallbacks = new QtyPickerCallbacks();

        adapter = createAdapter();
        adapter.attachToListView(listView);

        listView.setOnItemClickListener(this);

        // Row thumbnails are 48 dp converted to pixels. bindView reads this value when it builds
        // holders.
        thumbnailSize = DisplayUtil.dpToPx(48, getActivity());
        getContentLoadingView().setContentSource(adapter);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The search starts here. Pressing done, clearing the text or choosing a sort order
        // restarts it, and each restart goes back through onCreateLoader, so the current text and
        // order take effect.
        getLoaderManager().initLoader(0, null, this);

        // Registers the page so the add-to-cart task reports back through onLoaded.
        getTaskManager().setListener(this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_reorderpad);
        config.setMenu(R.menu.reorderpad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_sort:
                showSortDialog();
                break;

            case R.id.menu_add_to_cart:
                addAllToCart();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public QtyPickerViewCallbacks getCallbacks() {
        return qtyPickerCallbacks;
    }

    @Override
    public void bindView(View view, Product item, boolean scrolling) {
        // The holder is cached on the row's tag, so a recycled row reuses it and a new row builds
        // it only once.
        ItemViewHolder h = (ItemViewHolder) view.getTag();

        if (h == null) {
            h = new ItemViewHolder(view, getImageLoader(), thumbnailSize);
            view.setTag(h);
        }

        h.bind(item);
    }

    //region OnItemClickListener Implementation
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose id is INVALID_ROW_ID are not opened as products.
        if (id != AdapterView.INVALID_ROW_ID) {
            Product product = (Product) parent.getItemAtPosition(position);
            ProductDetailPage page = new ProductDetailPage();

            page.setProduct(product.getProductId(), null, null);
            page.setOrigin(ProductDetailPage.Origin.ReorderPad);

            getNavigator().pushPage(page);
        }
    }
    //endregion

    //region OnEditorActionListener Implementation
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the done action starts a new search. Other actions return false, so the editor's
        // default handling goes on.
        if (UIUtils.isEditorDoneAction(actionId, event)) {
            UIUtils.hideKeyboard(searchTextInput, getActivity());

            getLoaderManager().restartLoader(0, null, this);
            handled = true;
        }

        return handled;
    }
    //endregion

    //region OnTextClearedListener Implementation
    @Override
    public void onTextCleared(ClearableEditText source) {
        getLoaderManager().restartLoader(0, null, this);
    }
    //endregion

    //region LoadMoreListener Implementation
    @Override
    public void onLoadMore() {
        loadMore();
    }
    //endregion

    //region LoaderCallbacks Implementation
    @Override
    public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
        // The loading state is shown on the first load and on every restart.
        getContentLoadingView().setContentLoading();

        return ProductSearch.loadProductsBySearch(getActivity(), sortBy, searchTextInput.getText().toString());
    }

    @Override
    public void onLoadFinished(Loader<List<Product>> loader, List<Product> data) {
        onProductsLoaded(loader, data);
    }

    /**
     * Keeps only the picks whose products appear in the new list. For example, picks {A, B, C} and
     * results [B, D] leave a keyList of [A, C]. Those two are removed, and only B's pick survives.
     * An empty list clears every pick, and so does a load error, which also shows the error
     * message. Pruning happens before setItems, so rebound rows read an up-to-date map.
     */
    public void onProductsLoaded(Loader<List<Product>> loader, List<Product> products) {
        if (RestLoaders.getError(loader) == null) {
            if (CollectionUtils.isNotEmpty(products)) {
                List<String> keyList = new ArrayList<>(orderQtys.keySet());

                for (Product product : products) {
                    keyList.remove(product.getProductId());
                }

                for (String key : keyList) {
                    orderQtys.remove(key);
                }
            } else {
                orderQtys.clear();
            }

            adapter.setItems(products, RestLoaders.getPagingInfo(loader));
            getContentLoadingView().setContentLoaded();
        } else {
            orderQtys.clear();
            getContentLoadingView().setContentLoadingFailed(R.string.msg_reorderpad_error);
        }

        // The label shows the count that applyFilter returns, after both success and failure.
        updateResultCount(adapter.applyFilter());
    }

    @Override
    public void onLoaderReset(Loader<List<Product>> loader) {
        // A reset drops the list, every pick and the count together, so the label reads the
        // zero-products text.
        getContentLoadingView().setContentLoaded();

        orderQtys.clear();
        adapter.setItems((List<Product>) null);
        updateResultCount(0);
    }
    //endregion

    //region LoaderListener Implementation
    @Override
    public void onLoaded(int loaderId, LoadResult result) {
        // Only the add-to-cart task is handled here. Results for other ids are ignored.
        switch (loaderId) {
            case LOADER_ID_ADD_TO_CART:
                onAddToCartResult(result);
                break;
        }
    }
    //endregion

    //region Private Methods
    private void onAddToCartResult(LoadResult result) {
        if (result.isSuccess()) {
            // The count is taken before the map is cleared below. It is the number of distinct
            // products picked, so three picked products give the plural form for 3.
            int count = orderQtys.size();

            showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, count, count));
        } else {
            OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_add_to_cart_error, result.getError());
        }

        // The picks are cleared after both success and failure. The refresh then rebinds every
        // row, and because createPickerItem finds no entry, each picker shows 0.
        orderQtys.clear();
        adapter.notifyDataSetChanged();
    }

    private PagingAdapter<Product> createAdapter() {
        return new PagingAdapter<Product>(getActivity(), R.layout.list_item_reorderpad, this, this);
    }

    private void updateResultCount(int count) {
        String s;

        // The count selects the plural form, and R.string.no_products_found is passed for the case
        // with no products.
        s = DisplayUtil.formatQuantityString(getResources(), R.plurals.products_found, R.string.no_products_found, count, count);
        searchCountLabel.setText(s);
    }

    private QtyPickerItem createPickerItem(Product product) {
        QtyPickerItem item;
        UOM uom;

        // A stored pick is reused. Without one, the picker starts at quantity 0 in the product's
        // default sales unit.
        uom = orderQtys.get(product.getProductId());

        if (uom == null) {
            ProductUOMTable uomTable;
            UOM defUom;

            uomTable = product.getUomTable();
            defUom = uomTable.getUomForType(DefaultType.Sales);
            uom = new UOM();
            uom.setUom(defUom.getUom());
            uom.setQuantity(0);
        }

        item = new QtyPickerItem();
        item.itemTag = product;
        item.imageUrl = product.getThumbnailURL();
        item.description = product.getDescription();
        item.quantity = uom.getQuantity();
        item.uom = uom.getUom();
        // The picker offers all units in the product's table.
        item.uomChoices = product.getUomTable().getUoms();

        return item;
    }

    private void loadMore() {
        Loader<List<Product>> loader;

        loader = getLoaderManager().getLoader(0);

        // With no loader registered under id 0, a request for more does nothing.
        if (loader != null) {
            RestLoaders.loadMore(loader);
        }
    }

    private void showSortDialog() {
        SortByDialog dlg = new SortByDialog();

        // The dialog receives the current order, so its checked choice matches the order in
        // effect.
        dlg.setSortBy(sortBy);
        dlg.show(getFragmentManager(), "sorbty");
    }

    /**
     * Builds cart lines from the loaded adapter items that have a stored pick. The unit name is
     * matched back to the product's own UOM through findUomByName. Items that are not Products are
     * skipped, and the request is sent only when at least one line was made.
     */
    private void addAllToCart() {
        List<CartLine> cartLines;
        int count;

        cartLines = new ArrayList<>();
        count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            Object item;

            item = adapter.getItem(i);

            if (item instanceof Product) {
                Product product = (Product) item;
                UOM selectedUom;
                UOM pickerUom;
                int qty;

                pickerUom = orderQtys.get(product.getProductId());

                if (pickerUom != null) {
                    qty = pickerUom.getQuantity();
                    selectedUom = product.getUomTable().findUomByName(pickerUom.getUom());
                    cartLines.add(new CartLine(product, qty, selectedUom));
                }
            }
        }

        if (cartLines.size() > 0) {
            // The request runs as task 1, and its outcome arrives in onLoaded.
            getTaskManager().addLoader(CartManager.addCartLines(cartLines), LOADER_ID_ADD_TO_CART);
        }
    }
    //endregion

    public static class OrderQtyMap extends HashMap<String, UOM>
            implements Parcelable {
        public static final Parcelable.Creator<OrderQtyMap> CREATOR = new Parcelable.Creator<OrderQtyMap>() {
            @Override
            public OrderQtyMap createFromParcel(Parcel source) {
                return readFromParcel(source);
            }

            @Override
            public OrderQtyMap[] newArray(int size) {
                return newOrderQtyMapArray(size);
            }

            public OrderQtyMap readFromParcel(Parcel in) {
                OrderQtyMap map = new OrderQtyMap();
                int count;

                // Each entry is read as id, quantity, then unit, mirroring writeToParcel.
                count = in.readInt();

                for (int i = 0; i < count; i++) {
                    String productId;
                    UOM uom;

                    productId = in.readString();
                    uom = new UOM();
                    uom.setQuantity(in.readInt());
                    uom.setUom(in.readString());
                    map.put(productId, uom);
                }

                return map;
            }

            public OrderQtyMap[] newOrderQtyMapArray(int size) {
                return new OrderQtyMap[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            Set<Map.Entry<String, UOM>> entries;

            entries = entrySet();

            dest.writeInt(entries.size());

            for (Map.Entry<String, UOM> entry : entries) {
                UOM uom;

                uom = entry.getValue();

                dest.writeString(entry.getKey());
                dest.writeInt(uom.getQuantity());
                dest.writeString(uom.getUom());
            }
        }
    }

    /**
     * Lets the user pick a sort order from a single-choice list. The dialog keeps its own copy of
     * the order, saved under the same "sorbty" key, and toChoiceIndex maps each order to its
     * position in R.array.reorderpad_sortbys.
     */
    public static class SortByDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        private ProductSortOrder sortBy;

        public SortByDialog() {
            // A dialog built with this constructor checks MostPopular until setSortBy or a saved
            // state changes it.
            sortBy = ProductSortOrder.MostPopular;
        }

        public void setSortBy(ProductSortOrder sortBy) {
            this.sortBy = sortBy;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b;

            if (savedInstanceState != null) {
                // A recreated dialog goes through the no-argument constructor, so the order set by
                // setSortBy comes back only from the saved state.
                sortBy = ProductSortOrder.valueOf(savedInstanceState.getString("sorbty"));
            }

            b = new AlertDialog.Builder(getActivity());

            //NOTE: make sure @array/reorderpad_sortbys explicitly matches ProductSortOrder
            b.setTitle(R.string.action_sortby)
                    .setSingleChoiceItems(R.array.reorderpad_sortbys, toChoiceIndex(sortBy), this);

            return b.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("sorbty", sortBy.toString());
        }

        //region OnClickListener Implementation
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentActivity activity;

            // The dialog closes first. The new order then goes to the navigator's current page,
            // but only if that page is a ReorderPadPage inside MainActivity; otherwise nothing
            // changes.
            dialog.dismiss();

            activity = getActivity();

            if (activity instanceof MainActivity) {
                BasePageFragment page = ((MainActivity) activity).getPageNavigator().getCurrentPage();

                if (page instanceof ReorderPadPage) {
                    ReorderPadPage rPage = (ReorderPadPage) page;

                    //NOTE: make sure @array/reorderpad_sortbys explicitly matches ProductSortOrder
                    for (ProductSortOrder e : ProductSortOrder.values()) {
                        if (toChoiceIndex(e) == which) {
                            rPage.sortBy = e;
                            rPage.getLoaderManager().restartLoader(0, null, rPage);
                            break;
                        }
                    }
                }
            }
        }
        //endregion

        //region Private Methods
        private int toChoiceIndex(ProductSortOrder sortBy) {
            int id;

            //NOTE: make sure @array/reorderpad_sortbys explicitly matches ProductSortOrder
            switch (sortBy) {
                // Values not listed fall through to the MostPopular case and get 0. For example,
                // LastDate maps to 3, the fourth entry of the array.
                default:
                case MostPopular:
                    id = 0;
                    break;

                case Description:
                    id = 1;
                    break;

                case DescriptionDesc:
                    id = 2;
                    break;

                case LastDate:
                    id = 3;
                    break;

                case LastDateDesc:
                    id = 4;
                    break;
            }

            return id;
        }
        //endregion
    }

    //region Private Classes
    private class QtyPickerCallbacks implements QtyPickerViewCallbacks {
        @Override
        public QtyPickerItem getNextitem(QtyPickerItem current) {
            Product currentProduct = (Product) current.itemTag;
            int currentIndex;

            // The next row sits right after the current product's adapter position. Past the last
            // loaded item this returns null.
            currentIndex = adapter.indexOf(currentProduct) + 1;

            return currentIndex < adapter.getCount() ? createPickerItem((Product) adapter.getItem(currentIndex)) : null;
        }

        @Override
        public QtyPickerItem getPreviousItem(QtyPickerItem current) {
            Product currentProduct = (Product) current.itemTag;
            int currentIndex;

            // Before the first item this returns null, so the picker has no previous row to move
            // to.
            currentIndex = adapter.indexOf(currentProduct) - 1;

            return currentIndex >= 0 ? createPickerItem((Product) adapter.getItem(currentIndex)) : null;
        }

        @Override
        public void onQtyChanged(QtyPickerItem item, boolean fromTextKey) {
            Product product = (Product) item.itemTag;
            UOM uom;

            // A fresh UOM is stored on every change to a non-zero quantity, and a quantity of 0
            // removes the pick so addAllToCart does not send that product; the refresh keeps the
            // rows in step with the stored picks.
            uom = new UOM();
            uom.setQuantity(item.quantity);
            uom.setUom(item.uom);
            if (item.quantity == 0) {
                orderQtys.remove(product.getProductId());
            } else {
                orderQtys.put(product.getProductId(), uom);
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public void showQtyPickerDialog(QtyPickerItem item) {
            // The page is passed as the CallbacksProvider, and its getCallbacks returns the same
            // qtyPickerCallbacks that the row pickers use.
            QtyPickerDialog.show(getFragmentManager(), item, "QTY_PICKER_DLG", ReorderPadPage.this);
        }
    }

    /**
     * Adds the quantity picker and the last-sale line to the shared product row layout.
     */
    private class ItemViewHolder extends ProductItemViewHolder {
        @UIOutlet(viewId = R.id.qty_picker)
        public QtyPickerView qtyPicker;
        @UIOutlet(viewId = R.id.last_sale_view)
        public TextView lastSaleView;

        public ItemViewHolder(View root, ImageLoader2 loader, int thumbnailSize) {
            super(root, loader, thumbnailSize);

            // All rows share one callbacks object, so a change on any row is written to the page's
            // orderQtys.
            qtyPicker.setCallbacks(qtyPickerCallbacks);
        }

        public void bind(Product product) {
            loadImage(product.getThumbnailURL());

            setDescription(product.getDescription());
            setProductPrice(product);
            bindAvailability(product);
            setCustomerPo(product.getCustomerPartNumber());
            bindLastSale(product);

            // The picker item is rebuilt on every bind, so after each refresh the row shows the
            // pick stored in orderQtys.
            qtyPicker.setItem(createPickerItem(product));
        }

        private void bindLastSale(Product product) {
            String lastSaleDate;
            String lastSaleQty;
            String uom;

            ProductUOMTable uomTable;
            ReorderPadInfo reorderPadInfo;

            // Defaults are an empty date and quantity with unit "ea". They apply when the product
            // has no reorder info or no unit table.
            lastSaleDate = "";
            lastSaleQty = "";
            uom = "ea";

            reorderPadInfo = product.getReorderPadInfo();

            if (reorderPadInfo != null) {
                lastSaleDate = NumberFormatter.formatDate(reorderPadInfo.getLastDate());
                lastSaleQty = NumberFormatter.formatWhole(reorderPadInfo.getLastQty());
            }

            if ((uomTable = product.getUomTable()) != null) {
                // The last sale is labelled with the product's lowest unit.
                uom = uomTable.getLowestUom().getUom();
            }

            // A missing quantity shows as "0". A blank date selects the shorter string without a
            // date, so a product with no reorder info shows "0" in its lowest unit.
            if (StringUtils.isAnyBlank(lastSaleQty)) {
                lastSaleQty = "0";
            }

            if (StringUtils.isAnyBlank(lastSaleDate)) {
                lastSaleView.setText(ReorderPadPage.this.getResources().getString(R.string.value_last_sale, lastSaleQty, uom));
            } else {
                lastSaleView.setText(ReorderPadPage.this.getResources().getString(R.string.value_last_sale_dt, lastSaleQty, uom, lastSaleDate));
            }
        }
    }
    //endregion
}
