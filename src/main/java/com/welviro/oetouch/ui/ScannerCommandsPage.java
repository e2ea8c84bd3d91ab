package com.welviro.oetouch.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeGenerator;
import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A page containing scanner commands.
 */
public class ScannerCommandsPage extends BasePageFragment
{
	//Definitions
	public enum CommandSet {
		ConnectCommands,
		ResetCommands
	}

	//Views
	@UIOutlet(R.id.list_view)
	private ListView listView;

	//Members
	private CommandSet commandSet;
	private int lastCount;


	/// Properties

	/** Sets the command set to display. */
	public void setCommandSet (CommandSet commandSet)
	{
		this.commandSet = commandSet;
	}


	/// Overrides

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The set is saved with toString, which for this enum equals the name, so valueOf reads it
		// back.
		if (savedInstanceState != null) {
			String commandSetName = savedInstanceState.getString("command_set");
			if (!StringUtils.isAnyBlank(commandSetName)) {
				commandSet = ScannerCommandsPage.CommandSet.valueOf(commandSetName);
			}

			lastCount = savedInstanceState.getInt("last_count");
		}

		// With no setter call and no saved state, the page shows ConnectCommands.
		if (commandSet == null) {
			commandSet = CommandSet.ConnectCommands;
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("command_set", commandSet.toString());
		outState.putInt("last_count", lastCount);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflateView(inflater, container, R.layout.simple_list_grouped);

		//Set up our list
		listView.setAdapter(createAdapter());

		switch (commandSet) {
			case ConnectCommands:
				// This is the baseline scanner count that refresh compares against.
				lastCount = CollectionUtils.size(ScannerManager.getDevices());
				break;
			case ResetCommands:
				// The scanner stays stopped while the reset page is shown; onPause restarts it.
				ScannerManager.stop();
				break;
		}

		return contentView;
	}

	@Override
	protected void configureToolbar (ToolbarConfig toolbar)
	{
		int titleRes = R.string.title_socket_scanners;
		switch (commandSet) {
			case ConnectCommands:
				titleRes = R.string.scanner_connect;
				break;
			case ResetCommands:
				titleRes = R.string.scanner_reset;
				break;
		}

		toolbar.setTitle(titleRes);
	}

	@Override
	public void onPause ()
	{
		super.onPause();

		if (commandSet == CommandSet.ResetCommands) {
			ScannerManager.startIfEnabled();
		}
	}


	/// BasePageFragment overrides

	@Override
	public void refresh ()
	{
		super.refresh();
		if (commandSet == CommandSet.ConnectCommands) {
			//Check to see if the user has added a scanner
			int count = CollectionUtils.size(ScannerManager.getDevices());
			// A higher count means a scanner was added, so the page refreshes; an equal or lower
			// count only resets the baseline.
			if (count > lastCount) {
				getNavigator().refresh();
			} else {
				lastCount = count;
			}
		}
	}


	/// Private Implementation

	/** Creates and initializes the command list adapter. */
	private ListAdapter createAdapter ()
	{
		final FragmentActivity activity = getActivity();
		Point screenSize = DisplayUtil.getScreenSize(activity);
		int dpWidth = DisplayUtil.dpToPx(16, activity);
		// The size is screen height minus 16dp, kept between 300 and 800 px. A height of 1280 with
		// 32px gives 800, and a height of 320 gives 300.
		int imageSize = Math.max(300, screenSize.y - dpWidth);
		imageSize = Math.min(800, imageSize);

		List<BarcodeItem> barcodeItems = null;
		switch (commandSet) {
			case ConnectCommands:
				barcodeItems = buildConnectItems(imageSize);
				break;
			case ResetCommands:
				barcodeItems = buildResetItems(imageSize);
				break;
		}

		BindingAdapter.ViewBinder<BarcodeItem> viewBinder = new BindingAdapter.ViewBinder<BarcodeItem>()
		{
			@Override
			public void bindView (View view, BarcodeItem item, boolean fromCache) {
				BarcodeItemHolder.from(view).bind(item);
			}
		};

		return new BindingAdapter<BarcodeItem>(getActivity(), R.layout.list_item_barcode,
				barcodeItems, viewBinder);
	}

	/** Creates barcode items for the connect command set. */
	private List<BarcodeItem> buildConnectItems (int imageSize)
	{
		//The enable scanner command is always the same
		List<BarcodeItem> barcodeItems = new ArrayList<BarcodeItem>();
		// This command text is fixed and does not depend on the device.
		barcodeItems.add(createItem(R.string.sc_conn_step1, "#FNB00F40000#", imageSize));

		//Step 2: Scan the scanner's bluetooth address
		String connectCode;
		String bluetoothAddress = ScannerManager.getBluetoothAddress();
		// Without an address, the unsupported message itself becomes the barcode text.
		if (bluetoothAddress == null) {
			connectCode = getResources().getString(R.string.scan_unsupported);
		} else {
			// The colons are stripped, so "00:11:22:33:44:55" becomes "#FNI001122334455#".
			bluetoothAddress = bluetoothAddress.replaceAll(":", "");
			connectCode  = String.format("#FNI%s#", bluetoothAddress);
		}

		barcodeItems.add(createItem(R.string.sc_conn_step2, connectCode, imageSize));

		return barcodeItems;
	}

	/** Creates barcode items for the reset command set. */
	private List<BarcodeItem> buildResetItems (int imageSize)
	{
		//Scan the reset command
		List<BarcodeItem> barcodeItems = new ArrayList<BarcodeItem>();
		barcodeItems.add(createItem(R.string.sc_reset_step, "#FNB00F0#", imageSize));

		return barcodeItems;
	}

	/** Creates a barcode item. */
	private BarcodeItem createItem (int labelRes, String barcodeText, int imageSize)
	{
		BarcodeItem result = new BarcodeItem();
		result.titleRes = labelRes;
		// Each bitmap is rendered once while the adapter is built, not on every bind.
		result.image = BarcodeGenerator.generate(barcodeText, imageSize, 150);
		result.text = barcodeText;

		return result;
	}


	//Other Members

	/** Holds commonly used views for the barcode item adapter. */
	private static class BarcodeItemHolder extends ViewHolderBase
	{
		//Views
		@UIOutlet(R.id.bc_title_view)
		private TextView titleView;
		@UIOutlet(R.id.bc_image_view)
		private ImageView imageView;
		@UIOutlet(R.id.bc_content_view)
		private TextView contentView;


		/// Construction

		public BarcodeItemHolder (View view)
		{
			super(view);
		}


		/// Public Implementation

		/** Creates and caches or retrieves a cached instance in the specified view. */
		public static BarcodeItemHolder from (View view)
		{
			// The holder is cached in the view's tag, so recycled rows reuse it.
			BarcodeItemHolder itemTag = (BarcodeItemHolder)view.getTag();
			if (itemTag == null) {
				itemTag = new BarcodeItemHolder(view);
				view.setTag(itemTag);
			}

			return itemTag;
		}

		/** Initializes views with data from a barcode item. */
		public void bind (BarcodeItem item)
		{
			titleView.setText(item.titleRes);
			imageView.setImageBitmap(item.image);
			contentView.setText(item.text);
		}
	}

	/** Contains data for a single scanner command barcode. */
	private static class BarcodeItem
	{
		public int titleRes;
		public Bitmap image;
		public String text;
	}
}
