package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welviro.oetouch.scanner.ScannerInfo;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * The fragment used to handle settings specific to the barcode scanners.
 */
public class ScannerConfigFragment extends BasePageFragment implements View.OnClickListener
{
	/**
	 * The outlet fields stay null until inflateLayout injects them, so they are only usable after
	 * that call in onCreateView.
	 */
	@UIOutlet(R.id.scanners_view)
	private LinearLayout scannersLayout;			// the layout scanners are shown in
	@UIOutlet(R.id.connect_btn)
	private Button connectButton;					// the "connect to scanner" button
 	@UIOutlet(R.id.reset_btn)
	private Button resetButton;						// the "reset scanner" button

	private List<ScannerInfo> scanners;				// the list of detected scanners
	private int lastScannerCount = 0;				// the last scanner count

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflateLayout(inflater, container, R.layout.page_scanner_config);
 		connectButton.setOnClickListener(this);
 		resetButton.setOnClickListener(this);
 		return v;
	}

	@Override
	protected void configureToolbar(ToolbarConfig toolbarConfig)
	{
		toolbarConfig.setTitle(R.string.title_socket_scanners);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Ask the scanner manager to refresh list of devices.
		ScannerManager.refreshDevices();

		// Refresh the list of devices.
		refreshScanners();
	}

	@Override
	public void refresh() {
		refreshScanners();
	}

	/**
	 * {@inheritDoc}
	 *
	 * Responds to button click events on the page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.connect_btn:
				// Connecting needs Bluetooth, so with it off the user gets an info dialog and the
				// commands page is not opened; reset has no such check.
				if (ScannerManager.isBluetoothEnabled()) {
					launchCommands(ScannerCommandsPage.CommandSet.ConnectCommands);
				} else {
					OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_enable_bt);
				}
				break;

			case R.id.reset_btn:
				launchCommands(ScannerCommandsPage.CommandSet.ResetCommands);
				break;
		}
	}

	/**
	 * Refresh the list of scanners available.
	 */
	private void refreshScanners() {
		String message = null;
		Resources res = getResources();

		this.scanners = ScannerManager.getDevices();

		// The Bluetooth-off message wins even when devices are listed, and any non-null message
		// hides the device rows.
		if (!ScannerManager.isBluetoothEnabled()) {
    		message = res.getString(R.string.scanner_no_bt);
		} else if (CollectionUtils.size(scanners) == 0) {
			message = res.getString(R.string.scanner_none);
		}

		boolean devicesChanged = false;
		int scannerCount = CollectionUtils.size(this.scanners);

		// Only a change to a non-zero count counts as a change. For example, 2 to 3 triggers a
		// refresh, but 3 to 0 does not. Because the count is still stored as 0, a later 0 to 2
		// does trigger one.
		if (scannerCount > 0 && scannerCount != this.lastScannerCount) {
			devicesChanged = true;
		}

		this.lastScannerCount = scannerCount;

		renderScanners(message);

		// This runs after rendering, so the refreshed device list is not drawn here; it appears on
		// the next refreshScanners call from onResume or refresh.
		if (devicesChanged) {
			// devices changed, refresh device list
			ScannerManager.refreshDevices();
		}
	}

	/**
	 * Render the list of scanners.
	 *
	 * @param message A message to display if there are no scanners.
	 */
	private void renderScanners(String message) {
		// Clear first so repeated refreshes don't stack old rows under the new ones.
		scannersLayout.removeAllViews();

		if (message != null) {
			TextView view = new TextView(getContext());
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			view.setTextSize(17);   // standard list text
			view.setText(message);
			this.scannersLayout.addView(view);
		} else {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			boolean addSep = false;
			// At most 10 scanners are shown. For example, 14 detected gives 10 rows and 9
			// separators.
			int count = Math.min(this.scanners.size(), 10);

			for (int i = 0; i < count; i++) {
				ScannerInfo scanner = this.scanners.get(i);
				// Separators go only between rows, never before the first one.
				if (addSep) {
					this.scannersLayout.addView(createSeparator());
				}
				this.scannersLayout.addView(createScannerRow(scanner, inflater));
				addSep = true;
			}
		}
	}

	/**
	 * Create a view that displays information about a given scanner.
	 *
	 * @param scanner  The scanner whose information is to be rendered.
	 *
	 * @param inflater A {@link LayoutInflater} used to generate the scanner layout.
	 *
	 * @return The inflated view.
	 */
	private View createScannerRow(ScannerInfo scanner, LayoutInflater inflater) {
		// The parent is passed so layout params resolve, but the row is not attached; the caller
		// adds it.
		View view = inflater.inflate(R.layout.list_item_scanner, this.scannersLayout, false);
		ScannerViewHolder viewHolder = new ScannerViewHolder(view);
		view.setTag(viewHolder);
		viewHolder.bind(scanner);
		return view;
	}

	/**
	 * Create a separator view.
	 *
	 * @return An "HR" view.
	 */
	private View createSeparator() {
		View sep = new View(getActivity(), null, R.style.Separator);
		sep.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return sep;
	}

	/**
	 * Launch a page that runs a series of scanner commands.
	 *
	 * @param cmds The commands to be executed.
	 */
	private void launchCommands(ScannerCommandsPage.CommandSet cmds) {
		ScannerCommandsPage page = new ScannerCommandsPage();
		page.setCommandSet(cmds);
		getNavigator().navigate(page);
	}

	/**
	 * View holder class used to render scanner information to the view.
	 */
	private class ScannerViewHolder extends ViewHolderBase
	{
		@UIOutlet(R.id.model_view)
		private TextView modelView;
		@UIOutlet(R.id.version_view)
		private TextView versionView;
		@UIOutlet(R.id.bat_lvl_view)
		private TextView batteryView;

		public ScannerViewHolder(View view) {
			super(view);
		}

		/**
		 * Bind the specified scanner to the view holder.
		 *
		 * @param scanner The scanner to be bound.
		 */
		@SuppressLint("DefaultLocale")
		public void bind(ScannerInfo scanner) {
			this.modelView.setText(scanner.getDisplayName());
			this.versionView.setText(scanner.getFirmware());

			// A percentage is shown only for KNOWN; every state other than UNSUPPORTED shows the
			// unknown text.
			switch (scanner.getSupportState()) {
				case KNOWN:
					// "%%" is a literal percent sign, so a battery value of 85 renders as "85%".
					this.batteryView.setText(String.format("%d%%", scanner.getBattery()));
					break;
				case UNSUPPORTED:
					this.batteryView.setText(R.string.scan_unsupported);
					break;
				default:
					this.batteryView.setText(R.string.scan_unknown);
					break;
			}
		}
	}
}
