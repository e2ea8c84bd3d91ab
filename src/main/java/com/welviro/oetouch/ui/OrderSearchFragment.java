/*
 * Runs an order search described by an OrderSearchInfo and lists the results, sorted on the device
 * by a chosen sort key. The search info comes from setSearchInfo or the saved state, and it drives
 * loader id 0, the empty and error captions, the toolbar title and the labels. When its
 * scanBarcode flag is set, a barcode scan starts instead of the search, and the scanned text
 * becomes the search text. The loaded orders are kept and re-sorted by refreshList each time they
 * arrive or the sort key changes. SortDialogFragment changes that key by finding this page through
 * MainActivity's navigator, and tapping a result opens its order detail.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.formatting.OrderComparator;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.ui.branchviews.OrderHolder;
import com.welviro.oetouch.ui.search.AppDataProvider;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Collections;
import java.util.List;

/**
 * The order search page fragment.
 */
public class OrderSearchFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<List<Order>>,AdapterView.OnItemClickListener
{
	
	// - - - - - view fields
	
	@UIOutlet(viewId=R.id.search_text_label)
	private TextView searchTextLabel;
	
	@UIOutlet(viewId=R.id.search_count_label)
	private TextView searchCountLabel;
	
	@UIOutlet(viewId=R.id.list_view)
	private ListView resultsList;
	
	
	// - - - - - instance variables
	
	private BindingAdapter<Order> resultsAdapter;
	private OrderManager.OrderSearchInfo searchInfo;
	/**
	 * Holds the last successful result, which refreshList sorts in place. It is null until a load
	 * succeeds and again after a reset.
	 */
	private List<Order> orders;
	private OrderComparator.SortKey sortBy = OrderComparator.SortKey.OrderNumber;
	
	
	// - - - - - search info parameter
	
	public void setSearchInfo(OrderManager.OrderSearchInfo searchInfo)
	{
		this.searchInfo = searchInfo;
		// A non-null resultsList marks that the view exists. Until then the search waits for
		// onActivityCreated, which calls reload(false), and afterwards the loader is restarted for
		// the new criteria.
		if (this.resultsList != null) {
			reload(true);
		}
	}
	
	
	// - - - - - fragment life cycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			String sortByStr = savedInstanceState.getString("sort_by");
			// The blank check avoids calling valueOf on a missing key, since valueOf throws for a
			// name that is not a SortKey constant.
			if (!StringUtils.isAnyBlank(sortByStr))
				this.sortBy = OrderComparator.SortKey.valueOf(sortByStr);

