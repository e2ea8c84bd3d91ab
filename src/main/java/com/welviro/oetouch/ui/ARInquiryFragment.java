/*
 * Shows an AR summary as of a chosen date in two tabs, ship-to and bill-to, and each tab is a list
 * with its own three-section adapter. A single loader with id 0 fetches the summary for whichever
 * tab is current and the as-of date. Tab changes and date picks restart that loader, and each
 * result goes to the adapter of the tab that is current when it arrives. The as-of date is kept
 * across recreation through the saved state bundle and is shown as the title of a menu item.
 * Tapping the balances row opens an order search page for the current tab's customer type and
 * date.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.ArSummaryManager;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.animation.SlideAnimationFactory;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.SummaryHolders;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The AR inquiry page fragment.
 */
public class ARInquiryFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<ARSummary>,AdapterView.OnItemClickListener,DatePickerFragment.DateSetListener
{
	
	// - - - - - view fields
	
	@UIOutlet(viewId=R.id.tab_view)
	private TabHost tabView;
	
	@UIOutlet(viewId=R.id.st_list_view)
	private ListView stListView;
	
	@UIOutlet(viewId=R.id.bt_list_view)
	private ListView btListView;
	
	
	// - - - - - adapter fields
	
	private ARSummaryAdapter shipToAdapter;
	private ARSummaryAdapter billToAdapter;
	
	
	// - - - - - instance fields
	
