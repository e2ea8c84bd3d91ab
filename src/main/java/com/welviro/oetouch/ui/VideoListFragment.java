package com.welviro.oetouch.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.loaders.VideoListLoader;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * The fragment used to display the list of all available videos.
 */
public class VideoListFragment extends BasePageFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
		BindingAdapter.ViewBinder<VideoInfo>
{
	@UIOutlet(R.id.list_view)
	private ListView listView;

	private BindingAdapter<VideoInfo> adapter;

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data)
	{
		// These casts hold because onCreateLoader returns a VideoListLoader for List<VideoInfo>
		// data.
		showVideos((android.support.v4.content.Loader<List<VideoInfo>>)loader, (List<VideoInfo>)data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the basic layout
		View v = inflateLayout(inflater, container, R.layout.simple_list, R.id.content_host);

		// Thumbnail size is set before the adapter exists, so every bound row loads at 96 dp in
		// pixels.
		int dim = DisplayUtil.dpToPixels(96, getActivity());
		getImageLoader().setImageSize(dim);

		// create the list adapter
		adapter = new BindingAdapter<>(getActivity(), R.layout.list_item_video_info, this);

		// and attach it to the UI
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		ContentHost host = getContentHost();
		host.setEmptyCaption(R.string.no_videos_found);
		host.setEmptyImage(R.drawable.ic_videos_empty);
		host.setErrorCaption(R.string.msg_videos_error);
		host.setContentSource(adapter);

		return v;
	}

	/**
	 * Runs after the activity's onCreate() method completes.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize the loader
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void configureToolbar(ToolbarConfig toolbarConfig)
	{
		toolbarConfig.setTitle(R.string.title_videos);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		VideoInfo info = (VideoInfo) adapter.getItem(position);
		openVideo(info);
	}

	@Override
	public Loader<List<VideoInfo>> onCreateLoader(int id, Bundle args) {
		// The loading state is shown only when a new loader is created, not when an existing one
		// is reused.
		getContentHost().showLoading();
		return new VideoListLoader(getActivity());
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		getContentHost().showContent();
		// Clear the adapter so it holds no items from the discarded loader.
		adapter.setItems((List<VideoInfo>) null);
	}

	public void showVideos(Loader<List<VideoInfo>> loader, List<VideoInfo> videos) {
		// On error the adapter keeps its previous items; only the host switches to the error view.
		if (RestLoaders.getError(loader) == null) {
			this.adapter.setItems(videos);
			getContentHost().showContent();
		} else {
			getContentHost().showError();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Bind a video to the display.
	 */
	@Override
	public void bindView(View rowView, VideoInfo item, boolean selected) {
		// Get (or create) the view holder.
		VideoViewHolder holder = (VideoViewHolder)rowView.getTag();
		// The holder is created once per row view and reused from the tag when the row is
		// recycled.
		if (holder == null) {
			holder = new VideoViewHolder(rowView);
			rowView.setTag(holder);
		}

		// Extract the property values from the video.
		String thumbUrl = item.getThumbnailUrl();
		String duration = item.getVideoLength();
		String description = item.getDescription();
		// The description is preferred as the row text; the title is used only when the
		// description is blank.
		String title = StringUtils.isAnyBlank(description) ? item.getTitle() : description;

		// Bind the property values to the view.
		getImageLoader().loadImage(thumbUrl, holder.thumbnailView);
		holder.descriptionView.setText(title);
		holder.durationView.setText(duration);
	}

	/**
	 * Run an external player to play back the video.
	 *
	 * @param video The video to be played.
	 */
	private void openVideo(VideoInfo video) {
		// The video is opened through a vnd.youtube: URI built from the video id.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.getVideoId()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No installed app can play this video; leave the list as it is.
		}
	}

	/**
	 * The view holder class that is bound to UI elements that display specific video properties.
	 */
	private static class VideoViewHolder extends ViewHolderBase {
		@UIOutlet(R.id.vid_thumb_view)
		public ImageView thumbnailView;
		@UIOutlet(R.id.vid_desc_view)
		public TextView descriptionView;
		@UIOutlet(R.id.vid_time_view)
		public TextView durationView;

		public VideoViewHolder(View rowView) {
			super(rowView);
		}
	}
}
