/*
 * Searches products by description and hands the chosen one to OrderSearchFragment2. An initial
 * text from setSearchText fills the input. Pressing Done destroys and recreates loader 0,
 * onCreateLoader reads the current input and starts ProductSearch.loadProducts sorted by
 * description, and deliverResults passes the results to the paging adapter or shows an error.
 * Tapping a row navigates back and passes the product to the first OrderSearchFragment2 found
 * among the fragment manager's fragments.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.branchviews.SelectableProductHolder;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * Screen for picking a product by searching its description.
 */
public class ProductSearchFragment extends BasePageFragment implements
      LoaderManager.LoaderCallbacks<List<Product>>,
      AdapterView.OnItemClickListener,
      TextView.OnEditorActionListener, PagingAdapter.LoadMoreListener {

   @UIOutlet(viewId = R.id.search_text_input)
   private EditText searchInput;
   @UIOutlet(viewId = R.id.list_view)
   private ListView resultsList;

   private PagingAdapter<Product> productAdapter;

   /**
    * Row thumbnail edge in pixels, computed in onCreateView from 48dp and passed to each row
    * holder.
    */
   private int thumbnailSize;

   /**
    * Initial search text; it is not updated as the user types, so the instance state saves this
    * initial value rather than the current input.
    */
   private String searchText;

   public void setSearchText(String searchText) {
      this.searchText = searchText;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         searchText = savedInstanceState.getString("search_text");
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (searchText != null) {
         outState.putString("search_text", searchText);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      View view = inflateContent(
            inflater, container, R.layout.page_order_search_adv_prd_sel, R.id.content_host);
      productAdapter = createAdapter();
      productAdapter.attachToListView(resultsList);
      resultsList.setOnItemClickListener(this);
      getStateView().setContentSource(productAdapter);
      thumbnailSize = DisplayUtil.dpToPixels(48, getActivity());
      searchInput.setOnEditorActionListener(this);
      searchInput.requestFocus();
      // Shows the keyboard after the long animation delay; the fragment may be detached by then,
      // so a missing activity skips it.
      searchInput.postDelayed(new Runnable() {
         @Override
         public void run() {
            Activity activity = getActivity();
            if (activity == null) {
               return;
            }
            InputMethodManager manager = (InputMethodManager)
                  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.showSoftInput(searchInput, 1);
         }
      }, getResources().getInteger(android.R.integer.config_longAnimTime));
      // Set only on a fresh start, so after recreation the field's text is not replaced by the
      // initial value.
      if (savedInstanceState == null) {
         searchInput.setText(searchText);
      }
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // After recreation this reconnects to loader 0 so earlier results are delivered again. On a
      // fresh start, or before any search, nothing loads until the user presses Done.
      if (savedInstanceState != null && getLoaderManager().getLoader(0) != null) {
         getLoaderManager().initLoader(0, null, this);
      }
   }

   @Override
   protected void configureToolbar(ToolbarConfig toolbarConfig) {
      toolbarConfig.setTitle(R.string.title_order_search_adv_prd_sel);
   }

   @Override
   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;
      // Only the Done action is consumed; other editor actions return false and keep their default
      // handling.
      if (UIUtils.isEditorDoneAction(actionId, event)) {
         UIUtils.hideKeyboard(searchInput, getActivity());
         // initLoader alone would reuse the existing loader and its old keyword. Destroying it
         // first forces a new query with the current text. Blank text starts no loader.
         if (!StringUtils.isAnyBlank(searchInput.getText().toString())) {
            getLoaderManager().destroyLoader(0);
            getLoaderManager().initLoader(0, null, this);
         }
         handled = true;
      }
      return handled;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (id != ListView.INVALID_POSITION) {
         UIUtils.hideKeyboard(searchInput, getActivity());
         // Hides the keyboard before leaving the screen.
         selectProduct((Product)parent.getItemAtPosition(position));
      }
   }

   @Override
   public void onLoadMore() {
      restartLoader();
   }

   @Override
   public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
      Loader<List<Product>> loader = null;
      // Reads the keyword from the input when the loader is created, not from args; blank text
      // returns no loader and leaves the state view unchanged.
      String searchKeyword = searchInput.getText().toString();
      if (!StringUtils.isAnyBlank(searchKeyword)) {
         loader = ProductSearch.loadProducts(getActivity(), searchKeyword,
                                             null, null,
                                             ProductSearch.ProductSortOrder.Description);
         getStateView().showLoading();
      }
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<List<Product>> loader, List<Product> data) {
      deliverResults(loader, data);
   }

   public void deliverResults(Loader<List<Product>> loader, List<Product> data) {
      // Results count as success only when the loader reports no error; items are stored with the
      // loader's paging info so the adapter can ask for more through onLoadMore.
      if (RestLoaders.getError(loader) == null) {
         productAdapter.setItems(data, RestLoaders.getPagingInfo(loader));
         getStateView().showContent();
      }
      else {
         getStateView().showError();
      }
   }

   @Override
   public void onLoaderReset(Loader<List<Product>> loader) {
      // On reset the list is emptied and the state view switched back to content.
      getStateView().showContent();
      productAdapter.setItems((List<Product>) null);
   }

   private PagingAdapter<Product> createAdapter() {
      return new PagingAdapter<>(
            getActivity(),
            R.layout.list_item_product,
            this,
            new BindingAdapter.ViewBinder<Product>() {
               @Override
               public void bindView(View view, Product item, boolean isDemo) {
                  // A holder is created once per row view and cached in its tag, so recycled rows
                  // reuse it; the add-to-cart control is hidden because this screen only picks a
                  // product.
                  SelectableProductHolder holder = (SelectableProductHolder)view.getTag();
                  if (holder == null) {
                     holder = new SelectableProductHolder(
                           view, getImageLoader(), thumbnailSize);
                     holder.setAddToCartVisible(false);
                     view.setTag(holder);
                  }
                  holder.bind(item);
               }
            }
      );
   }

   private void restartLoader() {
      Loader loader = getLoaderManager().getLoader(0);
      if (loader != null) {
         RestLoaders.hasMore(loader);
      }
   }

   private void selectProduct(Product product) {
      // A null product does nothing. Otherwise this navigates back first, then hands the product
      // to the first OrderSearchFragment2 among the fragment manager's fragments; if none is
      // found, the choice is dropped.
      if (product != null) {
         getNavigator().goBack();
         for (Fragment fragment: getFragmentManager().getFragments()) {
            if (fragment instanceof OrderSearchFragment2) {
               ((OrderSearchFragment2)fragment).onProductSelected(product);
               break;
            }
         }
      }
   }

}