	private Date asOfDate = null;
	
	
	// - - - - - fragment life cycle
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// try to get the as of date
		if (savedInstanceState != null) {
			// A missing key returns 0, and any value of 0 or below counts as unset, so the date
			// then falls back to the current time below.
			long asOfDateMillis = savedInstanceState.getLong("asof_date", 0);
			if (asOfDateMillis > 0)
				this.asOfDate = new Date(asOfDateMillis);
		}
		// This covers both a fresh start and a bundle with no usable date, so asOfDate is never
		// null after onCreate, and later code reads it without checks.
		if (this.asOfDate == null)
			this.asOfDate = new Date();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.asOfDate != null)
			outState.putLong("asof_date", this.asOfDate.getTime());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View page = inflatePage(inflater, container, R.layout.page_arinq, android.R.id.tabcontent);
		
		setupTabs();
		
		this.shipToAdapter = new ARSummaryAdapter(getActivity(), true);
		bindList(this.stListView, this.shipToAdapter);
		
		this.billToAdapter = new ARSummaryAdapter(getActivity(), false);
		bindList(this.btListView, this.billToAdapter);
		
		return page;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loader 0 is the only loader. initLoader reuses an existing loader and its last result
		// after recreation, while the tab and date paths call restartLoader to force a new query.
		getLoaderManager().initLoader(0, null, this);
	}


	@Override
	protected void configureToolbar(ToolbarConfig tbc)
	{
		tbc.setTitle(R.string.title_arinq);
		tbc.setMenu(R.menu.ar_inquiry);
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// show the as of date on its menu item
		MenuItem asofMI = menu.findItem(R.id.menu_asof_date);
		// The item is looked up by id and may be absent from the menu, so the title is set only
		// when it is found.
		if (asofMI != null)
			asofMI.setTitle(NumberFormatter.formatDate(this.asOfDate));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_asof_date:
			showAsOfDatePicker();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	// - - - - - list on item click


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// getSectionItemId returns 1 only for the balances row and -1 for the orders and credit
		// rows, so only the balances row navigates.
		if (id == 1) {
			// Tab 0 is ship-to because setupTabs adds the ship-to tab first.
			boolean shipTo = (this.tabView.getCurrentTab() == 0);
			ArSummaryManager.CustomerType custType = shipTo ? ArSummaryManager.CustomerType.ShipTo : 
				ArSummaryManager.CustomerType.BillTo;
			OrderSearchPage orderSearchPage = new OrderSearchPage();
			orderSearchPage.setParams(custType, this.asOfDate);
			getNavigator().push(orderSearchPage);
		}
	}


	// - - - - - date selection callback
	
	@Override
	public void onDateChosen(String tag, Calendar date)
	{
		// Stores the picked date, then restarts loader 0 so the current tab's summary is fetched
		// again for that date.
		this.asOfDate = date.getTime();
		refreshToolbar();
		getLoaderManager().restartLoader(0, null, this);
	}
	
	
	// - - - - - loader callbacks
	
	@Override
	public android.support.v4.content.Loader<ARSummary> onCreateLoader(int id, Bundle args)
	{
		// The loading state stays up until onLoadFinished shows content or an error, or
		// onLoaderReset shows content.
		getContentHost().showLoading();
		// The customer type is fixed from the current tab when the loader is created, which is why
		// the tab listener has to restart the loader to get the other tab's data.
		boolean shipTo = (this.tabView.getCurrentTab() == 0);
		ArSummaryManager.CustomerType custType = shipTo ? ArSummaryManager.CustomerType.ShipTo : 
			ArSummaryManager.CustomerType.BillTo;
		return ArSummaryManager.getArSummary(getActivity(), custType, this.asOfDate);
	}

	@Override
	public void onLoadFinished(Loader<ARSummary> loader, ARSummary summary)
	{
		updateSummary(loader, summary);
	}

	public void updateSummary(Loader<ARSummary> loader, ARSummary summary)
	{
		// The adapter is picked by the tab that is current when the result arrives, not by the tab
		// that was current when the loader was created.
		ARSummaryAdapter adapter = (this.tabView.getCurrentTab() == 0) ? this.shipToAdapter : 
			this.billToAdapter;
		// On error the adapter is cleared, so figures from an earlier date or tab do not remain
		// behind the error state.
		if (RestLoaders.getError(loader) == null) {
			adapter.setSummary(summary);
			getContentHost().showContent();
		} else {
			adapter.setSummary((ARSummary)null);
			getContentHost().showError();
		}
	}


	@Override
	public void onLoaderReset(Loader<ARSummary> loader)
	{
		// A reset shows the content area and empties only the current tab's adapter.
		getContentHost().showContent();
		ARSummaryAdapter adapter = (this.tabView.getCurrentTab() == 0) ? this.shipToAdapter : 
			this.billToAdapter;
		adapter.setSummary((ARSummary)null);
	}


	// - - - - - initialization methods
	
	@SuppressWarnings("deprecation")
	private void setupTabs()
	{
		FragmentActivity activity = getActivity();
		
		// set up the tab view
		this.tabView.setup();
		
		// create the ship-to tab
		TabHost.TabSpec spec = this.tabView.newTabSpec("ship-to");
		spec.setIndicator(TabViewFactory.newTabView(activity, R.string.opt_ship_to));
		// Each tab's content is the list view with the matching id, so switching tabs shows one
		// list and hides the other.
		spec.setContent(R.id.st_list_view);
		this.tabView.addTab(spec);
		
		// create the bill-to tab
		spec = this.tabView.newTabSpec("bill-to");
		spec.setIndicator(TabViewFactory.newTabView(activity, R.string.opt_bill_to));
		spec.setContent(R.id.bt_list_view);
		this.tabView.addTab(spec);
		
		// set a callback to animate the lists and reload on tab change
		this.tabView.setOnTabChangedListener(new TabAnimationListener());
	}
	
	private void bindList(ListView listView, ListAdapter listAdapter)
	{
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// A null divider together with zero height removes any gap between rows.
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}
	
	private void showAsOfDatePicker()
	{
		// The tag identifies this picker. onDateChosen receives it but does not check it, because
		// this is the only date picker on the page.
		DatePickerFragment.showDate(getFragmentManager(), this.asOfDate, "asofdate", this);
	}
	
	
	private class TabAnimationListener extends SlideAnimationFactory implements TabHost.OnTabChangeListener
	{
		public TabAnimationListener()
		{
			super(ARInquiryFragment.this.getActivity());
		}
		
		
		@Override
		public void onTabChanged(String tabName)
		{
			// The tag matches the one given to newTabSpec in setupTabs. Any tag other than bill-to
			// is treated as ship-to.
			if ("bill-to".equals(tabName)) {
				stListView.setAnimation(slideOutLeft());
				btListView.setAnimation(slideInFromRight());
			} else {
				stListView.setAnimation(slideInFromLeft());
				btListView.setAnimation(slideOutRight());
			}
			// Restarting is needed because onCreateLoader reads the current tab to choose the
			// customer type.
			getLoaderManager().restartLoader(0, null, ARInquiryFragment.this);
		}
	}
	
	/**
	 * Presents one summary as three sections: balances, orders and credit. Each section has a
	 * single row, and every row binds the same summary object through a holder specific to its
	 * section.
	 */
	private static class ARSummaryAdapter extends SectionedAdapter
	{
		
		// - - - - - instance fields
		
		private Activity activity;
		private List<String> sectionTitles;
		private ARSummary summary;
		
		
		// - - - - - constructor
		
		public ARSummaryAdapter(Activity activity,@SuppressWarnings("unused")boolean shipTo)
		{
			// initialize section titles
			this.activity = activity;
			// The titles are loaded once, in section order, so indices 0 to 2 line up with the
			// cases in getItemView.
			Resources resources = activity.getResources();
			this.sectionTitles = new ArrayList<String>();
			this.sectionTitles.add(resources.getString(R.string.section_balances));
			this.sectionTitles.add(resources.getString(R.string.section_orders));
			this.sectionTitles.add(resources.getString(R.string.section_credit));
		}
		
		
		// - - - - - public methods
		
		public void setSummary(ARSummary summary)
		{
			this.summary = summary;
			notifyDataSetChanged();
		}
		
		
		@Override
		public int getSectionCount()
		{
			return 3;
		}


		@Override
		public int getSectionItemViewType(SectionedAdapter.SectionPosition pos)
		{
			// The view type equals the section index, so rows from different sections never
			// recycle each other's layouts.
			return pos.section;
		}
		
		@Override
		public int getItemViewTypeCount()
		{
			// Returns 3, one view type for each section title, which covers the section indices 0
			// to 2 returned above.
			return this.sectionTitles.size();
		}


		@Override
		public int getSectionItemCount(@SuppressWarnings("unused")int sectionIndex)
		{
			// all sections have a single row
			return 1;
		}


		@Override
		public Object getSectionHeader(int sectionIndex)
		{
			return this.sectionTitles.get(sectionIndex);
		}


		@Override
		public Object getSectionItem(@SuppressWarnings("unused")SectionedAdapter.SectionPosition pos)
		{
			// every row shows the summary
			return this.summary;
		}


		@Override
		public long getSectionItemId(SectionedAdapter.SectionPosition pos)
		{
			// only the balances item has an id
			return (pos.section == 0) ? 1 : -1;
		}


		@Override
		public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent)
		{
			String title = (String)getSectionHeader(sectionIndex);
			return StdListHeadings.cardHeading(this.activity, convertView, title);
		}


		@Override
		public View getItemView(SectionedAdapter.SectionPosition pos, View convertView, ViewGroup parent)
		{
			View view;
			SummaryHolders.SummaryBinder binder;
			switch (pos.section) {
			case 0:
				// Reusing convertView is valid because the per-section view type means a recycled
				// view always comes from this same layout.
				view = inflateIfNeeded(R.layout.list_item_arbals, convertView, parent);
				binder = SummaryHolders.getAgingHolder(view);
				break;
			case 1:
				view = inflateIfNeeded(R.layout.list_item_arords, convertView, parent);
				binder = SummaryHolders.getDepositsHolder(view);
				break;
			case 2:
				view = inflateIfNeeded(R.layout.list_item_arcred, convertView, parent);
				binder = SummaryHolders.getCreditHolder(view);
				break;
			default:
				throw new IllegalArgumentException("invalid section index");
			}

			// The summary is null before the first load and after an error or reset, and the
			// binder receives it as it is.
			binder.bind(this.summary);
			return view;
		}
		
		private View inflateIfNeeded(int layoutResId, View convertView, ViewGroup parent)
		{
			// Inflating with attachToRoot false lets the list attach the row itself while the row
			// still takes its layout params from parent.
			return (convertView == null) ? this.activity.getLayoutInflater().inflate(
				layoutResId, parent, false) : convertView;
		}
	}
}