			this.searchInfo = savedInstanceState.getParcelable("search_info");
		}
		
		// From here on searchInfo is never null, so onCreateView and the label methods read its
		// fields without checks.
		if (this.searchInfo == null)
			this.searchInfo = new OrderManager.OrderSearchInfo();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("sort_by", this.sortBy.toString());
		if (this.searchInfo != null)
			outState.putParcelable("search_info", this.searchInfo);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View page = inflatePage(inflater, container, R.layout.page_search, R.id.content_host);
		this.resultsAdapter = createResultsAdapter();

		this.resultsList.setOnItemClickListener(this);
		this.resultsList.setAdapter(this.resultsAdapter);
		
		// set up the content host
		int emptyCaptionResId = R.string.no_orders_found; 
		// The empty caption follows the order type: Bids and Invoices have their own text, and
		// every other type uses the generic no-orders text.
		switch (this.searchInfo.orderType) {
		case Bids:
			emptyCaptionResId = R.string.no_bids_found;
			break;
		case Invoices:
			emptyCaptionResId = R.string.no_inv_found;
			break;
		default:
			// ok
			break;
		}
		ContentHost host = getContentHost();
		host.setEmptyCaption(emptyCaptionResId);
		host.setErrorCaption(R.string.msg_order_search_error);
		host.setContentSource(this.resultsAdapter);
		
		return page;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// initLoader keeps an existing result after recreation instead of searching again.
		reload(false);
	}


	@Override
	protected void configureToolbar(ToolbarConfig tbc)
	{
		// setup toolbar title and menu
		int titleResId = R.string.title_order_search;
		// The toolbar shows the order type as its title only in browse-by-type mode, and otherwise
		// it shows the generic search title.
		if (this.searchInfo != null && this.searchInfo.browseByType) {
			switch(this.searchInfo.orderType) {
			case Bids:
				titleResId = R.string.order_type_bids;
				break;
			case Invoices:
				titleResId = R.string.order_type_inv;
				break;
			case Open:
				titleResId = R.string.order_type_open;
				break;
			default:
				// ok
				break;
			}
		}
		tbc.setTitle(titleResId);
		tbc.setMenu(R.menu.search_sort);
		
		// provide app data when searching
		tbc.setSearch(SearchHandler.SearchScope.Orders, new AppDataProvider() {
			@Override
			public Bundle getAppData()
			{
				// The current search info is passed as app data under order_search_info, so the
				// search handler receives the criteria of this page.
				Bundle appData = new Bundle();
				appData.putParcelable("order_search_info", OrderSearchFragment.this.searchInfo);
				return appData;
			}
		});
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_sort:
			showSortDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result with non-blank scanned text replaces the search text. The flag is
		// cleared so that reload runs the search rather than opening the scanner again.
		if (resultCode == Activity.RESULT_OK) {
			BarcodeResult barcode = BarcodeResult.fromIntent(data);
			if (barcode != null) {
				String content = barcode.getText();
				if (!StringUtils.isAnyBlank(content)) {
					this.searchInfo.scanBarcode = false;
					this.searchInfo.searchText = content;
					reload(true);
				}
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows with a negative id are ignored, and the clicked order is read back from the list at
		// that position.
		if (id >= 0) {
			Order order = (Order)this.resultsList.getItemAtPosition(position);
			if (order != null) {
				OrderDetailFragment orderDetailFrag = new OrderDetailFragment();
				orderDetailFrag.configure(order.getOrderId(), order.getOrderReleaseId(), 
					this.searchInfo.orderType);
				getNavigator().push(orderDetailFrag);
			}
		}
	}



	// - - - - - loader callbacks
	
	@Override
	public android.support.v4.content.Loader<List<Order>> onCreateLoader(int id, Bundle args)
	{
		getContentHost().showLoading();
		return OrderManager.searchOrders(getActivity(), this.searchInfo);
	}


	@Override
	public void onLoadFinished(Loader<List<Order>> loader, List<Order> orders)
	{
		showOrders(loader, orders);
	}


	public void showOrders(android.support.v4.content.Loader<List<Order>> loader,List<Order> orders)
	{
		// On failure the previous orders stay in the adapter, and only the host switches to its
		// error state.
		if (RestLoaders.isSuccessful(loader)) {
			this.orders = orders;
			refreshList();
			getContentHost().showContent();
		} else {
			getContentHost().showError();
		}
	}


	@Override
	public void onLoaderReset(Loader<List<Order>> loader)
	{
		// A reset drops the result and refreshes, which empties the list and sets the count label
		// to zero.
		getContentHost().showContent();
		this.orders = null;
		refreshList();
	}

	
	// - - - - - implementation methods
	
	private void reload(boolean restart)
	{
		if (this.searchInfo == null)
			return;
		
		// The scan flag is one-shot: it is cleared before launching, so any later reload, for
		// example after recreation, runs the search instead of scanning again.
		if (this.searchInfo.scanBarcode) {
			this.searchInfo.scanBarcode = false;
			launchBarcodeScanner();
		} else {
			LoaderManager loaderMgr = getLoaderManager();
			// restart discards any previous result for the new criteria, while init reuses one if
			// a loader already exists.
			if (restart)
				loaderMgr.restartLoader(0, null, this);
			else
				loaderMgr.initLoader(0, null, this);
			updateSearchLabel();
		}
	}
	
	private void updateSearchLabel()
	{
		// In browse mode the label is hidden. Otherwise it shows the search text, or the order
		// type name when no text was entered.
		if (this.searchInfo.browseByType) {
			this.searchTextLabel.setVisibility(View.GONE);
		} else {
			this.searchTextLabel.setVisibility(View.VISIBLE);
			if (!StringUtils.isAnyBlank(this.searchInfo.searchText)) {
				this.searchTextLabel.setText(this.searchInfo.searchText);
			} else {
				int titleResId = R.string.title_order_search;
				switch(this.searchInfo.orderType) {
				case Bids:
					titleResId = R.string.order_type_bids;
					break;
				case Invoices:
					titleResId = R.string.order_type_inv;
					break;
				case Open:
					titleResId = R.string.order_type_open;
					break;
				default:
					break;
				}
				this.searchTextLabel.setText(titleResId);
			}
		}
	}
	
	private void updateCountLabel(int count)
	{
		String countStr;
		int zeroResId = R.string.no_orders_found;
		int pluralsId = R.plurals.orders_found;
		switch (this.searchInfo.orderType) {
		case Bids:
			zeroResId = R.string.no_bids_found;
			pluralsId = R.plurals.bids_found;
			break;
		case Invoices:
			zeroResId = R.string.no_inv_found;
			pluralsId = R.plurals.inv_found;
			break;
		default:
			break;
		}
		// The zero string and the plural set follow the order type, so for Invoices no_inv_found
		// and inv_found are used, and for any type other than Bids or Invoices the generic order
		// strings are used.
		countStr = DisplayUtil.pluralText(getResources(), pluralsId, zeroResId, count, count);
		this.searchCountLabel.setText(countStr);
		// The count label is hidden when there are no results.
		this.searchCountLabel.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
	}
	

	private BindingAdapter<Order> createResultsAdapter()
	{
		return new BindingAdapter<Order>(getActivity(), R.layout.list_item_order_result, 
			new BindingAdapter.ViewBinder<Order>() {
			@Override
			public void bindView(View view, Order order, boolean selected)
			{
				// The holder is cached in the view tag, so it is built once for each row view and
				// reused whenever that view is recycled.
				OrderHolder orderHolder = (OrderHolder)view.getTag();
				if (orderHolder == null) {
					orderHolder = new OrderHolder(view);
					view.setTag(orderHolder);
				}
				// The order type is passed so the holder can bind the row according to that type.
				orderHolder.bindOrder(order, OrderSearchFragment.this.searchInfo.orderType);
			}
		});
	}
	
	
	/** Shows the order search sort by dialog. */
	private void showSortDialog()
	{
		SortDialogFragment sortDialog = new SortDialogFragment();
		sortDialog.setSortBy(this.sortBy);
		sortDialog.show(getFragmentManager(), "SEL_SORTBY");
	}
	
	
	/** Updates the UI with the orders in {@link #orders}. */
	private void refreshList()
	{
		int count = 0;
		if (CollectionUtils.isNotEmpty(this.orders)) {
			// Sorting happens in place on the list the loader delivered. A null or empty list is
			// left unsorted and gives a count of 0.
			Collections.sort(this.orders, new OrderComparator(this.sortBy));
			count = this.orders.size();
		}
		// The adapter receives the list even when it is null, so a reset also clears the rows.
		this.resultsAdapter.setItems(this.orders);
		updateCountLabel(count);
	}
	
	
	/** Starts an Activity to scan a barcode. */
	private void launchBarcodeScanner()
	{
		Intent scanIntent = new Intent(getActivity(), BarcodeCaptureActivity.class);
		// The scan uses request code 0, and onActivityResult handles the result without checking
		// the request code.
		startActivityForResult(scanIntent, 0);
	}
	
	
	/** Subclass of DialogFragment that provides a list of sort keys to choose from. */
	public static class SortDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
	{
		
		// - - - - - instance fields
		
		private OrderComparator.SortKey sortBy = OrderComparator.SortKey.CustPO;
		
		
		// - - - - - public methods
		
		public void setSortBy(OrderComparator.SortKey sortBy)
		{
			// The key set here is what the dialog marks as checked. The CustPO default applies
			// only if it is never called.
			this.sortBy = sortBy;
		}
		
		
		// - - - - - life cycle methods
		
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// After recreation the key comes from the dialog's own saved state, because the value
			// set by setSortBy is not kept.
			if (savedInstanceState != null)
				this.sortBy = OrderComparator.SortKey.valueOf(savedInstanceState.getString("sort_by"));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The checked row is the current key's rank, so the ord_search_sortbys array has to
			// list the keys in rank order, and onClick maps the chosen index back through the same
			// rank.
			builder.setTitle(R.string.action_sortby);
			
			// select current sort key
			builder.setSingleChoiceItems(R.array.ord_search_sortbys, this.sortBy.getRank(), this);
			
			return builder.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putString("sort_by", this.sortBy.toString());
		}



		// - - - - - dialog callback
		

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The dialog is dismissed first, so it closes even when no search page is found below.
			dialog.dismiss();
			
			// get the current page
			FragmentActivity activity = getActivity();
			// The dialog keeps no reference to the page. It looks the page up through
			// MainActivity's navigator and does nothing if another page is current.
			if (activity instanceof MainActivity) {
				BasePageFragment page = ((MainActivity)activity).getPageNavigator().getCurrentPage();
				if (page instanceof OrderSearchFragment) {
					OrderSearchFragment searchPage = (OrderSearchFragment)page;
					
					// update the search page
					stop: for (OrderComparator.SortKey key : OrderComparator.SortKey.values()) {
						// Scans every key for the one whose rank equals the chosen index. Choosing
						// the first row (which 0) picks the rank-0 key, and the already loaded
						// orders are re-sorted without a new query.
						if (key.getRank() == which) {
							searchPage.sortBy = key;
							searchPage.refreshList();
							break stop;
						}
					}
				}
			}
		}
	}
}
