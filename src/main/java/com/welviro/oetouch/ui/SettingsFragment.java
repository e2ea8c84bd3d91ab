/*
 * Shows three on/off salesperson settings as a list of switches, with a footer row that opens the
 * scanner configuration page. The adapter loads the settings once when it is created and builds
 * each row's caption and switch state from the row position. Each switch carries its position as a
 * tag, which tells the change listener which setting to update. After every change, the listener
 * saves the whole settings object back through SalespersonPrefs.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.TitleSwitchViewHolder;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

/**
 * The Settings page of the app.
 */
public class SettingsFragment extends BasePageFragment
{
	@UIOutlet(R.id.list_view)
	private ListView listView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View ret = inflateLayout(inflater, container, R.layout.simple_list);
		// The adapter loads the stored settings in its constructor, so the values shown are those
		// saved at the moment the view was built.
		this.listView.setAdapter(new SettingsAdapter());
		// Under the switches, a row that opens the barcode scanners page.
		TextView scanners = (TextView) inflater.inflate(R.layout.simple_list_item, this.listView, false);
		scanners.setText(R.string.title_socket_scanners);
		scanners.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNavigator().pushFromCurrent(new ScannerConfigFragment());
			}
		});
		this.listView.addFooterView(scanners);
		return ret;
	}

	@Override
	protected void configureToolbar(ToolbarConfig toolbarConfig)
	{
		toolbarConfig.setTitle(R.string.nav_settings);
	}

	private class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
	{
		private SalespersonSettings settings;
		private LayoutInflater inflater;

		public SettingsAdapter()
		{
			this.settings = SalespersonPrefs.loadSettings(getContext());
			this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// A fixed count of three, matching cases 0 to 2 in getView and onCheckedChanged.
			return 3;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows have no model object, so the item is the position itself.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Defaults to the hide-pricing caption, which covers position 0.
			int captionId = R.string.title_hide_prc;
			boolean checked = false;

			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.list_item_titled_switch, parent, false);
			}

			switch (position)
			{
				case 0:
					checked = this.settings.isHidePricing();
					break;
				case 1:
					captionId = R.string.title_scan_desc;
					checked = this.settings.isScanAsDescription();
					break;
				case 2:
					captionId = R.string.title_followup;
					checked = this.settings.isPromptForFollowup();
					break;
			}

			TitleSwitchViewHolder holder = TitleSwitchViewHolder.fromView(convertView);
			holder.title.setText(captionId);

			holder.toggle.setTag(position);     // tag control with position
			// Without this, setChecked on a recycled switch would call onCheckedChanged and save
			// settings even though the user changed nothing.
			holder.toggle.setOnCheckedChangeListener(null); // avoid backfires
			holder.toggle.setChecked(checked);
			holder.toggle.setOnCheckedChangeListener(this);

			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The tag was set in getView; a switch without one is ignored, and nothing is saved.
			Integer position = (Integer) buttonView.getTag();

			if (position != null)
			{
				switch (position)
				{
					case 0: this.settings.setHidePricing(isChecked); break;
					case 1: this.settings.setScanAsDescription(isChecked); break;
					case 2: this.settings.setPromptForFollowup(isChecked); break;
				}

				// Every toggle writes the full settings object, so the other two values are stored
				// again as well.
				SalespersonPrefs.saveSettings(getContext(), this.settings);
			}
		}
	}
}
