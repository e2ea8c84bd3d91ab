/*
 * Shows product results for a quick pad search and adds the tapped product to the quick pad. The
 * caller hands over the search text and an already fetched page of results through setSearchInfo,
 * and createAdapter shows those rows when the view is built; the page starts no search of its own.
 * More rows are fetched only when the adapter calls onLoadMore: runSearch sends the stored paging
 * info as loader 1, and onLoaded passes the result to applySearchResults, which adds it after the
 * rows already held in SearchInfo. SearchInfo is saved to and restored from instance state, so the
 * loaded rows survive recreation of the page.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.managers.CartManager2;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.SelectableProductHolder;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class QuickPadSearchPage extends BasePageFragment
    implements AdapterView.OnItemClickListener, FragmentLoaderManager.LoaderListener,
    PagingAdapter.LoadMoreListener {

  /*
   * UI elements
   */
  @UIOutlet(viewId = R.id.search_text_label) private TextView searchTextLabel;
  @UIOutlet(viewId = R.id.search_count_label) private TextView searchCountLabel;
  @UIOutlet(viewId = R.id.list_view) private ListView listView;


  /*
   * Data members
   */
  private PagingAdapter<Product> adapter;
  private int thumbnailSize;
  /**
   * Holds the search text plus every row loaded so far, together with the latest paging info.
   */
  private SearchInfo searchInfo;

  /**
   * Must be called before onCreateView for these results to show, because createAdapter reads them
   * only once.
   */
  public void setSearchInfo(String searchText, Product.ProductList searchResults) {
    this.searchInfo = new SearchInfo();
    this.searchInfo.searchText = searchText;
    this.searchInfo.searchResults = searchResults;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // The restored rows are shown again by createAdapter, which runs after onCreate.
      this.searchInfo = savedInstanceState.getParcelable("search_info");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_search,
        R.id.content_host);

    thumbnailSize = DisplayUtil.dpToPx(48, getActivity());

    // The label shows a fixed caption, not the search text.
    searchTextLabel.setText(R.string.title_sel_product);

    adapter = createAdapter();
    adapter.attachToListView(listView);

    listView.setOnItemClickListener(this);

    ContentHost contentHost = getContentHost();
    contentHost.setEmptyCaption(R.string.no_products_found);
    contentHost.setErrorCaption(R.string.title_prod_search_error);
    contentHost.setContentSource(adapter);

    // The count is set here from the adapter's filtered total and is hidden when that total is
    // zero.
    updateCountLabel();

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.searchInfo != null) {
      outState.putParcelable("search_info", searchInfo);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Required so that runSearch's loader 1 reports back to onLoaded.
    getLoaders().setListener(this);
  }

  @Override
  protected void configureToolbar(ToolbarConfig toolbar) {
    toolbar.setTitle(R.string.title_quickpad);
  }

  /**
   * Adds the chosen product to the quick pad and goes back.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    if (id != -1L) {

      // The toast count is CartManager2's total after the add, not just the one product added
      // here.
      Product product = (Product) adapterView.getItemAtPosition(position);
      CartManager2.addItem(product);
      getNavigator().clearBackStack();
      int num_added = CartManager2.getCount();
      showToast(getResources()
          .getQuantityString(R.plurals.toast_qp_items_added, num_added, num_added), false);



    }
  }

  /*
   * ANY LOAD MORE listener
   */

  @Override
  public void onLoadMore() {
    // Each request for more rows runs one further search for the next page.
    runSearch();
  }

  /*
   * LOAD MANAGER callback
   */

  @Override
  public void onLoaded(int loaderId, LoadResult result) {
    switch (loaderId) {
      case 1: //Product search
        handleAddToCartResult(result);
        break;

      default:
        break;
    }
  }

  private void handleAddToCartResult(LoadResult result) {
    if (result.isSuccess()) {
      // The data is expected to be a Product.ProductList, as applySearchResults takes.
      getContentHost().showContent();
      applySearchResults(result.getData());
    } else {
      getContentHost().showError();
    }
  }

  /*
   * Private helpers
   */

  private PagingAdapter<Product> createAdapter() {
    PagingAdapter<Product> adapter = new PagingAdapter<>(getActivity(),
        R.layout.list_item_product, this, new BindingAdapter.ViewBinder<Product>() {
      @Override
      public void bindView(View view, Product item, boolean firstBind) {
        SelectableProductHolder holder = (SelectableProductHolder) view.getTag();
        if (holder == null) {
          holder = new SelectableProductHolder(view, getImageLoader(), thumbnailSize);

          // Rows are not selectable here, so choosing a product goes through onItemClick.
          holder.setSelectable(false);

          view.setTag(holder);
        }
        holder.bind(item);
      }
    });

    // Seeds the list with the rows held in SearchInfo, so a page built after setSearchInfo or a
    // restore shows them at once.
    if (searchInfo != null && searchInfo.searchResults != null) {
      adapter.setItems(searchInfo.searchResults.getProducts(),
          searchInfo.searchResults.getPagingInfo());
    }
    return adapter;
  }

  private void applySearchResults(Product.ProductList productList) {
    if (productList != null) {
      if (this.searchInfo == null) {
        this.searchInfo = new SearchInfo();
      }
      // Held rows go in front of the new page; for example, 20 held rows and 20 new ones give 40
      // rows in load order.
      if (this.searchInfo.searchResults != null) {
        List<Product> foundItems = this.searchInfo.searchResults.getProducts();
        if (CollectionUtils.isNotEmpty(foundItems)) {
          List<Product> newItems = productList.getProducts();
          if (CollectionUtils.isNotEmpty(newItems)) {
            newItems.addAll(0, foundItems);
          } else {
            // An empty page keeps the held rows and takes only the new paging info.
            productList.setProducts(foundItems);
          }
        }
      }
      // The merged list, with the latest paging info, replaces the stored one, so the next
      // runSearch continues from it.
      this.searchInfo.searchResults = productList;

      adapter.setItems(productList.getProducts(), productList.getPagingInfo());

    }
  }

  private void updateCountLabel() {

    int total = adapter.applyFilter();

    String countText = DisplayUtil
        .getCountText(getResources(), R.plurals.products_found, R.string.no_products_found, total,
            total);
    searchCountLabel.setText(countText);
    searchCountLabel.setVisibility(total <= 0 ? View.GONE : View.VISIBLE);

  }

  private void runSearch() {
    if (searchInfo != null) {
      // With no rows held, null paging info is passed.
      PagingInfo paging = searchInfo.searchResults != null ?
          searchInfo.searchResults.getPagingInfo() : null;

      // The search uses a fixed Description order and passes null as its second argument.
      Loader loader = ProductSearch.searchProducts(searchInfo.searchText, null,
          ProductSearch.ProductSortOrder.Description, paging);

      // The result arrives in onLoaded under id 1.
      getLoaders().addLoader(loader, 1);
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

    private String searchText;

    /**
     * Grows as pages arrive, because applySearchResults replaces it with the merged list each
     * time.
     */
    private Product.ProductList searchResults;

    public String getSearchText() {
      return searchText;
    }

    public void setSearchText(String searchText) {
      this.searchText = searchText;
    }

    public Product.ProductList getSearchResults() {
      return searchResults;
    }

    public void setSearchResults(Product.ProductList searchResults) {
      this.searchResults = searchResults;
    }
  }
}
