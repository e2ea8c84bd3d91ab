/*
 * Shows the available promotions sorted by description, and opens a product search for the one the
 * user taps. onCreateView binds the list to a BindingAdapter and gives the content host its empty
 * and error captions. onActivityCreated then starts loader 0. Its onCreateLoader switches the host
 * to loading and returns the loader from PromoManager. When loading finishes, showPromos reads the
 * loader's error and either sorts the promos and hands them to the adapter or shows the error
 * state. bindView fills each row with the description and a product-count label.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.managers.PromoManager;
import com.welviro.oetouch.model.PromoInfo;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List all available promotions.
 */
public class PromoListPage extends BasePageFragment
	implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, BindingAdapter.ViewBinder<PromoInfo>
{
	@UIOutlet(viewId = R.id.list_view)
	private ListView listView;
	private BindingAdapter<PromoInfo> adapter;


	/// Overrides

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Setup our content layout
		View contentView = inflateView(inflater, container, R.layout.simple_list, R.id.content_host);

		//Setup our list
		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		ContentHost contentHost = getContentHost();
		contentHost.setEmptyCaption(R.string.no_promos_found);
		contentHost.setEmptyImage(R.drawable.ic_promos_empty);
		contentHost.setErrorCaption(R.string.msg_promos_error);
		contentHost.setContentSource(adapter);

		return contentView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		//Wait to start loading until we've been properly set up
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void configureToolbar (ToolbarConfig toolbar)
	{
		toolbar.setTitle(R.string.title_promos);
		toolbar.setMenu(R.menu.standard);
		toolbar.setSearchScope(SearchHandler.SearchScope.Products);
	}


	/// OnItemClickListener implementation

	@Override
	public void onItemClick (AdapterView<?> adapterView, View view, int position, long id)
	{
		// A row with no PromoInfo behind it gives null here, and tapping it then does nothing.
		PromoInfo promo = (PromoInfo)listView.getItemAtPosition(position);
		if (promo != null) {
			openProductSearch(promo);
		}
	}


	/// <b>ViewBinder</b> implementation

	@Override
	public void bindView (View view, PromoInfo promo, boolean fromCache) {
		TwoLineViewHolder viewTag = TwoLineViewHolder.fromView(view);

		viewTag.title.setText(promo.getDescription());
		String productCountLabel = getResources().getString(R.string.promo_prd_ct_label,
					promo.getProductCount());

		viewTag.subtitle.setText(productCountLabel);
	}


	/// <b>Loader</b> callbacks implementation

	@Override
	public Loader<List<PromoInfo>> onCreateLoader (int id, Bundle args)
	{
		// Loading is shown when the loader is created, and it ends in showPromos with either
		// showContent or showError.
		getContentHost().showLoading();
		return PromoManager.loadPromos(getActivity());
	}

	@Override
	public void onLoadFinished (Loader loader, Object data)
	{
		// The callbacks use raw types, so both casts assume the only loader here is the
		// PromoManager one started with id 0.
		showPromos((Loader<List<PromoInfo>>)loader, (List<PromoInfo>)data);
	}

	@Override
	public void onLoaderReset (Loader loader)
	{
		//Clear data from the list
		getContentHost().showContent();
		// Passing null empties the adapter, so no rows keep pointing at data from the loader that
		// was reset.
		adapter.setItems(null);
	}


	/// Private Implementation

	/**  Shows the promos.
	 *
	 * @param loader The loader from which the promos have been loaded.
	 * @param promos The promos to be displayed.
	 */
	public void showPromos (Loader<List<PromoInfo>> loader, List<PromoInfo> promos)
	{
		// Success is judged by the error stored on the loader, not by the data. When there is an
		// error, the promos list is never touched.
		if (RestLoaders.getError(loader) == null) {
			// The delivered list is sorted in place before it reaches the adapter. For
			// descriptions "banana", null and "Apple", the order becomes null (read as ""),
			// "Apple", "banana".
			Collections.sort(promos, new DescriptionComparator());
			adapter.setItems(promos);
			getContentHost().showContent();
		} else {
			getContentHost().showError();
		}
	}

	/** Creates a list adapter. */
	private BindingAdapter<PromoInfo> createAdapter ()
	{
		return new BindingAdapter<PromoInfo>(getActivity(), R.layout.list_item_promo, this);
	}

	/** Shows the product search page for the selected promo. */
	private void openProductSearch (PromoInfo promo)
	{
		ProductSearchPage.SearchInfo searchInfo = new ProductSearchPage.SearchInfo();
		// The family value is the search key, and the description is only passed along as the name
		// to display.
		searchInfo.setSearchPromo(promo.getFamily());
		searchInfo.setSearchPromoName(promo.getDescription());

		ProductSearchPage page = new ProductSearchPage();
		page.setSearchInfo(searchInfo);
		getNavigator().pushPage(page);
	}


	/// Comparators

	private static class DescriptionComparator implements Comparator {

		/// <b>Comparator</b> implementation

		@Override
		public int compare (Object l, Object r)
		{
			// The comparator is raw, so every element of the sorted list must be a PromoInfo or
			// this cast fails.
			return compareByDescription((PromoInfo)l, (PromoInfo)r);
		}


		/// Private Implementation

		public int compareByDescription (PromoInfo l, PromoInfo r)
		{
			// Case is ignored, so "apple" and "Apple" compare as equal and "Apple" sorts before
			// "banana".
			return descriptionOrEmpty(l).compareToIgnoreCase(descriptionOrEmpty(r));
		}

		/**
		 * A null promo and a null description both become "", so neither causes a
		 * NullPointerException and both sort first.
		 */
		private String descriptionOrEmpty (PromoInfo promo)
		{
			String description = "";
			if (promo != null) {
				description = promo.getDescription();
				if (description == null) {
					description = "";
				}
			}

			return description;
		}

	}
}
