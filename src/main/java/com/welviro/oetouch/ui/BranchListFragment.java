/*
 * Lists branches and orders them by name, by distance from a geocoded search address, or by
 * distance from the device's location. Three sources feed updateBranchList: the branch list from
 * the support loader, currentLocation from LocationTask, and searchAddress from GeocodeTask. Each
 * result callback sets its field and then calls updateBranchList, which picks a filter and a
 * comparator and hands the list to the adapter. The search box decides the mode: empty text
 * restarts location lookup, a five-digit pattern is geocoded, and other text filters by locality
 * prefix. Location lookup runs only between onResume and onPause, and tapping a row opens
 * BranchDetailFragment.
 */
package com.welviro.oetouch.ui;

import static com.welviro.sdk.util.StringUtils.isAnyBlank;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DistanceFormatter;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.branchviews.ShipToHolder;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.loader.CallbackLoader;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader.LoadListener;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BranchListFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks<List<Branch>>,
																	AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ClearableEditText.OnTextClearedListener,
																	FragmentLoaderManager.LoaderListener, BindingAdapter.ViewBinder<Branch>
{
	/**
	 * These ids tell the location and geocode results apart in onLoaded.
	 */
	private static final int LOCATION_LOADER_ID = 1;
	private static final int GEOCODE_LOADER_ID = 2;

	@UIOutlet(R.id.search_text_input) private ClearableEditText searchInput;
	@UIOutlet(R.id.list_view) private ListView listView;
	@UIOutlet(R.id.loading_loc_view) private View loadingLocationView;

	private DistanceFormatter distanceFormatter;
	private BindingAdapter<Branch> adapter;
	private List<Branch> branches;

	/**
	 * Precedence in updateBranchList is searchText, then searchAddress, then currentLocation. Only
	 * the first two are saved; currentLocation is looked up again on resume.
	 */
	private String searchText;
	private Address currentLocation;
	private Address searchAddress;

	// ========================================================
	// Fragment Events
	// ========================================================

	@Override public void onLoadFinished(Loader<List<Branch>> loader, List<Branch> data) {
		showBranches(loader, data);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			searchText = savedInstanceState.getString("search_text");
			searchAddress = savedInstanceState.getParcelable("search_addr");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflatePage(inflater, container, R.layout.page_branches, R.id.content_host);

		distanceFormatter = new DistanceFormatter(getActivity(), 100.0);
		searchInput.setOnEditorActionListener(this);
		searchInput.setOnTextClearedListener(this);
		searchInput.setHint(R.string.branch_search_hint);

		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The adapter is the source for the list state, which shows loading, error or content.
		getListState().setContentSource(adapter);
		return root;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Id 0 is the branch list loader. The fragmentLoaders listener receives the location and
		// geocode results in onLoaded.
		getLoaderManager().initLoader(0, null, this);
		fragmentLoaders().setListener(this);
	}

	@Override public void onPause() {
		super.onPause();
		// Location updates are stopped whenever the page is not in the foreground and restarted in
		// onResume.
		stopLocationLookup();
	}

	@Override public void onResume() {
		super.onResume();
		startLocationLookup();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Blank search text is not saved, so restore yields null, the same as no search.
		if (! isAnyBlank(searchText)) { outState.putString("search_text", searchText); }
		if (searchAddress != null) { outState.putParcelable("search_addr", searchAddress); }
	}

	// ========================================================
	// BasePageFragment
	// ========================================================

	@Override protected void configureToolbar(ToolbarConfig config) {
		config.setTitle(R.string.title_branches);
		config.setMenu(R.menu.standard);
		config.setSearchScope(SearchHandler.SearchScope.Products);
	}

	// ========================================================
	// BindingAdapter ViewBinder
	// ========================================================

	@Override public void bindView(View view, Branch item, boolean selected) {
		ShipToHolder holder = ShipToHolder.from(view);
		Resources res = getResources();
		// The fully qualified name is needed because android.location.Address is imported for the
		// geo results.
		com.welviro.oetouch.model.Address addr = item.getAddress();

		holder.nameView.setText(item.getName());
		holder.qtyView.setVisibility(View.GONE);
		holder.addrLine1View.setText(addr == null ? null : addr.getAddressLine1());
		holder.addrLine2View.setText(addr == null ? null : res.getString(R.string.city_st_zip_label, addr.getLocality(), addr.getRegion(), addr.getPostalCode()));

		// The distance prefers searchAddress over currentLocation, the same order as the sort.
		// With neither, distM stays 0, and a 0 distance hides the label.
		float distM = 0;
		if (hasCoordinates(searchAddress)) {
			distM = DistanceComparator.distanceTo(searchAddress, item);
		} else if (hasCoordinates(currentLocation)) {
			distM = DistanceComparator.distanceTo(currentLocation, item);
		}
		if (distM > 0) {
			holder.distView.setVisibility(View.VISIBLE);
			holder.distView.setText(distanceFormatter.formatDistance(distM));
		} else {
			holder.distView.setVisibility(View.GONE);
		}

		String phone = item.getPhone();
		if (isAnyBlank(phone)) {
			holder.phoneButton.setVisibility(View.GONE);
		} else {
			holder.phoneButton.setVisibility(View.VISIBLE);
			holder.phoneButton.setText(phone);
			// Each bind makes a new listener holding this row's phone, because list item views are
			// reused for other branches.
			holder.phoneButton.setOnClickListener(new PhoneClickListener(phone));
		}
	}

	// ========================================================
	// UI Event Handlers
	// ========================================================

	@Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;
		if (view.getId() == R.id.search_text_input) {
			UIUtils.hideKeyboard(searchInput, getActivity());
			handled = true;

			String text = UIUtils.getText(searchInput);
			// Both search fields are cleared before a new mode is chosen. Empty text goes back to
			// location ordering, text like "62701" or "62701-1234" is geocoded, and anything else
			// such as "spr" filters by locality.
			searchText = null;
			searchAddress = null;
			if (isAnyBlank(text)) {
				startLocationLookup();
			} else if (Pattern.matches("[0-9]{5}(-[0-9]{4})?", text)) {
				// Location updates stop while the entered text is geocoded; the result arrives in
				// onGeocodeResult.
				stopLocationLookup();
				startGeocode(text);
			} else {
				searchText = text;
				updateBranchList();
			}
		}

		return handled;
	}

	/**
	 * Clearing the box returns to ordering by the device's location, or by name if none is found.
	 */
	@Override public void onTextCleared(ClearableEditText input) {
		searchText = null;
		searchAddress = null;
		startLocationLookup();
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the list view, so it matches the sorted or filtered list shown, not
		// the loader's original order.
		Branch branch = (Branch)listView.getItemAtPosition(position);
		BranchDetailFragment details = new BranchDetailFragment();
		details.setBranch(branch);
		getNavigator().pushPage(details);
	}

	// ========================================================
	// Loader Callbacks - Branches
	// ========================================================

	@Override public Loader<List<Branch>> onCreateLoader(int id, Bundle args) {
		// Loading is hidden when branches arrive successfully; on error the error state is shown
		// instead.
		getListState().showLoading();
		return BranchManager.getBranches(getActivity());
	}

	@Override public void onLoaderReset(Loader<List<Branch>> loader) {
		getListState().hideLoading();

		// With branches null, updateBranchList gives the adapter a null list.
		branches = null;
		updateBranchList();
	}

	public void showBranches(Loader<List<Branch>> loader, List<Branch> data) {
		// A non-null error from RestLoaders marks a failed load; the previous branches are kept.
		if (RestLoaders.getError(loader) == null) {
			branches = data;
			updateBranchList();
			getListState().hideLoading();
		} else {
			getListState().showError();
		}
	}

	// ========================================================
	// Loader Callbacks - Location/Geo
	// ========================================================

	@Override public void onLoaded(int id, LoadResult result) {
		switch (id) {
			case LOCATION_LOADER_ID: onLocationResult(result); break;
			case GEOCODE_LOADER_ID: onGeocodeResult(result); break;
		}
	}

	private void onLocationResult(LoadResult result) {
		// A failure clears currentLocation and shows a dialog; either way the list is re-sorted.
		loadingLocationView.setVisibility(View.GONE);
		if (result.isFailure()) {
			currentLocation = null;
			OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_curr_loc_error, result.getError());
		} else {
			currentLocation = result.getData();
		}
		updateBranchList();
	}

	private void onGeocodeResult(LoadResult result) {
		getListState().hideLoading();
		// Clearing searchText lets the distance ordering take effect. If geocoding fails, ordering
		// falls back to the current location or to name.
		searchText = null;
		if (result.isFailure()) {
			searchAddress = null;
			OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_geo_error, result.getError());
		} else {
			searchAddress = result.getData();
		}
		updateBranchList();
	}

	// ========================================================
	// Helpers
	// ========================================================

	private BindingAdapter<Branch> createAdapter() {
		return new BindingAdapter<>(getActivity(), R.layout.list_item_branch, this);
	}

	private void dialPhone(String phone) {
		if (! isAnyBlank(phone)) {
			Intent intent = SystemIntents.createDialIntent(getActivity(), phone);
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	/**
	 * Filtering upper-cases both the term and the locality and tests a prefix, so "spr" matches
	 * "Springfield". The sort works in place; in the three unfiltered cases the list is the
	 * branches list itself.
	 */
	@SuppressLint("DefaultLocale") private void updateBranchList() {
		Comparator<Branch> comp = null;
		List<Branch> list = null;
		if (branches != null) {
			if (! isAnyBlank(searchText)) {
				list = new ArrayList<>();
				comp = new NameComparator();
				String term = searchText.toUpperCase();
				for (Branch branch : branches) {
					com.welviro.oetouch.model.Address addr = branch.getAddress();
					if (addr != null) {
						String locality = addr.getLocality();
						if (! isAnyBlank(locality) && locality.toUpperCase().startsWith(term)) {
							list.add(branch);
						}
					}
				}
			} else if (hasCoordinates(searchAddress)) {
				list = branches;
				comp = new DistanceComparator(searchAddress);
			} else if (hasCoordinates(currentLocation)) {
				list = branches;
				comp = new DistanceComparator(currentLocation);
			} else {
				list = branches;
				comp = new NameComparator();
			}
		}

		if (list != null) {
			Collections.sort(list, comp);
		}

		adapter.setItems(list);
	}

	private void startLocationLookup() {
		// Any running lookup is stopped before a new task is registered under the same id.
		stopLocationLookup();

		LocationTask task = new LocationTask(getActivity());
		// The last known position is applied at once, so the list is sorted before a fresh fix
		// arrives. The loading indicator appears only when a provider is enabled.
		currentLocation = task.getLastKnownAddress();
		updateBranchList();
		if (task.hasProvider()) {
			loadingLocationView.setVisibility(View.VISIBLE);
			fragmentLoaders().addLoader(task, LOCATION_LOADER_ID);
		}
	}

	private void stopLocationLookup() {
		loadingLocationView.setVisibility(View.GONE);
		// The callback receives the loader registered under the location id, or null when none is
		// registered.
		fragmentLoaders().deliverLoader(LOCATION_LOADER_ID, new Callback<com.welviro.sdk.loader.Loader, Throwable>() {
			@Override public void accept(com.welviro.sdk.loader.Loader loader, Throwable error) {
				if (loader != null) {
					((LocationTask)loader).stopUpdates();
				}
			}
		});
	}

	private void startGeocode(String name) {
		getListState().showLoading();
		fragmentLoaders().addLoader(new GeocodeTask(name), GEOCODE_LOADER_ID);
	}

	private boolean hasCoordinates(Address addr) {
		// An Address without coordinates, such as toAddress(null) or an empty geocode result
		// produces, counts as no location.
		return addr != null && addr.hasLongitude() && addr.hasLatitude();
	}

	private class PhoneClickListener implements View.OnClickListener {
		private String phone;

		public PhoneClickListener(String phone) {
			this.phone = phone;
		}

		@Override public void onClick(View v) {
			dialPhone(phone);
		}
	}

	// ========================================================
	// Tasks
	// ========================================================

	private static class LocationTask extends CallbackLoader<Address> implements LocationListener {
		/**
		 * Gives a synchronous last-known position and, once loaded, a single fresh fix. Without
		 * the fine-location permission or an enabled provider it delivers an Address without
		 * coordinates.
		 */
		private final Context context;
		private LocationManager locationManager;

		public LocationTask(Context ctx) {
			this.context = ctx;
			this.locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		}

		public Address getLastKnownAddress() {
			Address addr;
			Location loc;
			String provider = getBestProvider();
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& provider != null)
			{
				loc = locationManager.getLastKnownLocation(provider);
				addr = toAddress(loc);
			} else {
				addr = toAddress(null);
			}
			return addr;
		}

		public boolean hasProvider() {
			return getBestProvider() != null;
		}

		/**
		 * Besides removing updates, this delivers the last known address as the task's result.
		 */
		public void stopUpdates() {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.removeUpdates(this);
			}
			deliver(getLastKnownAddress(), null);
		}

		@Override public void load(Context context, LoadListener listener) {
			super.load(context, listener);
			String provider = getBestProvider();
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& provider != null)
			{
				// A zero time and zero distance request the next fix at once; onLocationChanged
				// then removes the listener, so only one fix is delivered.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			} else {
				deliver(toAddress(null), null);
			}
		}

		@Override public void onLocationChanged(Location location) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.removeUpdates(this);
			}
			deliver(toAddress(location), null);
		}

		@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
		@Override public void onProviderEnabled(String provider) { }
		@Override public void onProviderDisabled(String provider) { }

		private String getBestProvider() {
			// GPS is preferred, then network; the result is null when neither is enabled.
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
					: (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null);
		}

		/**
		 * Both branches create an Address in the default locale; only a non-null location sets its
		 * coordinates.
		 */
		private Address toAddress(Location loc) {
			Address addr;
			if (loc == null) {
				addr = new Address(Locale.getDefault());
			} else {
				addr = new Address(Locale.getDefault());
				addr.setLongitude(loc.getLongitude());
				addr.setLatitude(loc.getLatitude());
			}
			return addr;
		}
	}

	private static class GeocodeTask extends AsyncLoader {

		private String query;

		public GeocodeTask(String query) {
			this.query = query;
		}

		@Override protected Object buildResult(Context context) throws Exception { return geocode(context); }

		protected Address geocode(Context context) throws Exception {
			Address addr;
			Geocoder coder = new Geocoder(context);
			// At most one match is requested. With no match the Address has no coordinates, which
			// hasCoordinates rejects.
			List<Address> matches = coder.getFromLocationName(query, 1);

			if (CollectionUtils.isNotEmpty(matches)) {
				addr = matches.get(0);
			} else {
				addr = new Address(Locale.getDefault());
			}
			return addr;
		}
	}

	// ========================================================
	// Sorts
	// ========================================================

	private static class DistanceComparator implements Comparator<Branch> {
		private Address address;

		public DistanceComparator(Address address) {
			this.address = address;
		}

		@Override public int compare(Branch lhs, Branch rhs) {
			return compareByDistance(lhs, rhs);
		}

		public int compareByDistance(Branch lhs, Branch rhs) {
			float lhDist = distanceTo(address, lhs);
			float rhDist = distanceTo(address, rhs);
			return Float.compare(lhDist, rhDist);
		}

		/**
		 * Missing branch coordinates are treated as 0. Location.distanceBetween writes the
		 * distance in meters into res[0].
		 */
		public static float distanceTo(Address src, Branch target) {
			Double lat = target.getLatitude();
			Double lon = target.getLongitude();
			float[] res = new float[1];
			Location.distanceBetween(src.getLatitude(), src.getLongitude(),
										(lat == null) ? 0 : lat,
										(lon == null) ? 0 : lon,
										res);
			return res[0];
		}
	}

	private static class NameComparator implements Comparator<Branch> {
		@Override public int compare(Branch lhs, Branch rhs) {
			return compareByName(lhs, rhs);
		}

		public int compareByName(Branch lhs, Branch rhs) {
			// The comparison ignores case, so "acme" and "Acme" compare equal and Collections.sort
			// keeps their existing order.
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}
}
