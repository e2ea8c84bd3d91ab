/*
 * Builds a quick pad of cart entries from typed or scanned product numbers, lets the user change
 * quantities or delete entries, and sends the whole pad as an order. Typed, submitted or scanned
 * text goes to performSearch, which starts a product search loader. onLoaded routes the result: no
 * match shows a dialog, one match is added to CartManager2, and several open QuickPadSearchPage.
 * The list shows CartManager2.getItems() and is reloaded through refreshCart after each change and
 * on resume. Quantity edits go from each row's QtyPickerView through the shared QtyPickerCallbacks
 * into CartManager2.updateItem. The add-to-cart menu runs the CartManager2.buildOrder loader and
 * clears the pad on success.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.CartManager2;
import com.welviro.oetouch.managers.CartManager2.CartEntry;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.ProductItemViewHolder;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.sdk.analytics.AnalyticsSearchTerm;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A page for the user to enter product numbers for quick lookup.
 */
public class QuickPadListPage extends BasePageFragment
	implements View.OnClickListener,  TextView.OnEditorActionListener, AdapterView.OnItemClickListener,
				CheckableActionListView.OnCheckableActionListener, QtyPickerDialog.CallbacksProvider,
				FragmentLoaderManager.LoaderListener, BindingAdapter.ViewBinder<CartEntry>,
				OptionDialogFragment.ResultListener
{
	//Constants
	private static final int REQUEST_BARCODE = 1;
	/**
	 * These ids are matched only in onLoaded. REQUEST_BARCODE also uses the value 1, but it
	 * belongs to the separate space of activity request codes.
	 */
	private static final int LOADER_ADD_QUICKPAD = 1,
							 LOADER_SEARCH_PRODUCT = 2;
	/**
	 * Message tag given to the clear-confirmation dialog. onOptionSelected matches it to tell that
	 * dialog's answer apart.
	 */
	private static final String CONFIRM_CLEAR = "CONF_CLEAR";

	//Views
	@UIOutlet(R.id.search_text_input)
	private EditText searchInput;
	@UIOutlet(R.id.scan_button)
	private ImageButton scanButton;
	@UIOutlet(R.id.list_view)
	private CheckableActionListView listView;

	//Other Members
	private BindingAdapter<CartEntry> adapter;
	private int thumbWidth;
	/**
	 * A single instance serves every row's picker and also the quantity dialog, which gets it
	 * through getCallbacks.
	 */
	private QtyPickerView.QtyPickerViewCallbacks qtyCallbacks;


	/// Overrides

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflateView(inflater, container, R.layout.page_quickpad_list, R.id.content_host);
		searchInput.setOnEditorActionListener(this);
		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		listView.configureCheckableActions(R.menu.delete_item_context, this);
		scanButton.setOnClickListener(this);
		// QuickPadItemHolder's constructor hands this instance to each row's picker, so it must
		// exist before any row is bound.
		qtyCallbacks = new QtyPickerCallbacks();

		thumbWidth = DisplayUtil.dpToPx(48, getActivity());

		ContentHost contentHost = getContentHost();
		contentHost.setContentSource(adapter);

		return contentView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Without this listener, finished search and add-to-cart loaders would never reach
		// onLoaded.
		getFragmentLoaders().setListener(this);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		// Reloading on resume makes the list show cart entries that changed while this page was
		// not in front.
		refreshCart();
	}

	@Override
	protected void configureToolbar (ToolbarConfig toolbar)
	{
		toolbar.setTitle(R.string.title_quickpad);
		toolbar.setMenu(R.menu.quickpad_list);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed scans are ignored, so handleBarcodeResult only ever sees a
		// successful result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_BARCODE:
					handleBarcodeResult(data);
					break;
			}
		}
	}

	@Override
	public boolean onSearchSubmitted (String query)
	{
		UIUtils.hideKeyboard(searchInput, getActivity());
		// The query is copied into the box because performSearch, trackSearch and
		// handleSearchResult all read the search text from there.
		searchInput.setText(query);
		performSearch();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.menu_add_to_cart:
				startAddToCart();
				break;
			case R.id.menu_clear_quickpad:
				// The user's answer comes back in onOptionSelected, tagged with CONFIRM_CLEAR.
				OptionDialogFragment.newYesNoDialog(getFragmentManager(), -1,
							R.string.msg_clear_quickpad, CONFIRM_CLEAR).setResultListener(this);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/// <b>ResultListener</b> implementation

	@Override
	public void onOptionSelected (OptionDialogFragment dialog, String message,
			OptionDialogFragment.ButtonOption selectedOption)
	{
		// The pad is cleared only when the CONFIRM_CLEAR dialog gets YES. Any other button leaves
		// it unchanged.
		if (message.equals(CONFIRM_CLEAR) && selectedOption == OptionDialogFragment.ButtonOption.YES) {
			clearQuickPad();
		}
	}


	/// OnClickListener implementation

	@Override
	public void onClick (View v)
	{
		switch (v.getId()) {
			case R.id.scan_button:
				startActivityForResult(new Intent(getActivity(), BarcodeCaptureActivity.class),
						REQUEST_BARCODE);
				break;
		}
	}


	/// OnItemClickListener implementation

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		// Rows that report a negative id are ignored.
		if (id >= 0) {
			CartEntry entry = (CartEntry)parent.getItemAtPosition(position);
			if (entry != null) {
				//Show the product's detail page
				ProductDetailPage detailPage = new ProductDetailPage();
				detailPage.init(entry.product.getProductId(), null, null);
				detailPage.setOrigin(ProductDetailPage.Origin.QuickPad);

				getNavigator().pushPage(detailPage);
			}
		}
	}


	/// <b>ViewBinder</b> implementation

	@Override
	public void bindView (View view, CartEntry entry, boolean isCached)
	{
		// Each holder is stored in its view's tag, so a recycled view reuses its holder and its
		// picker callbacks instead of building them again.
		QuickPadItemHolder viewTag = (QuickPadItemHolder)view.getTag();
		if (viewTag == null) {
			//Create and cache a new view tag
			viewTag = new QuickPadItemHolder(view, getImageLoader(), thumbWidth);
			view.setTag(viewTag);
		}

		viewTag.bind(entry);
	}


	/// OnEditorActionListener implementation

	@Override
	public boolean onEditorAction (TextView view, int actionId, KeyEvent keyEvent)
	{
		boolean handled = false;
		// Only the editor's done action starts a search. Other editor actions return false and
		// keep their default handling.
		if (UIUtils.isEditorDoneAction(actionId, keyEvent)) {
			UIUtils.hideKeyboard(searchInput, getActivity());
			performSearch();
			handled = true;
		}

		return handled;
	}


	/// <b>CallbacksProvider</b> implementation

	@Override
	public QtyPickerView.QtyPickerViewCallbacks getCallbacks ()
	{
		return qtyCallbacks;
	}


	/// <b>CheckableActionListener</b> implementation

	@Override
	public boolean onCheckableActionClick (@MenuRes int menuId, List<Integer> checkedPositions)
	{
		boolean handled = false;

		switch (menuId)
		{
			case R.id.menu_delete:
				List<CartEntry> entriesToRemove = new ArrayList<CartEntry>();
				for (Integer position : checkedPositions) {
					// Checked positions are turned into entries before anything is removed,
					// because removing entries first would shift the positions that follow.
					CartEntry entry = (CartEntry)listView.getItemAtPosition(position);
					entriesToRemove.add(entry);
				}

				if (CollectionUtils.isNotEmpty(entriesToRemove)) {
					CartManager2.removeItems(entriesToRemove);
				}

				// The list is reloaded even when nothing was removed, which also resets its
				// display after the action.
				refreshCart();
				handled = true;
				break;
		}

		return handled;
	}

	@Override
	public boolean onPrepareCheckableAction (Menu menu, List<Integer> checkedPositions)
	{
		// Returning false leaves the delete menu unchanged for every selection.
		return false;
	}


	/// <b>LoaderListener</b> implementation

	@Override
	public void onLoaded (int id, LoadResult result)
	{
		switch (id) {
			case LOADER_ADD_QUICKPAD:
				handleAddResult(result);
				break;
			case LOADER_SEARCH_PRODUCT:
				handleSearchResult(result);
				break;
		}
	}


	/// Private Implementation

	/** Handles the result of adding the quickpad items to the cart. */
	private void handleAddResult (LoadResult result)
	{
		if (result.isSuccess()) {
			// The count is read before clearQuickPad empties CartManager2, so the toast reports
			// how many entries were sent.
			int itemCount = CartManager2.getCount();
			clearQuickPad();
			showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart,
							itemCount, itemCount));
		} else {
			OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_add_qp_error,
					result.getError());
		}
	}

	/** Handles the result of searching a product number. */
	private void handleSearchResult (LoadResult result)
	{
		if (result.isSuccess()) {
			getContentHost().showContent();
			Product.ProductList list = result.getData();

			if (list != null) {
				//Report the search result
				trackSearch(list);

				List<Product> products = list.getProducts();
				// A null or empty product list counts as no match and shows an info dialog.
				if (!CollectionUtils.isNotEmpty(products)) {
					OptionDialogFragment.newInfoDialog(getFragmentManager(), -1,
							R.string.no_products_found);
				} else if (products.size() == 1) {
					//Add the product to the quick pad
					CartManager2.addItem(products.get(0));
					refreshCart();
					int itemCount = CartManager2.getCount();
					showToast(getResources().getQuantityString(R.plurals.toast_qp_items_added,
								itemCount, itemCount));
				} else {
					QuickPadSearchPage searchPage = new QuickPadSearchPage();
					// The search page receives both the text that was searched and the full result
					// list.
					searchPage.setSearchInfo(searchInput.getText().toString(), list);
					getNavigator().pushPage(searchPage);
				}
			}
		} else {
			// A failed search puts the host into its load-failed state with the product search
			// error title.
			getContentHost().setContentLoadingFailed(R.string.title_prod_search_error);
		}
	}

	/** Refreshes this page's cart. */
	private void refreshCart ()
	{
		adapter.setItems(CartManager2.getItems());
	}

	/** Starts adding the quick pad items to the cart. */
	private void startAddToCart ()
	{
		Loader loader = CartManager2.buildOrder();
		getFragmentLoaders().addLoader(loader, LOADER_ADD_QUICKPAD);
	}

	/** Clears the quick pad items. */
	private void clearQuickPad ()
	{
		CartManager2.clear();
		refreshCart();
	}

	/** Searches for products matching the text in the search box. */
	private void performSearch ()
	{
		String searchQuery = searchInput.getText().toString();
		// A blank or empty query starts no loader and leaves the list as it is.
		if (!StringUtils.isAnyBlank(searchQuery)) {
			//Show progress
			getContentHost().showLoading();

			//Use the user's search sort order
			ProductSearch.ProductSortOrder sortOrder = ProductSearch.ProductSortOrder.Description;
			// The sort order falls back to Description when no user is signed in or the user has
			// no default sort.
			User user = SessionManager.getUser();
			if (user != null) {
				sortOrder = user.getDefaultProductSort();
				if (sortOrder == null) {
					sortOrder = ProductSearch.ProductSortOrder.Description;
				}
			}

			// The first and last arguments are null. Only the query text and the sort order narrow
			// the search.
			Loader loader = ProductSearch.searchProducts(searchQuery, null, sortOrder, null);

			//So we can show the search term on the next page
			loader.setTag(searchQuery);

			//Run it
			getFragmentLoaders().addLoader(loader, LOADER_SEARCH_PRODUCT);
		}
	}

	/** Creates a list adapter. */
	private BindingAdapter<CartEntry> createAdapter ()
	{
		// The adapter starts with the current pad entries, so rows show even before onResume calls
		// refreshCart.
		return new BindingAdapter<CartEntry>(getActivity(), R.layout.list_item_quickpad_item,
				CartManager2.getItems(), this);
	}

	/** Creates a qty picker item from the specified cart entry. */
	private QtyPickerView.QtyPickerItem createPickerItem (CartEntry entry)
	{
		QtyPickerView.QtyPickerItem qtyItem = new QtyPickerView.QtyPickerItem();
		// itemTag carries the CartEntry, which is how the callbacks find the adapter position and
		// the id of the entry to update.
		qtyItem.itemTag = entry;
		qtyItem.imageUrl = entry.product.getThumbnailURL();
		qtyItem.description = entry.product.getDescription();
		qtyItem.quantity = entry.quantity;
		qtyItem.uom = entry.uom;
		qtyItem.uomChoices = entry.product.getUomTable().getUoms();

		return qtyItem;
	}

	/** Handles the result from the barcode scanner activity. */
	private void handleBarcodeResult (Intent intent)
	{
		BarcodeResult barcodeResult = BarcodeResult.fromIntent(intent);
		if (barcodeResult != null) {
			//Set the scanned product number in the search box and search
			String text = barcodeResult.getText();
			if (!StringUtils.isAnyBlank(text)) {
				searchInput.setText(text);
				performSearch();
			}
		}
	}

	/** Tracks the search term executed. */
	private void trackSearch (Product.ProductList productList)
	{
		int productCount;
		PagingInfo pagingInfo = productList.getPagingInfo();
		// The paging total is preferred over the list size. For example, 25 products in the page
		// with a total of 120 gives 120.
		if (pagingInfo == null) {
			productCount = CollectionUtils.size(productList.getProducts());
		} else {
			productCount = pagingInfo.getTotalItems();
		}

		String searchTerm = searchInput.getText().toString();
		User user = SessionManager.getUser();
		Customer shipTo = SessionManager.getCurrentShipTo();

		AnalyticsSearchTerm searchTermData = new AnalyticsSearchTerm(searchTerm,
					"Products", productCount, shipTo.getCustomerId(), shipTo.getName(),
					user.getHomeBranch());

		AnalyticsTracker.trackSearchTerm(getActivity(), searchTermData);
	}


	//Other Members

	/** Implements callbacks for the qty picker. */
	private class QtyPickerCallbacks implements QtyPickerView.QtyPickerViewCallbacks
	{
		/// <b>QtyPickerViewCallbacks</b> implementation

		@Override
		public QtyPickerView.QtyPickerItem getNextitem (QtyPickerView.QtyPickerItem currentItem)
		{
			CartEntry entry = (CartEntry)currentItem.itemTag;
			// Finds the entry's adapter index and steps one forward. With 3 entries, moving from
			// index 2 gives 3, which is not below 3, so the result is null at the last item.
			int itemIndex = adapter.indexOf(entry) + 1;
			return itemIndex < adapter.getCount()
					? createPickerItem((CartEntry)adapter.getItem(itemIndex))
					: null;
		}

		@Override
		public QtyPickerView.QtyPickerItem getPreviousItem (QtyPickerView.QtyPickerItem currentItem)
		{
			CartEntry entry = (CartEntry)currentItem.itemTag;
			int itemIndex = adapter.indexOf(entry) - 1;
			// Steps one back. Moving from index 0 gives -1, so the result is null at the first
			// item.
			return itemIndex >= 0
					? createPickerItem((CartEntry)adapter.getItem(itemIndex))
					: null;
		}

		@Override
		public void onQtyChanged (QtyPickerView.QtyPickerItem item, boolean fromUser)
		{
			CartEntry entry = (CartEntry)item.itemTag;
			// The entry is updated through CartManager2 by its id, and refreshCart then rebinds
			// the rows from the updated items.
			CartManager2.updateItem(entry.id, item.quantity, item.uom);
			refreshCart();
		}

		@Override
		public void showQtyPickerDialog (QtyPickerView.QtyPickerItem item)
		{
			// This page is passed as the CallbacksProvider, so the dialog reaches the same
			// qtyCallbacks through getCallbacks.
			QtyPickerDialog.show(getFragmentManager(), item, "QTY_PICKER_DLG", QuickPadListPage.this);
		}
	}

	/** Caches and binds often used views for the adapter items. */
	private class QuickPadItemHolder extends ProductItemViewHolder
	{
		//Views
		@UIOutlet(R.id.qty_picker)
		public QtyPickerView qtyPicker;
		@UIOutlet(R.id.case_qty_view)
		public TextView caseQtyView;


		/// Construction

		public QuickPadItemHolder (View view, ImageLoader2 imageLoader, int thumbWidth)
		{
			super(view, imageLoader, thumbWidth);

			// Each row's picker gets the page's shared callbacks once, when the holder is first
			// created for a view.
			qtyPicker.setCallbacks(qtyCallbacks);
		}


		/// Public Implementation

		public void bind (CartEntry entry)
		{
			loadImage(entry.product.getThumbnailURL());
			setDescription(entry.product.getDescription());
			setProductPrice(entry.product);
			bindAvailability(entry.product);
			setCustomerPo(entry.product.getCustomerPartNumber());

			bindUoms(entry.product.getUomTable());
			// A new picker item is built on every bind, so the picker shows the entry's current
			// quantity and unit of measure.
			qtyPicker.setItem(createPickerItem(entry));
		}


		/// Private Implementation

		@SuppressLint("DefaultLocale")
		private void bindUoms (ProductUOMTable uomTable)
		{
			List<ProductUOMTable.UOM> uoms = uomTable == null ? null : uomTable.getUoms();
			// The case-quantity line appears only when there are at least two units. For example,
			// EA with 1 and CS with 12 gives "EA (1)  CS (12)", joined by two spaces. A null table
			// or a single unit hides the line.
			if (CollectionUtils.size(uoms) > 1) {
				List<String> uomLabels = new ArrayList<String>();
				for (ProductUOMTable.UOM uom : uoms) {
					uomLabels.add(String.format("%s (%d)", uom.getUom(), uom.getQuantity()));
				}

				caseQtyView.setVisibility(View.VISIBLE);
				caseQtyView.setText(context.getResources().getString(R.string.case_qty_label,
							StringUtils.join(uomLabels, "  ")));
			} else {
				caseQtyView.setVisibility(View.GONE);
			}
		}
	}
}
