/*
 * Shows a paged list of products that match a text, drill or promo search held in SearchInfo. From
 * that list the user can open a product, add one to the cart, or add a nonstock item when nothing
 * is found. setSearchInfo or onActivityCreated calls reloadProducts, which settles a sort order
 * and then either opens the barcode scanner or starts loader 0; onCreateLoader builds that loader
 * from searchInfo and sortOrder. onLoadFinished passes the results to handleLoadResult, which
 * fills the PagingAdapter, sets the nonstock button and count label, and records one analytics
 * event per new plain-text search. Cart additions run as loader 1 on the page's own loader manager
 * and come back through onLoaded.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.SelectableProductHolder;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.sdk.analytics.AnalyticsSearchTerm;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Two loader systems are in use: the support LoaderManager runs the product search on id 0, and
 * FragmentLoaderManager, reached through getLoaders, runs cart additions on id 1.
 */
public class ProductSearchPage extends BasePageFragment
    implements LoaderManager.LoaderCallbacks,
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    SingleChoiceDialog.OnChoiceListener,
    SelectableProductHolder.ProductSelectListener,
    FragmentLoaderManager.LoaderListener,
    PagingAdapter.LoadMoreListener {

  /*
   * UI elements
   */
  @UIOutlet(viewId = R.id.search_text_label) private TextView searchTextLabel;
  @UIOutlet(viewId = R.id.search_count_label) private TextView searchCountLabel;
  @UIOutlet(viewId = R.id.list_view) private ListView listView;
  /**
   * Hidden after any successful load that returns products, and shown for an empty result only
   * when shouldShowNonstock allows it.
   */
  @UIOutlet(viewId = R.id.add_nonstock_btn) private Button addNonstockButton;


  /*
   * Data members
   */
  private PagingAdapter<Product> adapter;
  /**
   * Row thumbnail size in pixels, computed in onCreateView before the adapter exists, because each
   * row holder is built with this value.
   */
  private int thumbnailSize;
  /**
   * The current query, null until setSearchInfo or a state restore; search, title, sort dialog and
   * analytics all read it.
   */
  private SearchInfo searchInfo;
  /**
   * Null means no sort has been chosen yet; reloadProducts fills it from the user's defaults or a
   * fixed fallback, and the sort dialog replaces it.
   */
  private ProductSearch.ProductSortOrder sortOrder;
  /**
   * While true, the next successful plain-text search is sent to analytics; trackSearch clears it,
   * so one query is tracked once.
   */
  private boolean pendingAnalytics;

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The loader built by onCreateLoader delivers a List of Product, so the untyped callback casts
    // both the data and the loader before handing them on.
    List<Product> products = (List<Product>) data;
    handleLoadResult((Loader<List<Product>>) loader, products);
  }



  public void setSearchInfo(SearchInfo searchInfo) {
    this.searchInfo = searchInfo;
    // Before onCreateView the adapter is null, so only the field is stored and onActivityCreated
    // starts the search later; on a live page the new query replaces the current results and is
    // tracked again.
    if (adapter != null) {
      pendingAnalytics = true;
      reloadProducts(true);
    }
  }



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fresh page starts with no sort chosen and with analytics pending.
    sortOrder = null;
    pendingAnalytics = true;

    if (savedInstanceState != null) {
      String sortName = savedInstanceState.getString("sort_by");
      if (sortName != null) {
        // The sort is stored by name in onSaveInstanceState and rebuilt here with valueOf.
        sortOrder = ProductSearch.ProductSortOrder.valueOf(sortName);
      }

      searchInfo = savedInstanceState.getParcelable("search_info");
      // A restored page keeps its earlier sort and query but does not send the same search to
      // analytics again.
      pendingAnalytics = false;

    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_prd_search,
        R.id.content_host);

    thumbnailSize = DisplayUtil.dpToPx(48, getActivity());

    adapter = createAdapter();
    adapter.attachToListView(listView);

    listView.setOnItemClickListener(this);

    addNonstockButton.setOnClickListener(this);

    // The content host's loading, content and error states are switched later by onCreateLoader
    // and handleLoadResult.
    getContentHost().setContentSource(adapter);

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Null fields are not written, so a restore in onCreate leaves them null, just as on a fresh
    // page.
    if (this.sortOrder != null) {
      outState.putString("sort_by", this.sortOrder.toString());
    }
    if (this.searchInfo != null) {
      outState.putParcelable("search_info", searchInfo);
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The listener is set before the first load so that any cart loader on id 1 reports to this
    // page.
    getLoaders().setListener(this);

    // Passing false selects initLoader, so after a configuration change an existing loader 0 and
    // its results are reused instead of searching again.
    reloadProducts(false);
  }

  @Override
  protected void configureToolbar(ToolbarConfig toolbar) {
    toolbar.setTitle(R.string.title_product_search);
    toolbar.setMenu(R.menu.standard_sort);
    toolbar.setSearchScope(SearchHandler.SearchScope.Products);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.menu_sort:
        showSortDialog();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK with a non-blank scanned text is acted on; a cancelled or empty scan leaves
    // the page as it is.
    if (resultCode == Activity.RESULT_OK) {
      BarcodeResult result = BarcodeResult.fromIntent(data);
      if (result != null) {
        String barcodeText = result.getText();

        if (!StringUtils.isAnyBlank(barcodeText)) {
          // If inline barcode searching...
          SalespersonPrefs prefs = SalespersonPrefs.loadSettings(getContext());
          if (prefs.isInlineSearch()) {
            // Inline mode runs the barcode text as a new search on this page, in place of the
            // current results. captureBarcode is cleared so reloadProducts does not open the
            // scanner a second time.
            searchInfo.setCaptureBarcode(false);
            searchInfo.setSearchString(barcodeText);
            // True makes reloadProducts call restartLoader, so the previous results are dropped.
            reloadProducts(true);
          } else {

            // Otherwise view the results in product details...
            getNavigator().clearBackStack();

            // The scanned text is passed as both of the first two load arguments, and auto-add is
            // set on the detail page.
            ProductDetailPage page = new ProductDetailPage();
            page.load(barcodeText, barcodeText, null);
            page.setAutoAdd(true);
            page.setOrigin(ProductDetailPage.Origin.Search);
            getNavigator().push(page);
          }
        }
      }
    }

  }

  @Override
  public void onClick(View view) {
    int viewId = view.getId();
    // The nonstock button is the only view given this listener, in onCreateView.
    if (viewId == R.id.add_nonstock_btn) {
      openAddNonstock();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // A row whose id is -1 is ignored; any other row is cast to Product and opened in the detail
    // page by its product id.
    if (id != -1L) {
      Product product = (Product) adapterView.getItemAtPosition(position);

      ProductDetailPage page = new ProductDetailPage();
      page.load(product.getProductId(), null, null);
      page.setOrigin(ProductDetailPage.Origin.Search);
      getNavigator().push(page);
    }
  }

  @Override
  public void onChoiceSelected(String tag, int selectedItem) {
    // The dialog returns the chosen item id, which is matched against each sort order's getId; an
    // id with no match leaves the sort unchanged.
    ProductSearch.ProductSortOrder[] values = ProductSearch.ProductSortOrder.values();
    for (ProductSearch.ProductSortOrder value : values) {
      if (value.getId() == selectedItem) {
        sortOrder = value;
        if (hasSearch()) {
          // onCreateLoader reads sortOrder, so restarting loader 0 reruns the search in the new
          // order; with nothing to search only the field changes.
          getLoaderManager().restartLoader(0, null, this);
        }
        break;
      }
    }
  }

  /**
   * Allow add-to-order
   */
  @Override
  public void onProductSelected(Product product) {
    // Called from the select control that createAdapter installs on each row holder.
    if (product != null) {

      //Get proper qty/UOM to add to cart...
      int qtyToAdd = 1;
      // Set on both branches below: from the pack info when present, or else the table's default
      // sales unit with a quantity of 1.
      ProductUOMTable.UOM uomToUse;

      ProductPackInfo packInfo = product.getPackInfo();
      if (packInfo != null) {
        // The sell pack quantity and unit are converted to a sales-unit quantity and unit name,
        // and that name is then looked up in the product's UOM table.
        Pair<Integer, String> qtyAndUOM = ProductFormatter
            .convertToSalesUnit(packInfo.getSellPackQty(), packInfo.getSellPackUOM(),
                product.getUomTable());

        qtyToAdd = qtyAndUOM.first;
        uomToUse = product.getUomTable().findUomByName(qtyAndUOM.second);

      } else {
        uomToUse = product.getUomTable().getUomForType(ProductUOMTable.DefaultType.Sales);
      }

      CartManager.CartLine cartLine = new CartManager.CartLine(product, qtyToAdd, uomToUse);
      com.welviro.sdk.loader.Loader loader = CartManager.addCartLine(cartLine);
      // Id 1 sends the result through onLoaded to handleAddToCartResult, which shows a toast or an
      // error dialog.
      getLoaders().addLoader(loader, 1);
    }
  }


  /*
   * ANY LOAD MORE listener
   */

  @Override
  public void onLoadMore() {
    // Asks the running loader 0 for its next page through RestLoaders.loadMore; if no loader
    // exists, nothing happens.
    cancelLoading();
  }

  /*
   * LOADER callbacks
   */

  @Override
  public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
    Loader<List<Product>> loader = null;

    // A loader is created, and the spinner shown, only when there is something to search.
    if (hasSearch()) {
      // The drill and promo values go to the loader together with the text and the sort settled by
      // reloadProducts.
      loader = ProductSearch.loadProducts(getActivity(),
          searchInfo.searchString,
          searchInfo.searchDrill,
          searchInfo.searchPromo,
          sortOrder);

      getContentHost().showLoading();
    }
    // Null when hasSearch is false, so no spinner is shown in that case.
    return loader;
  }

  /**
   * Search is complete, now ->> TRACK ANALYTICS
   */
  public void handleLoadResult(Loader<List<Product>> loader, List<Product> products) {
    // RestLoaders reads both the error and the paging info from the finished loader.
    Exception error = RestLoaders.getError(loader);
    int num_results = 0;
    if (error == null) {
      PagingInfo pagingInfo = RestLoaders.getPagingInfo(loader);
      adapter.setItems(products, pagingInfo);

      // The nonstock button appears only for an empty result, and it is hidden again after any
      // load that finds products.
      if (CollectionUtils.isEmpty(products) && shouldShowNonstock()) {
        addNonstockButton.setVisibility(View.VISIBLE);
      } else {
        addNonstockButton.setVisibility(View.GONE);
      }


      getContentHost().showContent();

      //Track analytics

      num_results = pagingInfo == null ? products.size() : pagingInfo.getTotalItems();
      // The tracked count is the total from the paging info when there is one, else the number of
      // rows returned; for example, a first page of 25 rows with a total of 310 tracks 310.
      trackSearch(num_results);


    } else {
      String errMsg = error.getMessage();
      if (errMsg != null && errMsg.contains("Please narrow your search")) {
        //Show the popup alert and Track with
        // Client-Side too many records error code 2000
        getContentHost().setContentLoadingFailed(errMsg);
        num_results = 2000;
        trackSearch(num_results);
      } else {
        //Any other
        getContentHost().showError();
      }

    }
    // The label shows the adapter's filtered count after both success and error, not the total
    // that was sent to analytics.
    num_results = adapter.applyFilter();
    updateCountLabel(num_results);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // A reset leaves an empty list in the content state with a count of zero.
    getContentHost().showContent();
    updateCountLabel(0);
    adapter.setItems((List<Product>) null);
  }

  /*
   * LOAD MANAGER callback
   */

  @Override
  public void onLoaded(int loaderId, LoadResult result) {
    switch (loaderId) {
      case 1: //Add to cart
        // Only id 1, the cart addition from onProductSelected, is routed here.
        handleAddToCartResult(result);
        break;

      default:
        break;
    }
  }

  private void handleAddToCartResult(LoadResult result) {
    if (result.isSuccess()) {
      // The plural is for one item, matching the single cart line that onProductSelected adds.
      showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, 1, 1));
    } else {
      OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_add_to_cart_error,
          result.getError());
    }
  }

  /*
   * Private helpers
   */

  private void reloadProducts(boolean discardCurrent) {

    // Without a query this does nothing, so the list stays empty until setSearchInfo supplies one.
    if (searchInfo != null) {

        // A non-blank drill id selects the drill default sort and the in-category relevance
        // fallback.
        boolean drillSearch = !StringUtils.isAnyBlank(searchInfo.searchDrill);

        // If no sort order has been defined, get users defined order and
        // apply it.
        if (sortOrder == null) {
          // Sort is resolved in this order: the sort already held, then the signed-in user's
          // default for this kind of search, then a fixed fallback.
          User user = SessionManager.getUser();
          if (user != null) {
            if (drillSearch) {
              sortOrder = user.getDefaultDrillProductSort();
            } else {
              sortOrder = user.getDefaultProductSort();
            }
          }
        }

        // If sort order has still not been set, default based on drill or
        // not.
        if (sortOrder == null) {
          if (drillSearch) {
            sortOrder = ProductSearch.ProductSortOrder.RelevanceInCategory;
          } else {
            sortOrder = ProductSearch.ProductSortOrder.Description;
          }
        }

      // A query flagged for barcode capture opens the scanner instead of searching; the flag is
      // cleared first, so a later reload does not open it again.
      if (this.searchInfo.captureBarcode) {

        searchInfo.captureBarcode = false;
        launchBarcodeCapture();
      } else {
        updateTitle();

        // restartLoader drops the current results and searches again. initLoader keeps an existing
        // loader 0 and its data. With nothing to search (a cancelled scan) no loader starts.
        if (hasSearch()) {
          // Either call makes the manager use this page's onCreateLoader for id 0.
          if (discardCurrent) {
            getLoaderManager().restartLoader(0, null, this);
          } else {
            getLoaderManager().initLoader(0, null, this);
          }
        }
      }
    }
  }

  /**
   * A loader is created only when the search string, drill or promo is non-blank.
   */
  private boolean hasSearch() {
    return searchInfo != null && (!StringUtils.isAnyBlank(searchInfo.searchString)
        || !StringUtils.isAnyBlank(searchInfo.searchDrill)
        || !StringUtils.isAnyBlank(searchInfo.searchPromo));
  }

  private void cancelLoading() {
    // Only loader 0, the product search, is asked for more.
    Loader loader = getLoaderManager().getLoader(0);
    if (loader != null) {
      RestLoaders.loadMore(loader);
    }
  }

  private void showSortDialog() {
    if (searchInfo != null) {
      // Drill searches offer their own list of sort choices, and the current sortOrder id marks
      // the selected entry, so reloadProducts must have set sortOrder first.
      int sortId = StringUtils.isAnyBlank(searchInfo.searchDrill) ?
          R.array.prod_search_sortbys : R.array.drill_prods_sortbys;
      SingleChoiceDialog.show(getFragmentManager(), R.string.action_sortby, sortId,
          sortOrder.getId(), "sort-by", this);
    }
  }

  private void updateTitle() {
    if (searchInfo == null) {
      // Title priority is the drill name, then the promo name, then the raw search text, and
      // otherwise the generic title.
      searchTextLabel.setText(R.string.title_product_search);
    } else if (!StringUtils.isAnyBlank(searchInfo.searchDrillName)) {
      searchTextLabel.setText(searchInfo.searchDrillName);
    } else if (!StringUtils.isAnyBlank(searchInfo.searchPromoName)) {
      searchTextLabel.setText(searchInfo.searchPromoName);
    } else if (!StringUtils.isAnyBlank(searchInfo.searchString)) {
      searchTextLabel.setText(searchInfo.searchString);
    } else {
      searchTextLabel.setText(R.string.title_product_search);
    }
  }

  private void updateCountLabel(int total) {
    String countText = DisplayUtil
        .getCountText(getResources(), R.plurals.products_found, R.string.no_products_found,
            total, total);
    searchCountLabel.setText(countText);
  }

  private PagingAdapter<Product> createAdapter() {
    return new PagingAdapter<>(getActivity(), R.layout.list_item_product, this,
        new BindingAdapter.ViewBinder<Product>() {
          @Override
          public void bindView(View view, Product item, boolean firstBind) {
            // The holder is cached in the view's tag so that recycled rows reuse it; it is
            // selectable and reports selections to onProductSelected.
            SelectableProductHolder holder = (SelectableProductHolder) view.getTag();
            if (holder == null) {
              holder = new SelectableProductHolder(view, getImageLoader(), thumbnailSize);

              holder.setSelectable(true);
              holder.setProductSelectListener(ProductSearchPage.this);

              view.setTag(holder);
            }
            holder.bind(item);
          }
        });
  }

  private void launchBarcodeCapture() {
    Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
    // The scan result comes back through onActivityResult.
    startActivityForResult(intent, 0);
  }

  private boolean shouldShowNonstock() {
    User user = SessionManager.getUser();
    // Nonstock entry is offered only to users with product-not-found permission, and only for
    // searches that are not drill searches.
    return user != null && user.getProductNotFoundAllowed() && searchInfo != null && StringUtils
        .isAnyBlank(searchInfo.searchDrill);
  }

  private void openAddNonstock() {
    AddNonstockPage addPage = new AddNonstockPage();
    addPage.init(AddNonstockPage.Mode.AddToCart,
        searchInfo != null ? searchInfo.searchString : null);
    getNavigator().push(addPage);
  }

  private void trackSearch(int numResults) {
    // Only plain-text searches are tracked; drill and promo browsing is skipped even while
    // pendingAnalytics is set.
    boolean not_drill = StringUtils.isAnyBlank(searchInfo.getSearchDrill());
    boolean not_promo = StringUtils.isAnyBlank(searchInfo.getSearchPromo());
    if (pendingAnalytics && not_drill && not_promo) {
      pendingAnalytics = false; //Track only once!
      User user = SessionManager.getUser();
      Customer customer = SessionManager.getCurrentShipTo();
      // The term records the search text, the Products scope, the result count, the current
      // ship-to customer's id and name, and the user's home branch.
      AnalyticsSearchTerm term = new AnalyticsSearchTerm(
          searchInfo.getSearchString(),
          "Products",
          numResults,
          customer.getCustomerId(),
          customer.getName(),
          user.getHomeBranch()
      );

      AnalyticsTracker.trackSearchTerm(this.getActivity(), term);
    }
  }

  /**
   * Classes
   */

  public static class SearchInfo extends JsonParcelable {

    /**
     * JsonIgnore keeps the static creator out of Jackson serialization of this object.
     */
    @JsonIgnore
    public static final Parcelable.Creator<SearchInfo> CREATOR = createCreator(SearchInfo.class);

    /**
     * When true, reloadProducts opens the scanner instead of searching and clears this flag.
     */
    private boolean captureBarcode;
    private String searchString;
    /**
     * The drill id is sent to the search loader, while searchDrillName is used only for the title.
     */
    private String searchDrill;
    private String searchDrillName;
    /**
     * The promo id is sent to the search loader, while searchPromoName is used only for the title.
     */
    private String searchPromo;
    private String searchPromoName;


    public boolean isCaptureBarcode() {
      return captureBarcode;
    }

    public void setCaptureBarcode(boolean captureBarcode) {
      this.captureBarcode = captureBarcode;
    }

    public String getSearchString() {
      return searchString;
    }

    public void setSearchString(String searchString) {
      this.searchString = searchString;
    }

    public String getSearchDrill() {
      return searchDrill;
    }

    public void setSearchDrill(String searchDrill) {
      this.searchDrill = searchDrill;
    }

    public String getSearchDrillName() {
      return searchDrillName;
    }

    public void setSearchDrillName(String searchDrillName) {
      this.searchDrillName = searchDrillName;
    }

    public String getSearchPromo() {
      return searchPromo;
    }

    public void setSearchPromo(String searchPromo) {
      this.searchPromo = searchPromo;
    }

    public String getSearchPromoName() {
      return searchPromoName;
    }

    public void setSearchPromoName(String searchPromoName) {
      this.searchPromoName = searchPromoName;
    }
  }
}
