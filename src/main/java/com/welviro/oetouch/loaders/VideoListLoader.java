/*
 * Loads a list of video details in two steps: fetchVideoUrls gets video URLs from a REST endpoint,
 * then YouTubeInfoManager turns them into VideoInfo objects. The result is cached and redelivered
 * on each start. Because nothing observes content, the list is only reloaded after a reset clears
 * the cache. Failures are kept in the exception field for getException.
 */
package com.welviro.oetouch.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.welviro.oetouch.managers.YouTubeInfoManager;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestResult;

import java.util.Collections;
import java.util.List;

public class VideoListLoader extends AsyncTaskLoader<List<VideoInfo>>
		implements RestResult {
	private List<VideoInfo> videos;
	private Exception exception;
	
	@Override
	public List<VideoInfo> loadInBackground() {
		return loadVideos();
	}
	
	@Override
	public void deliverResult(List<VideoInfo> data) {
		deliverVideos(data);
	}
	
	public VideoListLoader(Context ctx) {
		super(ctx);
	}

	@Override
	protected void onStartLoading() {
		if (videos != null) {
			// Nothing is fetched while a cached list exists, even an empty one.
			deliverVideos(videos);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();
		videos = null;
		exception = null;
	}
	
	public List<VideoInfo> loadVideos() {
		List<VideoInfo> videos = null;
		List<String> videoUrls = fetchVideoUrls();
		// An exception set by fetchVideoUrls skips the second step, so a failed URL fetch returns
		// null videos.
		if (exception == null) {
			try {
				videos = YouTubeInfoManager.fetchVideoInfo(getContext(), videoUrls);
			} catch (Exception ex) {
				exception = ex;
			}
		}
		return videos;
	}

	public void deliverVideos(List<VideoInfo> videos) {
		if (isReset()) {
			/* the loader has been reset; ignore the result */
			return;
		}

		/* hold a reference to the current videos */
		this.videos = videos;

		if (isStarted()) {
			/* the loader is currently started; deliver the results to the client */
			super.deliverResult(this.videos);
		}
	}

	@Override
	public Exception getException() {
		return this.exception;
	}

	@Override
	public PagingInfo getPagingInfo() {
		return null;
	}

	@Override
	public boolean hasMorePages() {
		return false;
	}

	private List<String> fetchVideoUrls() {
		Request request = Request.get("/v3/oetouch/videos", VideoUrlList.class);
		RestCall.Result<VideoUrlList> result = new RestCall<VideoUrlList>(request).execute(getContext());

		// Overwritten on every fetch, so it reflects only this call's error.
		exception = result.error;
		List<String> videoUrls = result.value != null ? result.value.getVideoUrls() : null;
		if (videoUrls == null) {
			// A missing response or list becomes an empty list, so the second step never receives
			// null URLs.
			videoUrls = Collections.emptyList();
		}

		return videoUrls;
	}

	public static class VideoUrlList {
		private List<String> videoUrls;

		public List<String> getVideoUrls() {
			return this.videoUrls;
		}

		public void setVideoUrls(List<String> videoUrls) {
			this.videoUrls = videoUrls;
		}
	}

}
