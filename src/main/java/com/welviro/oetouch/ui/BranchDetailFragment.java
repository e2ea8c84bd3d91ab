/*
 * Shows one branch's name, phone, address and hours, and turns taps into dial, map and directions
 * intents. The branch comes from setBranch before the view is built, or from the saved state under
 * the "branch" key. populateViews reads it once, in onCreateView, and every tap handler checks it
 * for null. buildAddressQuery turns the address into one encoded string that both the map action
 * and the directions actions use.
 */
package com.welviro.oetouch.ui;

import static com.welviro.sdk.util.StringUtils.isAnyBlank;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.intents.SystemIntents;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

public class BranchDetailFragment extends BasePageFragment implements View.OnClickListener {
	@UIOutlet(R.id.name_view) private TextView nameView;
	@UIOutlet(R.id.phone_card) private CardView phoneCard;
	@UIOutlet(R.id.phone_view) private TextView phoneView;
	@UIOutlet(R.id.addr_view) private TextView addressView;
	@UIOutlet(R.id.weekday_hrs_view) private TextView weekdayHoursView;
	@UIOutlet(R.id.weekend_hrs_view) private TextView weekendHoursView;
	@UIOutlet(R.id.dirs_to_btn) private Button dirsToButton;
	@UIOutlet(R.id.dirs_from_btn) private Button dirsFromButton;

	private Branch branch;

	/**
	 * Call this before onCreateView, since populateViews reads the field only there; a later call
	 * does not refresh the views.
	 */
	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the saved branch replaces whatever setBranch supplied.
		if (savedInstanceState != null) {
			branch = savedInstanceState.getParcelable("branch");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflatePage(inflater, container, R.layout.page_branch_detail);
		// The outlet fields are used right after inflatePage, so they must already be bound by the
		// time the listeners are attached.
		phoneCard.setOnClickListener(this);
		addressView.setOnClickListener(this);
		dirsToButton.setOnClickListener(this);
		dirsFromButton.setOnClickListener(this);
		populateViews();
		return root;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null branch is saved; on restore getParcelable then returns null and the page
		// stays empty.
		if (branch != null) {
			outState.putParcelable("branch", branch);
		}
	}

	@Override protected void configureToolbar(ToolbarConfig config) {
		config.setTitle(R.string.title_br_details);
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.phone_card: dialPhone(); break;
			case R.id.addr_view: openMap(); break;
			// "To" leaves the start empty and puts the branch as the destination; "from" does the
			// reverse. A null query from buildAddressQuery makes openDirections do nothing.
			case R.id.dirs_to_btn: openDirections("", buildAddressQuery()); break;
			case R.id.dirs_from_btn: openDirections(buildAddressQuery(), ""); break;
		}
	}

	// ========================================================
	// Populate Views
	// ========================================================

	private void populateViews() {
		String txt;
		if (branch != null) {
			nameView.setText(branch.getName());

			phoneView.setText(branch.getPhone());

			Address addr = branch.getAddress();
			StringBuilder addrBuff = new StringBuilder();
			if (addr != null) {
				addrBuff.append(addr.getAddressLine1());
				if (! isAnyBlank(addr.getAddressLine2())) {
					addrBuff.append('\n').append(addr.getAddressLine2());
				}
				txt = getResources().getString(R.string.city_st_zip_label, addr.getLocality(), addr.getRegion(), addr.getPostalCode());
				addrBuff.append('\n').append(txt);
			}
			addressView.setText(addrBuff.toString());

			txt = branch.getWeekdayHours();
			// Blank hours fall back to the call_for_hours string, and the weekend field below
			// works the same way.
			if (isAnyBlank(txt)) { txt = getResources().getString(R.string.call_for_hours); }
			weekdayHoursView.setText(txt);

			txt = branch.getWeekendHours();
			if (isAnyBlank(txt)) { txt = getResources().getString(R.string.call_for_hours); }
			weekendHoursView.setText(txt);
		}
	}

	private void dialPhone() {
		String phone = (branch != null) ? branch.getPhone() : null;
		if (! isAnyBlank(phone)) {
			Intent intent = SystemIntents.createDialIntent(getActivity(), phone);
			// createDialIntent can return null, and then nothing is started.
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	private void openMap() {
		if (branch != null) {
			String query = buildAddressQuery();
			if (! isAnyBlank(query)) {
				// The geo URI with 0,0 and a q parameter asks a map app to search for the address
				// text rather than show fixed coordinates.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + query);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				startActivity(mapIntent);
			}
		}
	}

	private void openDirections(String saddr, String daddr) {
		if (saddr != null && daddr != null) {
			// saddr and daddr go into the URL as given, so they must already be encoded the way
			// buildAddressQuery encodes them.
			Uri httpIntentUri = Uri.parse(String.format("http://maps.google.com/maps?saddr=%s&daddr=%s&directionsmode=driving", saddr, daddr));
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, httpIntentUri);

			startActivity(mapIntent);
		}
	}

	private String buildAddressQuery() {
		String query = null;
		if (branch != null && branch.getAddress() != null) {
			Address addr = branch.getAddress();
			String[] parts = new String[] { addr.getAddressLine1(), addr.getLocality(), addr.getRegion(), addr.getPostalCode() };
			StringBuilder bldr = new StringBuilder();
			boolean firstPart = true;
			for (String part : parts) {
				if (! isAnyBlank(part)) {
					if (! firstPart) {
						bldr.append(",+");
					}
					firstPart = false;
					bldr.append(Uri.encode(part).replaceAll("%20", "+"));
				}
			}
			if (bldr.length() > 0) {
				query = bldr.toString();
			}
		}
		return query;
	}
}
