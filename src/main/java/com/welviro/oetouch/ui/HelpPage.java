/*
 * Shows a list of help page URLs loaded through a loader: onCreateView sets up the list and the
 * content host, onCreateLoader switches to loading, and onLoadFinished fills the adapter or shows
 * the error caption. Rows show each URL's last path segment; a tap hands the full URL to an
 * ACTION_VIEW intent.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.HelpManager;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * Lists the account's custom help pages (their URLs, named by the last path segment); a tap opens
 * the page in the browser.
 */
public class HelpPage extends BasePageFragment
	implements LoaderManager.LoaderCallbacks<List<String>>, AdapterView.OnItemClickListener, BindingAdapter.ViewBinder<String>
{
	@UIOutlet(viewId = R.id.list_view)
	private ListView listView;
	private BindingAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflateView(inflater, container, R.layout.simple_list, R.id.content_host);

		adapter = new BindingAdapter<>(getActivity(), R.layout.simple_list_item, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		ContentHost contentHost = getContentHost();
		contentHost.setEmptyCaption(R.string.no_help_pages);
		contentHost.setEmptyImage(R.drawable.ic_nav_help);
		contentHost.setErrorCaption(R.string.msg_help_error);
		// Captions and image are set once here, before any loader result picks which state the
		// host shows.
		contentHost.setContentSource(adapter);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void configureToolbar(ToolbarConfig toolbar)
	{
		toolbar.setTitle(R.string.nav_help);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Read back from the list view at the tapped position; a null item starts nothing.
		String url = (String) listView.getItemAtPosition(position);
		if (url != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public void bindView(View view, String url, boolean dropDown)
	{
		// A URL whose path ends in /setup/guide shows as guide; one with no path segment, such as
		// a bare host, shows whole.
		String name = Uri.parse(url).getLastPathSegment();
		((TextView) view).setText(name != null ? name : url);
	}

	@Override
	public Loader<List<String>> onCreateLoader(int id, Bundle args)
	{
		// Loading is shown when the loader is created; onLoadFinished replaces it with content or
		// the error.
		getContentHost().showLoading();
		return HelpManager.createHelpPagesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<String>> loader, List<String> pages)
	{
		// Success is read from the loader itself by RestLoaders rather than from the pages list.
		if (RestLoaders.isSuccessful(loader)) {
			adapter.setItems(pages);
			getContentHost().showContent();
		} else {
			getContentHost().showError();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<String>> loader)
	{
		// The cast picks the List overload of setItems; clearing drops the rows built from the old
		// loader's data.
		adapter.setItems((List<String>) null);
	}
}
