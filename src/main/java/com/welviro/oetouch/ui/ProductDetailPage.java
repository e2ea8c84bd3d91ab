/*
 * Shows one product's details in a list and lets the user add it to the cart, add it to a line in
 * an order being edited, add it to a product group, or flag it as a nonstock item after a failed
 * scan. A caller first sets the lookup keys, the origin and an optional cart line.
 * onActivityCreated then starts the product loader, and onProductLoaded passes the result to
 * bindProduct, which fills ProductListAdapter's rows and the quantity, UOM and button controls.
 * Row and button clicks start add-to-cart, add-to-group or image tasks through the fragment loader
 * manager. Their results come back in onLoaded, routed by task id. The lookup keys, cart line,
 * origin and scan flags are saved to the instance bundle and restored in onCreate.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductSpecifications;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.branchviews.ProductHolder;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.dialogs.ProductGroupDialog;
import com.welviro.oetouch.ui.dialogs.QtyBreakDialog;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.OrderEditSession;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.TextBubble;
import com.welviro.sdk.analytics.AnalyticsProductViewed;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.ResourceException;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page used to display and take action on a product.
 */
public class ProductDetailPage extends BasePageFragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, AdapterView.OnItemClickListener,
        ProductGroupDialog.ProductGroupListener, TextInputDialog.OnTextEnteredListener,
        FragmentLoaderManager.LoaderListener {
    /**
     * Row type codes also serve as list item ids, so onItemClick can switch on the id directly.
     * Display order comes from the order in which ProductListAdapter.setProduct appends them, not
     * from these values: the list price (5) appears above availability (4).
     */
    private static final int ROW_IMAGE = 0;
    private static final int ROW_DESC = 1;
    private static final int ROW_SPECS = 2;
    private static final int ROW_SELL = 3;
    private static final int ROW_PRICE = 5;
    private static final int ROW_AVAIL = 4;

    /**
     * Task ids for FragmentLoaderManager.addLoader, routed back in onLoaded. The product lookup
     * itself uses id 0 on the support LoaderManager and goes through onLoadFinished instead.
     */
    private static final int LOADER_ADD_TO_CART = 1;
    private static final int LOADER_ADD_TO_PRODUCT_GROUP = 2;
    private static final int LOADER_PRODUCT_IMAGE = 3;

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;
    @UIOutlet(viewId = R.id.title_view)
    private TextView titleView;
    @UIOutlet(viewId = R.id.qty_field)
    public EditText qtyField;
    @UIOutlet(viewId = R.id.pack_qty_label)
    public TextView packQtyLabel;
    @UIOutlet(viewId = R.id.uom_picker)
    public Spinner uomPicker;
    @UIOutlet(viewId = R.id.add_to_cart_button)
    public Button addToCartButton;
    @UIOutlet(viewId = R.id.add_to_group_button)
    public Button addToGroupButton;
    @UIOutlet(viewId = R.id.add_nonstock_btn)
    private Button addNonstockButton;
    @UIOutlet(viewId = R.id.reminder_flag_button)
    public ImageButton reminderFlagButton;

    /**
     * Lookup keys passed to ProductSearch.loadProduct. A blank productId means onCreateLoader
     * builds no loader, so nothing is fetched.
     */
    private String productId;
    private String upc;
    /**
     * Chooses the add button label and the order-edit path in addToCart, and supplies the
     * analytics label. A null value behaves like a plain cart add.
     */
    private Origin origin;
    /**
     * Null means the page adds a new line. Non-null means the quantity and UOM are prefilled from
     * this line and addToCart updates it instead.
     */
    private CartItemInfo cartItemInfo;
    private ProductListAdapter adapter;
    private TextBubble reminderBubble;
    /**
     * True until the first successful product bind after a fresh create, so the product-viewed
     * analytics event fires once. A restore from saved state sets it false, so a recreated page
     * does not report again.
     */
    private boolean firstLoad;
    /**
     * Only when this is set can a 404 from the lookup be treated as "product not found" in
     * isProductNotFound.
     */
    private boolean fromScan = false;
    /**
     * Set with setAutoAdd for a scan: the loaded product is added to the cart once, as the Add to
     * Cart button would add it.
     */
    private boolean autoAdd;

    /**
     * Each product item can have a cart item info instance to indicate an existing cart line that
     * the item is editing.
     */
    public static class CartItemInfo extends JsonParcelable {
        /**
         * Creator built by JsonParcelable so the cart line can be put in and read back from the
         * saved-state bundle.
         */
        public static final Parcelable.Creator<CartItemInfo> CREATOR = createCreator(CartItemInfo.class);

        /**
         * The cart line id.
         */
        public long lineId;

        /**
         * The cart line quantity.
         */
        public int quantity;

        /**
         * The cart line unit of measure.
         */
        public String uom;
    }

    /**
     * The page origins.
     */
    public enum Origin {Search("Search"), Cart("Cart"), Checkout("Checkout"), Group("Group"),
        Order("Order"), OrderEdit("Edit Order"), OrderApproval( "OrderApproval" ),
        QuickPad("QuickPad"), ReorderPad("ReorderPad");

        /**
         * Human-readable text sent with the product-viewed analytics event. It differs from the
         * constant name for OrderEdit ("Edit Order"). Saved state stores the constant name, not
         * this label, so Enum.valueOf can restore it.
         */
        private String label;
        Origin(String label){
            this.label = label;
        }
    }

    /**
     * Builds the detail list from one Product. Rows are held as a list of row type codes rebuilt
     * by setProduct, and each getView renders from the current product. With a null product the
     * list is empty.
     */
    private class ProductListAdapter extends BaseAdapter {
        private Product product = null;
        private List<Integer> rowTypes = new ArrayList<>();
        private String techInfoLabel;
        private String priceLabel;
        private String availLabel;
        private String listPriceLabel;
        private int grayColor;
        private int priceColor;
        private int availColor;
        private int notAvailColor;
        /**
         * Field initializers run before the constructor body, so this flag is already set when the
         * constructor picks the price labels below.
         */
        boolean hidePrice = SalespersonPrefs.loadSettings(ProductDetailPage.this.getContext()).hidesPrice();

        public ProductListAdapter() {
            final Resources res = getResources();
            this.techInfoLabel = res.getString(R.string.tech_info_label);
            // When prices are hidden, both price rows show the same hidden-price label and no
            // amount.
            this.priceLabel = res.getString( hidePrice ? R.string.hidden_price_label : R.string.price_label );
            this.availLabel = res.getString(R.string.avail_label);
            this.listPriceLabel = res.getString( !hidePrice ? R.string.list_price_label : R.string.hidden_price_label );

            Context context = ProductDetailPage.this.getContext();
            this.grayColor = ContextCompat.getColor(context, R.color.gray_text);
            this.priceColor = ContextCompat.getColor(context, R.color.app_price);
            this.availColor = ContextCompat.getColor(context, R.color.app_avail);
            this.notAvailColor = ContextCompat.getColor(context, R.color.app_not_avail);
        }

        /**
         * Rebuilds the row list for a new product, or clears it for null, then notifies the
         * ListView. For example, a product with an image, nonzero sell and list prices, and tech
         * specs gets rows image, description, sell, list price, availability, specs.
         */
        public void setProduct(final Product value) {
            this.product = value;

            // recalculate row structure
            rowTypes.clear();
            Product product = value;
            if (product != null) {
                // image row
                if (product.getImageURL() != null && product.getImageURL().length() > 0) {
                    // The image row is added only for a non-empty image URL, so imageRow can rely
                    // on product.getImageURL() being set.
                    rowTypes.add(ROW_IMAGE);
                }

                // text row
                rowTypes.add(ROW_DESC);

                // sell price
                rowTypes.add(ROW_SELL);

                // list price
                if( showListPrice() ) {
                    // See showListPrice: both prices must be present and nonzero, and prices must
                    // not be hidden.
                    rowTypes.add(ROW_PRICE);
                }

                // availability row
                rowTypes.add(ROW_AVAIL);

                // specs
                ProductSpecifications specs = product.getSpecifications();
                // The specs row is shown only when there is something to open in showSpecs: at
                // least one tech spec or external link.
                if (specs != null && (CollectionUtils.isNotEmpty(specs.getTechSpecs()) ||
                        CollectionUtils.isNotEmpty(specs.getExternalLinks()))) {
                    rowTypes.add(ROW_SPECS);
                }
            }

            // Called even when the product is null, so a cleared product also empties a list that
            // is already on screen.
            notifyDataSetChanged();
        }

        public Product getProduct() {
            return product;
        }

        @Override
        public int getCount() {
            return rowTypes.size();
        }

        @Override
        public int getViewTypeCount() {
            // Three layouts: image (type 0), description (type 2), and every other row, which
            // shares the info layout (type 1). Recycled views are matched by this type, so the
            // holder casts in the row builders are safe only while this mapping matches the
            // inflated layouts.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // Maps the row code from getItemId to a view type; every row that is neither
            // description nor image falls to the shared info layout.
            switch ((int) getItemId(position)) {
                case ROW_DESC:
                    type = 2;
                    break;

                case ROW_IMAGE:
                    type = 0;
                    break;

                default:
                    type = 1;
                    break;
            }

            return type;
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < rowTypes.size()) {
                return rowTypes.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row type code is returned as the id. ListView passes it to onItemClick, which
            // switches on it the same way getView does.
            if (position >= 0 && position < rowTypes.size()) {
                return rowTypes.get(position);
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Any code without a case here leaves view null. Every code that setProduct adds has a
            // case.
            int rowType = (int) getItemId(position);
            switch (rowType) {
                case ROW_IMAGE:
                    view = imageRow(convertView);
                    break;

                case ROW_DESC:
                    view = descriptionRow(convertView);
                    break;

                case ROW_SPECS:
                    view = infoRow(convertView, techInfoLabel, null, grayColor, true);
                    break;

                case ROW_SELL:
                    // With hidden prices, only the label is shown, and the row's icon is hidden.
                    if( hidePrice ) {
                        view = infoRow( convertView, priceLabel, null, priceColor, false );
                    }
                    else {
                        String priceText = ProductFormatter.sellPriceText(product, getActivity(), -1, R.string.hidden_price_label);
                        // The row's icon is shown only when quantity breaks exist, which is also
                        // when a click in onItemClick can open QtyBreakDialog.
                        final boolean qtyBreaks = CollectionUtils.isNotEmpty(product.getQtyBreaks());
                        view = infoRow( convertView, priceLabel, priceText, priceColor, qtyBreaks );
                    }

                    break;

                case ROW_AVAIL:
                    final ProductAvailability availability = product.getAvailability();
                    // The color follows the availability status, while the title and the icon
                    // follow the in-stock test and the availability quantity.
                    final int color = ProductFormatter.isAvailableStatus(availability) ?
                            availColor : notAvailColor;
                    final boolean inStock = ProductFormatter.isInStock(product);
                    // The "availability" title is shown only for items that are not in stock;
                    // in-stock rows show just the availability text.
                    final String title = !inStock ? availLabel : null;
                    final String text = ProductFormatter.availabilityText(product, getActivity());
                    boolean callEnabled = false;
                    if( inStock ) {
                        final boolean specialOrder = ProductFormatter.isSpecialOrder(product);
                        // An in-stock row gets the icon when it is a special order or its text
                        // parses as a phone number. An out-of-stock row gets it when some quantity
                        // is reported, e.g. getQuantity() of 3, which onItemClick turns into the
                        // branch availability page.
                        callEnabled = specialOrder || StringUtils.formatPhoneNumber(text) != null;
                    }
                    else if( availability != null && availability.getQuantity() > 0 ) {
                        callEnabled = true;
                    }
                    view = infoRow(convertView, title, text, color, callEnabled);
                    break;


                case ROW_PRICE:
                    if( hidePrice ) {
                        view = infoRow(convertView, listPriceLabel, null, grayColor, false);
                    }
                    else {
                        String priceText = ProductFormatter.listPriceText(product, getActivity(), -1, R.string.hidden_price_label);
                        view = infoRow(convertView, listPriceLabel, priceText, grayColor, false);
                    }
                    break;
            }

            return view;
        }

        @SuppressLint("InflateParams")
        private View imageRow(View view) {
            TwoLineViewHolder viewHolder;
            if (view == null) {
                // Inflated with a null parent; the ListView lays out the row itself. The view
                // holder is kept in the tag for reuse of recycled views.
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_product_image, null);
                viewHolder = new TwoLineViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (TwoLineViewHolder) view.getTag();
            }

            // The image size was set to 130dp in onCreateView before this adapter was created.
            getImageLoader().loadImage(product.getImageURL(), viewHolder.icon);

            return view;
        }

        @SuppressLint("InflateParams")
        private View infoRow(View view, String title, String text, int color, boolean enabled) {
            TwoLineViewHolder viewHolder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_prd_det_info, null);
                viewHolder = new TwoLineViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (TwoLineViewHolder) view.getTag();
            }

            // The title and subtitle are each hidden when null, so a row can show a label only,
            // text only, or both, all in the same color.
            if (title != null) {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(title);
                viewHolder.title.setTextColor(color);
            } else {
                viewHolder.title.setVisibility(View.GONE);
            }

            if (text != null) {
                viewHolder.subtitle.setVisibility(View.VISIBLE);
                viewHolder.subtitle.setText(text);
                viewHolder.subtitle.setTextColor(color);
            } else {
                viewHolder.subtitle.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without the icon
            // stay aligned.
            viewHolder.icon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        @SuppressLint("InflateParams")
        private View descriptionRow(View view) {
            ProductHolder viewHolder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_prd_desc, null);
                viewHolder = new ProductHolder(view);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ProductHolder) view.getTag();
            }

            // Optional identifiers are shown only when non-blank. The product id line is always
            // shown, using the epn_value format.
            final String upc = product.getUpc();
            final String epn = product.getProductId();
            final String catNum = product.getCatalogNumber();
            final String custPo = product.getCustomerPartNumber();
            final String nonStockMsg = product.getNonstockMessage();

            // description
            viewHolder.descriptionView.setText(product.getDescription());

            Resources res = getResources();
            // upc
            if (!StringUtils.isAnyBlank(upc)) {
                // The label text comes from string resources with the value substituted in, e.g.
                // the upc_value format with the product's UPC.
                viewHolder.upcView.setVisibility(View.VISIBLE);
                viewHolder.upcView.setText( res.getString(R.string.upc_value, upc));
            } else {
                viewHolder.upcView.setVisibility(View.GONE);
            }

            // epn
            viewHolder.epnView.setText( res.getString(R.string.epn_value, epn));

            // cat number
            if (!StringUtils.isAnyBlank(catNum)) {
                viewHolder.catNumView.setVisibility(View.VISIBLE);
                viewHolder.catNumView.setText( res.getString(R.string.cat_num_value, catNum));
            } else {
                viewHolder.catNumView.setVisibility(View.GONE);
            }

            // cust par number
            if (!StringUtils.isAnyBlank(custPo)) {
                viewHolder.custPoView.setVisibility(View.VISIBLE);
                viewHolder.custPoView.setText( res.getString( R.string.your_pn, custPo) );
            } else {
                viewHolder.custPoView.setVisibility(View.GONE);
            }

            // non-stock msg
            if (!StringUtils.isAnyBlank(nonStockMsg)) {
                viewHolder.nonStockMsgView.setVisibility(View.VISIBLE);
                viewHolder.nonStockMsgView.setText(nonStockMsg);
            } else {
                viewHolder.nonStockMsgView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Returns true only when prices are not hidden and both the sell price and the list price
         * are non-null and nonzero. For example, a price of 12.50 with a list price of 15.00 shows
         * the row, while a sell price of 0 hides it whatever the list price.
         */
        private boolean showListPrice(){
            boolean show = false;
            if( product != null ) {
                final ProductPrice price = product.getPrice();
                if (price != null) {
                    final Double priceValue = price.getPrice();
                    // The Double is unboxed for the comparison, which is why the null check must
                    // come first.
                    if ( priceValue != null && priceValue != 0d ) {
                        final Double listPrice = price.getListPrice();
                        if ( listPrice != null && listPrice != 0d && !hidePrice ) {
                            show = true;
                        }
                    }
                }
            }
            return show;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The raw LoaderCallbacks type means the result arrives as Object. Only the product loader
        // from onCreateLoader uses this manager, so the cast to Product holds.
        onProductLoaded(loader, (Product) result);
    }

    /**
     * Only stores the values. They must be set before onActivityCreated, where initLoader leads to
     * onCreateLoader reading productId and upc.
     */
    public void setProductInfo(final String productId, final String upc, final CartItemInfo cartItemInfo) {
        this.productId = productId;
        this.upc = upc;
        this.cartItemInfo = cartItemInfo;
    }

    public void setFromScan(boolean fromScan) {
        this.fromScan = fromScan;
    }

    // Other names callers use for setProductInfo.
    public void setProduct(String productId, String upc, CartItemInfo cartItemInfo) { setProductInfo(productId, upc, cartItemInfo); }
    /**
     * Like the setProduct above, these each forward to setProductInfo unchanged and start no load
     * themselves.
     */
    public void setItem(String productId, String upc, CartItemInfo cartItemInfo) { setProductInfo(productId, upc, cartItemInfo); }
    public void load(String productId, String upc, CartItemInfo cartItemInfo) { setProductInfo(productId, upc, cartItemInfo); }
    public void init(String productId, String upc, CartItemInfo cartItemInfo) { setProductInfo(productId, upc, cartItemInfo); }

    /**
     * Auto-add also marks the page as coming from a scan, so a 404 on the lookup offers the
     * nonstock button instead of an error.
     */
    public void setAutoAdd(boolean autoAdd) { setFromScan(autoAdd); this.autoAdd = autoAdd; }

    /**
     * Must be set before the product binds, since bindProduct reads it to pick the add button
     * label.
     */
    public void setOrigin(final Origin origin) {
        this.origin = origin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes a fresh page. The saved-state branch below turns it off again.
        firstLoad = true;

        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("product_id");
            upc = savedInstanceState.getString("product_upc");
            cartItemInfo = savedInstanceState.getParcelable("cart_item_info");
            fromScan = savedInstanceState.getBoolean("from_scan");
            autoAdd = savedInstanceState.getBoolean("auto_add");
            // Restores the origin from its constant name written by onSaveInstanceState. An
            // unrecognized name falls back to Search, and a missing name leaves origin null.
            String originName = savedInstanceState.getString("origin");
            if (!StringUtils.isAnyBlank(originName)) {
                try {
                    origin = Enum.valueOf(Origin.class, originName);
                }
                catch(Exception ex) {
                    origin = Origin.Search;
                }
            }

            // A recreated page has already reported the view, so no second analytics event is
            // sent.
            firstLoad = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // create the base layout
        View view = inflateContent(inflater, container, R.layout.page_product_detail,
                                   R.id.content_host);

        // set the image size
        int imageSize = DisplayUtil.dpToPx(130, getActivity());
        // The loader's image size must be set before the adapter's image row asks it to load
        // anything.
        getImageLoader().setImageSize(imageSize);

        // The adapter must exist before setContentSource and before any bindProduct call, which
        // dereferences it.
        adapter = new ProductListAdapter();

        // set the list view adapter
        listView.setAdapter(adapter);

        // listen for clicks
        listView.setOnItemClickListener(this);

        // set the content host source
        getContentHost().setContentSource(adapter);

        // This fragment handles all four buttons in onClick, switching on the view id.
        addNonstockButton.setOnClickListener(this);
        addToCartButton.setOnClickListener(this);
        addToGroupButton.setOnClickListener(this);
        reminderFlagButton.setOnClickListener(this);

        if( SessionManager.canUseCredits() ){
            // When credits are allowed, the quantity field also accepts a minus sign. addToCart
            // rejects only zero, so a quantity such as -2 goes into the cart line.
            qtyField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null keys are skipped. onCreate then reads null back for them, which matches their unset
        // state.
        if (productId != null) {
            outState.putString("product_id", productId);
        }

        if (upc != null) {
            outState.putString("product_upc", upc);
        }

        if (cartItemInfo != null) {
            outState.putParcelable("cart_item_info", cartItemInfo);
        }

        if (origin != null) {
            // Origin does not override toString, so this writes the constant name (e.g.
            // "OrderEdit"), which Enum.valueOf accepts in onCreate.
            outState.putString("origin", origin.toString());
        }

        outState.putBoolean("from_scan", fromScan);
        outState.putBoolean("auto_add", autoAdd);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener must be registered before any add-to-cart, group or image task can finish,
        // or onLoaded would not receive the results.
        getFragmentLoaderManager().setListener(this);

        // initialize the loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar( ToolbarConfig config ) {
        // The product search scope on the toolbar keeps a search started from this page limited to
        // products.
        config.setTitle(R.string.title_product_detail);
        config.setMenu(R.menu.standard);
        config.setSearchScope(SearchHandler.SearchScope.Products);
    }

    @Override
    public void onPause() {
        super.onPause();

        // dismiss reminder bubble if open
        if (reminderBubble != null) {
            // A bubble left open would stay attached to the button after the page goes to the
            // background.
            reminderBubble.dismiss();
        }
    }

    /**
     * Handles clicks in the product detail list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the row type code from getItemId. Description and list price rows have no
        // click action.
        switch ((int) id) {
            case ROW_IMAGE:
                showImage();
                break;

            case ROW_SPECS:
                showSpecs();
                break;

            case ROW_SELL:
                // show the price breaks if they are available
                if( !SalespersonPrefs.loadSettings(getContext()).hidesPrice() ) {
                    // The settings are read again here rather than through the adapter's flag.
                    // When prices are hidden the sell row does nothing.
                    showQtyBreaks();
                }
                break;

            case ROW_AVAIL:
                // The click depends on stock state. An in-stock, non-special-order item dials a
                // phone number found in its availability text, if there is one. Otherwise the
                // branch availability page opens, when the status counts as available.
                Product product = adapter.getProduct();
                if (product != null) {
                    // is item in stock and not a special order?
                    final boolean inStockItem = ProductFormatter.isInStock(product) &&
                            !ProductFormatter.isSpecialOrder(product);
                    if (inStockItem) {
                        // phone number exists?
                        final String availText =
                                ProductFormatter.availabilityText(product, getActivity());
                        // Yields null when the text holds no phone number, in which case the click
                        // does nothing.
                        final String phoneNumber = StringUtils.formatPhoneNumber( availText );
                        if (phoneNumber != null) {
                            dialPhone(phoneNumber);
                        }
                    }
                    else {
                        // show availability per branch
                        showAvailability();
                    }
                }

                break;
        }
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View view) {
        // Each case matches one of the four listeners registered in onCreateView.
        switch (view.getId()) {
            case R.id.add_to_cart_button:
                addToCart();
                break;

            case R.id.add_nonstock_btn:
                addNonstock();
                break;

            case R.id.reminder_flag_button:
                showReminderBubble();
                break;

            case R.id.add_to_group_button:
                addToGroup();
                break;
        }
    }

    @Override
    public void onGroupSelected(ProductGroup group) {
        addProductToGroup(group);
    }

    @Override
    public void onNewGroupRequested() {
        // The "new_group" tag is how onTextEntered tells this dialog's input apart from other text
        // dialogs.
        TextInputDialog.show(getFragmentManager(), R.string.title_new_group,
                TextInputDialog.InputMode.SINGLE_LINE, null, "new_group", this);
    }

    @Override
    public void onTextEntered(TextInputDialog dialog, String tag, String input) {
        // Blank names are ignored. A new ProductGroup with only its name set is handed to
        // addProductToGroup, and the group manager request does the rest.
        if (tag.equals("new_group") && !StringUtils.isAnyBlank(input)) {
            ProductGroup group = new ProductGroup();
            group.setName(input);

            addProductToGroup(group);
        }
    }

    @Override
    public Loader<Product> onCreateLoader(int id, Bundle bundle) {
        Loader<Product> loader = null;

        // With no product id, no loader is returned, and the loading indicator is never shown.
        if (!StringUtils.isAnyBlank(productId)) {
            getContentHost().showLoading();

            // The UPC is passed along with the id to the product lookup.
            loader = ProductSearch.loadProduct(getActivity(), productId, upc);
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // When the loader is reset, the page clears the product and shows the empty content rather
        // than leaving a stale product or spinner.
        getContentHost().showContent();

        bindProduct(null);
    }

    public void onProductLoaded(Loader<Product> loader, Product product) {

        // any error?
        Exception error = RestLoaders.getError(loader);
        // A successful load binds the product even when it is null. In that case bindProduct shows
        // the default title, quantity 1 and an empty list.
        if (error == null) {
            bindProduct(product);

            getContentHost().showContent();
            if( product != null ){
                //fire analytics
                if( firstLoad ) {
                    // Cleared before the event is built, so later reloads during this fragment's
                    // life do not send another product-viewed event.
                    firstLoad = false;

                    User user = SessionManager.getUser();
                    Customer shipTo = SessionManager.getCurrentShipTo();
                    // The event carries the origin's label (not its constant name), the current
                    // ship-to customer, and the user's home branch. The session is expected to
                    // have both a user and a ship-to here.
                    AnalyticsProductViewed params = new AnalyticsProductViewed(
                            product.getProductId(),
                            product.getDescription(),
                            origin != null ? origin.label : null,
                            shipTo.getCustomerId(),
                            shipTo.getName(),
                            user.getHomeBranch() );
                    AnalyticsTracker.trackProductViewed( getActivity(), params );
                }
                // The flag is cleared before calling addToCart, so a later reload of the same page
                // does not add the item a second time.
                if (autoAdd) {
                    autoAdd = false;
                    addToCart();
                }
            }
        } else if (isProductNotFound(error)) {
            // show add item not recognized button
            addNonstockButton.setVisibility(View.VISIBLE);

            // set product to null
            adapter.setProduct(null);

            // Not-found is shown as normal content with an empty list and the nonstock button, not
            // as an error. This path applies only to scans whose user allows unrecognized
            // products.
            getContentHost().showContent();
        } else {
            // hide add item not recognized button
            addNonstockButton.setVisibility(View.GONE);

            // Any other error hides the nonstock button, so one from an earlier not-found result
            // does not stay visible.
            getContentHost().showError();
        }
    }

    /**
     * Handles loaded events from the helper.
     */
    @Override
    public void onLoaded(int taskId, LoadResult result) {
        // Routes each finished task by the id it was registered with in addLoader. Unknown ids are
        // ignored.
        switch (taskId) {
            case LOADER_ADD_TO_CART:
                handleAddToCartResult(result);
                break;

            case LOADER_ADD_TO_PRODUCT_GROUP:
                handleAddToGroupResult(result);
                break;

            case LOADER_PRODUCT_IMAGE:
                handleImageResult(result);
                break;
        }
    }

    /**
     * Checks the result of an add to cart request and updates the ui accordingly.
     */
    private void handleAddToCartResult(LoadResult result) {
        // New lines are reported as one item added, since qty is fixed at 1, whatever quantity was
        // entered.
        if (result.isSuccess()) {
            final int qty = 1;
            String msg = null;
            // addToCart sets the loader's tag only when updating an existing line, so a null tag
            // means a new line was added.
            if( result.getTag() == null ) {
                msg = getResources().getQuantityString(R.plurals.toast_added_to_cart, qty, qty);
            }
            else {
                msg = getResources().getString(R.string.toast_cart_item_updated);
            }
            showToast(msg);

            // enable add buttons
            addToCartButton.setEnabled(true);
            // Both branches re-enable the buttons that addToCart disabled when it submitted the
            // request.
            addToGroupButton.setEnabled(true);
        } else {
            OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_add_to_cart_error,
                    result.getError());

            addToCartButton.setEnabled(true);
            addToGroupButton.setEnabled(true);
        }
    }

    /**
     * Checks the result of an add to product group request and updates the ui accordingly.
     */
    private void handleAddToGroupResult(LoadResult result) {
        if (result.isSuccess()) {
            // addProductToGroup showed the loading state before submitting, so success has to
            // switch back to content.
            getContentHost().showContent();
            showToast(R.string.toast_prod_added_to_grp);
        } else {
            // Failure replaces the content with a load-failed state carrying the group error
            // title.
            getContentHost().setContentLoadingFailed(R.string.title_prod_to_group_err);
        }
    }

    /**
     * Checks the result of the image load request and updates the ui accordingly.
     */
    private void handleImageResult(LoadResult result) {
        // The data is the URI of the loaded image. The viewer is opened only when it exists and
        // the task succeeded.
        Uri uri = result.getData();

        if (result.isSuccess() && uri != null) {
            getContentHost().showContent();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A generic image MIME type lets any installed viewer that handles images open the
            // file.
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } else {
            getContentHost().showError();
        }
    }

    /**
     * Renders UOM entries in the spinner: the closed spinner shows just the code, e.g. "cs", and
     * the drop-down shows the code with its quantity, e.g. "cs (12)".
     */
    private static class UomRenderer implements BindingAdapter.ViewBinder<ProductUOMTable.UOM> {
        @SuppressLint("DefaultLocale")
        @Override
        public void bindView(View view, ProductUOMTable.UOM item, boolean dropDown) {

            String text;
            if (dropDown) {
                text = String.format("%s (%d)", item.getUom(), item.getQuantity());
            } else {
                text = item.getUom();
            }

            ((TextView) view).setText(text);
        }
    }

    /**
     * Renders the details of a product to the screen.
     */
    @SuppressLint("SetTextI18n")
    private void bindProduct(Product product) {

        // default values
        CharSequence title = null;

        // Defaults used for a null product and as fallbacks: each ("ea") as both the pack UOM and
        // the selected UOM, pack quantity 1, quantity 1, and the add-to-cart label.
        String uom = "ea";
        String selectedUom = "ea";
        int packQty = 1;
        int qty = 1;
        int addButtonTextId = R.string.add_to_cart_label;
        // -1 means no UOM entry matched the selected UOM, and then the spinner's selection is left
        // unset here.
        int uomIndex = -1;

        // A fresh adapter is built on every bind, so the spinner never shows a UOM list left over
        // from an earlier product.
        BindingAdapter<ProductUOMTable.UOM> uomAdapter =
                new BindingAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new UomRenderer());
        uomAdapter.setDropDownLayout(android.R.layout.simple_spinner_dropdown_item);

        boolean showReminderFlag = false;

        if (product != null) {
            ProductPackInfo packInfo = product.getPackInfo();

            // create a shorter product description
            String desc = product.getDescription();
            // The title is cut to the first 35 characters. For example, a 50-character description
            // shows characters 0 to 34 with no ellipsis.
            if (desc.length() > 35) {
                desc = desc.substring(0, 35);
            }

            title = desc;

            // do we have a cart line?
            if (cartItemInfo == null) {
                // A new line starts at the product's sell pack, converted by convertToSalesUnit
                // into a quantity and UOM pair used for the field and the spinner.
                if (packInfo != null) {
                    Pair<Integer, String> qtyAndUom = ProductFormatter.convertToSalesUnit(
                            packInfo.getSellPackQty(), packInfo.getSellPackUOM(), product.getUomTable());

                    qty = qtyAndUom.first;
                    selectedUom = qtyAndUom.second;
                }

                // set the button text accordingly based on origin
                if( origin == Origin.OrderEdit )
                {
                    addButtonTextId = R.string.add_to_order_label;
                }
                else {
                    addButtonTextId = R.string.add_to_cart_label;
                }
            } else {
                // use the set quantity and uom
                qty = cartItemInfo.quantity;
                // An edited line keeps the quantity and UOM already on the cart line, and the
                // button reads as an update.
                selectedUom = cartItemInfo.uom;

                addButtonTextId = R.string.update_cart_label;
            }

            // The pack label always shows the sell pack, independent of the quantity and UOM
            // chosen above.
            if (packInfo != null) {
                packQty = packInfo.getSellPackQty();
                uom = packInfo.getSellPackUOM();
            }

            // A product with no UOM entries gets a single "ea" entry with quantity 1, so the
            // spinner always has something to select.
            List<ProductUOMTable.UOM> uoms = product.getUomTable().getUoms();
            if(CollectionUtils.isNotEmpty(uoms)) {
                uomAdapter.setItems(uoms);
            }
            else{
                ProductUOMTable.UOM uomItem = new ProductUOMTable.UOM();
                uomItem.setUom("ea");
                uomItem.setQuantity(1);

                uoms = new ArrayList<>();
                uoms.add(uomItem);

                uomAdapter.setItems(uoms);
            }

            // find the uom index
            for (int i = 0; i < uoms.size(); i++) {
                // There is no break, so if the same code appears twice, the last match wins. A
                // selected UOM missing from the table leaves uomIndex at -1.
                if (uoms.get(i).getUom().equals(selectedUom)) {
                    uomIndex = i;
                }
            }

            // is there a reminder message?
            showReminderFlag = !StringUtils.isAnyBlank(product.getReminderMessage());
        }

        // A null product leaves the title unset, so the page's default title is shown instead.
        if (title == null) {
            title = getResources().getString(R.string.title_product_detail);
        }

        // display the product title
        titleView.setText(title);

        // Updating the adapter rebuilds the list rows for the new product, or empties them for
        // null.
        adapter.setProduct(product);

        // set pack quantity label
        packQtyLabel.setText(getResources().getString(R.string.qty_value,
                NumberFormatter.formatInteger(packQty), uom));

        // apply the quantity
        qtyField.setText(Integer.toString(qty));

        // apply the uom list
        uomPicker.setAdapter(uomAdapter);
        // The spinner is moved only when a match was found. Otherwise it keeps whatever selection
        // setAdapter gave it.
        if (uomIndex >= 0) {
            // apply the item uom
            uomPicker.setSelection(uomIndex);
        }

        // apply the button text
        addToCartButton.setText(addButtonTextId);

        // apply the reminder flag
        reminderFlagButton.setVisibility(showReminderFlag ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a product to the current cart using the indicated information.
     */
    private void addToCart() {
        // Hiding the keyboard first lets the quantity field's current text be read as entered.
        hideKeyboard();

        Product product = adapter.getProduct();
        if (product != null) {
            // get the qty field
            int qty = 0;
            try {
                // Empty or non-numeric text leaves qty at 0. For example, "" or "abc" gives 0 and
                // the quantity-required dialog.
                qty = Integer.parseInt(qtyField.getText().toString());
            } catch (Exception ignore) {
            }

            // Only zero is rejected here. Negative values pass, and can be typed when credits are
            // enabled.
            if (qty == 0) {
                OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_qty_required,
                        R.string.msg_qty_required);
            } else {
                // The selected spinner entry is one of the UOM items set in bindProduct. Null
                // means nothing is selected.
                ProductUOMTable.UOM uom = (ProductUOMTable.UOM) uomPicker.getSelectedItem();
                if (uom == null) {
                    // show uom dlg
                    OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_uom_required,
                            R.string.msg_uom_required);
                } else {
                    // Both add buttons stay disabled until handleAddToCartResult re-enables them,
                    // which blocks duplicate submissions while a request is in flight.
                    addToCartButton.setEnabled(false);
                    addToGroupButton.setEnabled(false);

                    final CartManager.CartLine cartLine = new CartManager.CartLine(product, qty, uom);

                    com.welviro.sdk.loader.Loader loader = null;
                    if (cartItemInfo == null) {
                        // In order-edit mode the line goes to the order edit session rather than
                        // the cart, and no loader is made, so handleAddToCartResult is never
                        // reached for it.
                        if( origin == Origin.OrderEdit ){
                            // add the item to the order
                            OrderEditActivity activity = (OrderEditActivity)getActivity();
                            if( activity != null ) {
                                // The host is cast to OrderEditActivity, which holds only when the
                                // page runs inside that activity, as the OrderEdit origin implies.
                                // A null session skips the line, but the page is still dismissed.
                                OrderEditSession session = activity.createTaskTag();
                                if( session != null ) {
                                    session.startNewLine(
                                            product.getProductId(),
                                            product.getDescription(),
                                            product.getImageURL(),
                                            qty,
                                            uom );
                                }
                            }

                            // Leaving the page here is why the buttons disabled above are never
                            // re-enabled on this path.
                            getNavigator().dismiss();
                        }
                        else{
                            // add the item to the cart
                            loader = CartManager.addCartLine(cartLine);
                        }
                    } else {
                        // Updates reuse the edited line's id, so the quantity and UOM change
                        // rather than a second line being added.
                        loader = CartManager.updateLine(cartItemInfo.lineId, cartLine);
                        // The tag marks this as an update for handleAddToCartResult, which then
                        // shows the "updated" toast.
                        loader.setTag(cartItemInfo);
                    }

                    // Null only on the order-edit path, which needs no result handling.
                    if (loader != null) {
                        getFragmentLoaderManager().addLoader(loader, LOADER_ADD_TO_CART);
                    }
                }
            }
        }
    }

    /**
     * Adds a product to a user specified group.
     */
    private void addToGroup() {
        // Hiding the keyboard first commits any text still being typed in the quantity field.
        hideKeyboard();

        // Only blank text is rejected here, before the group picker opens. addProductToGroup
        // parses it later, so text such as "abc" goes to the group with quantity 0.
        final String qtyText = qtyField.getText().toString();

        // get the qty field
        if (StringUtils.isAnyBlank(qtyText)) {
            OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_qty_required,
                    R.string.msg_qty_required);
        } else {
            // The choice comes back in onGroupSelected, or in onNewGroupRequested if the user asks
            // for a new group.
            ProductGroupDialog.show(getFragmentManager(), this);
        }
    }

    /**
     * Adds the current product to the specified product group.
     */
    private void addProductToGroup(ProductGroup group) {
        // Quantity parse failures fall back to 0, as in addToCart. Unlike addToCart, a zero
        // quantity is not rejected here.
        final Product product = adapter.getProduct();
        if( product != null ) {
            String qtyText = qtyField.getText().toString();
            int qty = 0;
            try {
                qty = Integer.parseInt(qtyText);
            } catch (NumberFormatException ignore) {
            }

            // show loading
            getContentHost().showLoading();

            // The group item carries the thumbnail URL rather than the full image URL, and the
            // pack quantity defaults to 1 when there is no pack info.
            ProductGroupItem groupItem = new ProductGroupItem();
            groupItem.setId(product.getProductId());
            groupItem.setDescription(product.getDescription());
            groupItem.setQuantity(qty);
            groupItem.setImageUrl(product.getThumbnailURL());
            ProductPackInfo packInfo = product.getPackInfo();
            if( packInfo != null ) {
                groupItem.setSellPackQty(packInfo.getSellPackQty());
            }
            else {
                groupItem.setSellPackQty(1);
            }

            // set default uom
            ProductUOMTable.UOM uom = product.getUomTable().getUomForType(ProductUOMTable.DefaultType.Sales);
            // The product's default sales UOM is used, not the UOM chosen in the spinner. When
            // there is none, each ("ea") is used.
            if( uom != null ) {
                groupItem.setDefaultUom(uom.getUom());
            }
            else{
                groupItem.setDefaultUom("ea");
            }

            // The loading state shown above is cleared in handleAddToGroupResult when this task
            // finishes.
            com.welviro.sdk.loader.Loader loader = ProductGroupManager.addItemToProductGroup(groupItem, group);
            getFragmentLoaderManager().addLoader(loader, LOADER_ADD_TO_PRODUCT_GROUP);
        }
    }

    /**
     * Hides the soft keyboard if necessary.
     */
    private void hideKeyboard() {
        // Only acts when the quantity field has focus, the only input on the page that raises the
        // keyboard.
        if (qtyField.hasFocus()) {
            UIUtils.hideKeyboard(qtyField, getActivity());
        }
    }

    /**
     * Loads the product image and opens it in an image viewer.
     */
    private void showImage() {
        // The loading state is cleared by handleImageResult once the image task started below
        // finishes.
        final Product product = adapter.getProduct();
        if (product != null) {
            // show "loading" animation
            getContentHost().showLoading();

            String imageURL = product.getImageURL();
            // The image task starts only for a non-blank image URL.
            if (!StringUtils.isAnyBlank(imageURL)) {
                com.welviro.sdk.loader.Loader imgLoader =
                        getImageLoader().createImageLoader(imageURL);
                getFragmentLoaderManager().addLoader(imgLoader, LOADER_PRODUCT_IMAGE);
            }
        }
    }

    /**
     * Opens the specifications page for the current product. The specs row that leads here exists
     * only when there are tech specs or external links.
     */
    private void showSpecs() {
        Product product = adapter.getProduct();
        if (product != null) {
            ProductSpecifications specs = product.getSpecifications();
            // A product without specifications does nothing.
            if (specs != null) {
                ProductDetailFragment fragment = new ProductDetailFragment();
                fragment.setSpecs(specs);

                getNavigator().pushPage(fragment);
            }
        }
    }

    /**
     * Shows a list of branches where the product is currently available.
     */
    private void showAvailability() {
        Product product = adapter.getProduct();
        if (product != null) {
            // The branch list opens only when the availability status counts as available.
            // Otherwise the click does nothing.
            if (ProductFormatter.isAvailableStatus(product.getAvailability())) {
                BranchAvailPage page = new BranchAvailPage();
                page.setProductId(product.getProductId());

                getNavigator().pushPage(page);
            }
        }
    }

    /**
     * Displays the product's price breaks.
     */
    private void showQtyBreaks() {
        Product product = adapter.getProduct();
        // Nothing opens when the product has no quantity breaks. The dialog is shown under the
        // "qty-breaks" fragment tag.
        if (product != null && CollectionUtils.isNotEmpty(product.getQtyBreaks())) {
            QtyBreakDialog.show(getFragmentManager(), product.getQtyBreaks(), "qty-breaks");
        }
    }

    /**
     * Determines if an error is the product was not found type.
     */
    private boolean isProductNotFound(Exception ex) {
        User user = SessionManager.getUser();
        // A not-found result needs all of: a scan origin, a ResourceException with status 404, and
        // a user allowed to add unrecognized products. Any other error shows the error state in
        // onProductLoaded.
        return fromScan && ex != null && ex instanceof ResourceException &&
                ((ResourceException) ex).getError().getStatusCode() == 404 &&
                user.getProductNotFoundAllowed();
    }

    /**
     * Resets the navigation and opens the item action page for adding the item to the cart.
     */
    private void addNonstock() {
        // The navigation stack is reset first, so this page is not left below the action page.
        getNavigator().reset();

        ProductActionPage page = new ProductActionPage();
        // The scanned product id is passed on as the unrecognized item to add to the cart.
        page.setAction(ProductActionPage.Action.AddToCart, productId);
        getNavigator().pushPage(page);
    }

    /**
     * Dials the provided phone number.
     *
     * @param phoneNumber the phone number.
     */
    private void dialPhone(String phoneNumber) {
        // No dial intent may be built for the number, in which case nothing starts.
        Intent intent = SystemIntents.createDialIntent(getActivity(), phoneNumber);
        if (intent != null) {
            getActivity().startActivity(intent);
        }
    }

    /**
     * Shows a text bubble that contains the reminder message for a flagged product.
     */
    private void showReminderBubble() {
        // Only products with a non-blank reminder message show a bubble. The flag button itself is
        // visible only in that case, set by bindProduct.
        Product product = adapter.getProduct();
        if (product != null) {
            String msg = product.getReminderMessage();
            if (!StringUtils.isAnyBlank(msg)) {
                // dismiss existing bubble first
                if (reminderBubble != null) {
                    // Only one bubble is kept at a time: an open one is closed before the new one
                    // is built.
                    reminderBubble.dismiss();
                }

                FragmentActivity activity = getActivity();
                // In landscape the bubble sits to the right of the flag button. Otherwise it
                // appears above it.
                TextBubble.RelativePosition position =
                        UIUtils.isLandscape(activity) ? TextBubble.RelativePosition.ToRightOf :
                                TextBubble.RelativePosition.Above;

                reminderBubble = new TextBubble(activity, msg);
                // Clearing the field when the bubble closes keeps onPause and the next
                // showReminderBubble call from dismissing a bubble that is already gone.
                reminderBubble.setOnDismissListner(new TextBubble.OnTextBubbleDismissedListener() {
                    @Override
                    public void onTextBubbleDismissed(TextBubble bubble) {
                        reminderBubble = null;
                    }
                });

                // The bubble is placed next to the reminder flag button that was clicked.
                reminderBubble.showRelativeTo(reminderFlagButton, position);
            }
        }
    }
}
