package com.welviro.oetouch.ui.orderedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.BasePageFragment;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.SelectableProductHolder;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.Arrays;
import java.util.List;

/**
 * Product search screen for adding new order items
 */
public class ProductSearchFragment extends BasePageFragment
        implements LoaderManager.LoaderCallbacks<List<Product>>,
            View.OnClickListener,
            AdapterView.OnItemClickListener,
            TextView.OnEditorActionListener,
            BindingAdapter.ViewBinder<Product>,
        PagingAdapter.LoadMoreListener{
    // UI
    @UIOutlet(viewId = R.id.search_text_input)
    private AutoCompleteTextView searchInput;
    @UIOutlet(viewId = R.id.scan_button)
    private ImageButton scanButton;
    @UIOutlet(viewId = R.id.list_view)
    private ListView resultList;

    /**
     * Thumbnail size in pixels, computed once from 48dp for the current display density.
     */
    private int thumbSize;

    // Adapter
    private PagingAdapter<Product> productAdapter;


    /**
     * Initializes view-related object references upon fragment creation
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflatePage(inflater, container, R.layout.page_order_edit_prd, R.id.content_host);

        // Setup the search field
        searchInput.setAdapter(new SuggestionAdapter(getContext()));
        // The keyboard's search/done action starts the product search.
        searchInput.setOnEditorActionListener(this);
        // Picking the suggestion does not search; it takes the typed text as an order comment.
        searchInput.setOnItemClickListener(new SuggestionClickListener());

        // Setup a paging adapter with manual load-more control
        productAdapter = new PagingAdapter<Product>(getActivity(), R.layout.list_item_product, this, this);
        // This fragment is both the row binder and the load-more listener for the results list.
        resultList.setAdapter(productAdapter);
        resultList.setOnItemClickListener(this);

        scanButton.setOnClickListener(this);

        // Pre-calc thumb size
        thumbSize = DisplayUtil.dpToPx(48, getActivity());

        // Configure states
        getStateView().setContentSource(productAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show the keyboard on the first pass over this screen
        if (savedInstanceState == null){
            // The field needs focus before showSoftInput() can open the keyboard for it. This only
            // happens on first creation, not after a restore.
            searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService() can return null, so the keyboard request is skipped in that case.
            if (imm != null){
                imm.showSoftInput(searchInput, 0);
            }
        }
    }

    /**
     * Configures the navigation toolbar and options menu for this page
     */
    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_order_detail);
        config.setShowHomeIcon(true);
        config.setLogoRes(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;

        switch (item.getItemId()){
            case android.R.id.home:
                // Hide the keyboard before leaving so it does not stay open over the previous
                // page.
                UIUtils.hideKeyboard(searchInput, getActivity());
                getNavigator().goBack();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return isConsumed;
    }

    /**
     *  Handles navigation responses from the barcode scanner
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed scans are ignored. Request code 1 matches the scan started in
        // onClick().
        if (resultCode == Activity.RESULT_OK){
            switch(requestCode){
                case 1:
                    // Barcode scan
                    handleBarcodeResult(data);
                    break;
            }
        }
    }

    /**
     * Handles a submitted search query
     * @param newQuery Submitted query
     * @return true to indicate the request was handled
     */
    @Override
    public boolean onSearchSubmitted(String newQuery){
        // Close the keyboard and fire search
        UIUtils.hideKeyboard(searchInput, getActivity());

        // onCreateLoader() reads the query from the field, not from an argument, so the text must
        // be in the field before the search runs.
        searchInput.setText(newQuery);
        runSearch();

        return true;
    }

    /**
     * Handle general button clicks
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.scan_button:
                Intent scanIntent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                // Request code 1 must match the case handled in onActivityResult().
                startActivityForResult(scanIntent, 1);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean isConsumed = false;
        // Listen for the search press
        if (UIUtils.isEditorDoneAction(actionId, event)){
            UIUtils.hideKeyboard(searchInput, getActivity());
            runSearch();
            isConsumed = true;
        }

        return isConsumed;
    }

    /**
     * Opens a details page for the selected item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grab the product
        openProductDetail(position);
    }

    /**
     * Called by the adapter when more results are needed; lets the loader process additional pages
     */
    @Override
    public void onLoadMore() {
        // Loader id 0 is the one runSearch() restarts. It is null until a search has run.
        Loader<List<Product>> loader = getLoaderManager().getLoader(0);
        if (loader != null){
            RestLoaders.hasMore(loader);
        }
    }

    // Binding

    /**
     * Adapter callback asking us to bind our list item to the view
     */
    @Override
    public void bindView(View rowView, Product item, boolean isAltRow) {
        // The row holder is cached in the view tag so recycled rows reuse it. Rows are not
        // selectable because a tap only opens the product details.
        SelectableProductHolder viewTag = (SelectableProductHolder)rowView.getTag();

        if (viewTag == null){
            viewTag = new SelectableProductHolder(rowView, getImageLoader(), thumbSize);
            viewTag.setSelectable(false);
            rowView.setTag(viewTag);
        }

        viewTag.bind(item);
    }

    // Loader Callbacks

    @Override
    public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
        // Stays null when the query is blank, so no request is made and the loading state is not
        // shown.
        Loader<List<Product>> loader = null;
        String query = searchInput.getText().toString();

        // runSearch() starts no loader for a blank query, whitespace included.
        if (!StringUtils.isAnyBlank(query)){
            // Show the loading state
            getStateView().showLoading();

            // Define a loader that will query the rest api
            loader = ProductSearch.loadProducts(getActivity(), query, null, null, ProductSearch.ProductSortOrder.Description);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Product>> loader, List<Product> data) {
        showResults(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<Product>> loader) {
        getStateView().showContent();
        // Clears the results list; the cast picks the list overload of setItems.
        productAdapter.setItems((List<Product>)null);
    }

    public void showResults(Loader<List<Product>> loader, List<Product> response){
        // Errors are read from the loader, not from the response list, so the list is only trusted
        // when this is null.
        Exception err = RestLoaders.getError(loader);

        if (err == null){
            // Data has arrived, update the adapter which will trigger the list adapter refresh
            PagingInfo paging = RestLoaders.getPagingInfo(loader);
            // The paging info lets the adapter tell whether more pages can be requested through
            // onLoadMore().
            productAdapter.setItems(response, paging);

            // Release the ui from any loading/error states that may be in effect
            getStateView().showContent();
        }
        else{
            // Error or too many results
            if (err.getMessage() != null && err.getMessage().contains("Please narrow your search")){
                // The server's "narrow your search" text is shown as-is. Any other error gets the
                // generic failure state.
                getStateView().setContentLoadingFailed(err.getMessage());
            }
            else{
                getStateView().showLoadFailed();
            }
        }
    }

    // Utils

    /**
     * Fires the loader to run the search
     */
    private void runSearch(){
        // A blank field does nothing. restartLoader() drops the previous loader so a changed
        // query is actually re-run.
        if (!StringUtils.isAnyBlank(searchInput.getText().toString())){
            // Restart so that a changed query creates a new loader
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Takes the result of the barcode scanner and feeds it into the search box
     */
    private void handleBarcodeResult(Intent data){
        // Extract the raw text result and feed it into the search field
        BarcodeResult barcodeResult = BarcodeResult.fromIntent(data);
        // A missing result or blank text leaves the field and the current results unchanged.
        if (barcodeResult != null){
            String text = barcodeResult.getText();

            if (!StringUtils.isAnyBlank(text)) {
                searchInput.setText(text);
                runSearch();
            }
        }
    }

    /**
     * The chosen text becomes the session's order comment, and the page closes without searching.
     */
    private void selectSuggestion(String suggestion){
        searchInput.setText(suggestion);

        // Add a comment
        ((OrderEditActivity)getActivity()).createTaskTag().setComment(suggestion);

        UIUtils.hideKeyboard(searchInput, getActivity());
        getNavigator().goBack();
    }

    // Suggestion Filter
    private static class SuggestionFilter extends Filter{
        /**
         * The filter never narrows anything: every input returns the full list, which is the
         * single add-comment entry. It only records the typed text so the click handler can read
         * it back.
         */
        private String lastQuery;
        private final BaseAdapter adapter;
        private final List<String> suggestions;

        public SuggestionFilter(BaseAdapter adapter, String[] suggestions){
            this.adapter = adapter;
            this.suggestions = Arrays.asList(suggestions);
        }

        public String getLastQuery(){
            return lastQuery;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint is stored as "", so getLastQuery() returns null only before the
            // first filtering pass.
            lastQuery = constraint == null ? "" : constraint.toString();
            FilterResults results = new FilterResults();
            results.values = suggestions;
            results.count = suggestions.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            adapter.notifyDataSetChanged();
        }
    }
    // Suggestion Adapter
    private static class SuggestionAdapter extends ArrayAdapter<String>{
        /**
         * Holds one fixed entry taken from a string resource.
         */
        private final SuggestionFilter filter;

        public SuggestionAdapter(Context context) {
            this(context, android.R.layout.simple_list_item_1, new String[] { context.getResources().getString(R.string.suggest_add_cmt)});
        }

        private SuggestionAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            // The filter gets the same array, so its result count always matches the adapter's
            // rows.
            filter = new SuggestionFilter(this, objects);
        }

        @Override
        public Filter getFilter(){
            // Returning this filter keeps the suggestion showing for whatever text is typed.
            return filter;
        }
    }
    // Suggestion Click Listener
    private class SuggestionClickListener implements AdapterView.OnItemClickListener{
        /**
         * The clicked row is ignored; the typed query, not the row text, is passed on as the
         * choice.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Echo back the last typed query as the selection
            SuggestionAdapter adapter = (SuggestionAdapter)parent.getAdapter();
            SuggestionFilter filter = (SuggestionFilter)adapter.getFilter();
            String choice = filter.getLastQuery();
            selectSuggestion(choice);
        }
    }


    private void openProductDetail(int positionOfProduct){
        // Open a new page as a detail view
        Product selected = (Product)productAdapter.getItem(positionOfProduct);
        if (selected != null){
            ProductDetailPage fragment = new ProductDetailPage();
            // Only the product id is passed; the two null arguments are left unset.
            fragment.setProduct(selected.getProductId(), null, null);
            fragment.setOrigin(ProductDetailPage.Origin.OrderEdit);
            getNavigator().pushPage(fragment);
        }
    }


}
