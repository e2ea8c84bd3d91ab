package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

/**
 * Simple adapter for classes supporting <i>result paging</i>,
 * along with a "load more" action.
 */
public class PagingAdapter<T> extends BindingAdapter<T> {
	
	private LoadMoreListener loadMoreListener;
	/**
	 * -1 means no load-more row; otherwise it is the position of the spinner row, which is one
	 * past the last item.
	 */
	private int loadMoreIndex;
	private boolean loadingMore = false;
	private PagingInfo pagingInfo;

	/**
	 * Creates an adapter without initial items or paging information.
	 *
	 * @param context Caller context
	 * @param itemLayout Item layout resource
	 * @param loadMoreListener Listener invoked to load the next page
	 * @param viewBinder Data binder for items
     */
	public PagingAdapter(Context context, int itemLayout, LoadMoreListener loadMoreListener, ViewBinder<T> viewBinder) {
		this(context, itemLayout, null, null, loadMoreListener, viewBinder);
	}

	/**
	 * Creates a adapter for support for paging.
	 *
	 * @param context Caller context
	 * @param itemLayout Item layout resource
	 * @param items Initial set of items.
	 * @param pagingInfo Paging meta-information.
	 * @param loadMoreListener Listener invoked to load the next page
	 * @param viewBinder Data binder for items
     */
	public PagingAdapter(Context context, int itemLayout, List<T> items, PagingInfo pagingInfo,
						 LoadMoreListener loadMoreListener, ViewBinder<T> viewBinder) {
		super(context, itemLayout, items, viewBinder);
		this.loadMoreListener = loadMoreListener;
		// Sets up the load-more row for the initial items before anything is displayed.
		updatePaging(items, pagingInfo);
	}

	/**
	 * Attaches this adapter to the given list view. Result paging will
	 * trigger on scroll of the list.
	 *
	 * @param listView The list view.
     */
	public void attachToListView(ListView listView) {
		if(listView != null) {
			listView.setAdapter(this);
			// Replaces any scroll listener already set on the list.
			listView.setOnScrollListener(new ScrollListener());
		}
	}

	@Override
	public void setItems(List<T> items) {
		// Plain setItems drops the paging info, so no load-more row appears. Paging is updated
		// before the base call so the refresh already sees the new index.
		updatePaging(items, null);
		super.setItems(items);
	}

	/**
	 * Sets the items along with the paging information.
	 *
	 * @param items The items
	 * @param pagingInfo The paging meta-information
     */
	public void setItems(List<T> items, PagingInfo pagingInfo) {
		updatePaging(items, pagingInfo);
		super.setItems(items);
	}

	public int getTotalItemCount() {
		// on a paging adapter, the "full size" is available
		// via the meta; else simply the items size (full size)
		// as no paging has been returned.
		return pagingInfo != null ? pagingInfo.getTotalItems() : (items == null ? 0 : items.size());
	}

	@Override
	public int getCount() {
		int size = super.getCount();
		// One extra row for the spinner: 20 items with more results give loadMoreIndex 20 and a
		// count of 21.
		return loadMoreIndex >= 0 ? size + 1 : size;
	}

	@Override
	public int getViewTypeCount() {
		// Separate view type 1 for the spinner row, so it is only recycled into spinner positions
		// and item views never get a spinner.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == loadMoreIndex ? 1 : super.getItemViewType(position);
	}

	@Override
	public Object getItem(int position) {
		return position == loadMoreIndex ? null : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position == loadMoreIndex ? -1 : super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return position == loadMoreIndex ? createLoadMoreView(position, convertView, parent)
				: super.getView(position, convertView, parent);
	}

	private View createLoadMoreView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView here is always an earlier spinner row, because of its separate
		// view type, so it is reused unchanged.
		if(convertView == null) {
			FrameLayout layout = new FrameLayout(context);
			layout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
					ListView.LayoutParams.WRAP_CONTENT));

			ProgressBar progress = new ProgressBar(context);
			progress.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
			layout.addView(progress);
			convertView = layout;
		}
		return convertView;
	}

	private void updatePaging(List<T> items, PagingInfo pagingInfo) {
		this.pagingInfo = pagingInfo;
		// Update "load more" state.
		loadingMore = false; // paging must have complete
		// ... and index location
		loadMoreIndex = -1;
		// The load-more row only exists when paging info reports more results and at least one
		// item is loaded.
		if(pagingInfo != null && CollectionUtils.isNotEmpty(items) && pagingInfo.areMoreResults()) {
			loadMoreIndex = items.size();
		}
	}

	private void triggerLoadMore() {
		// loadingMore blocks repeat requests until the next setItems call clears it.
		if(loadMoreIndex >= 0 && !loadingMore && loadMoreListener != null) {
			loadingMore = true;
			loadMoreListener.onLoadMore();
		}
	}

	public static interface LoadMoreListener {

		/** Invoked when the next page should be loaded. */
		void onLoadMore();
	}

	/**
	 * Static so it holds no adapter reference; the adapter is looked up from the list view on each
	 * idle event.
	 */
	private static class ScrollListener implements AbsListView.OnScrollListener {

		private int lastVisibleItem;
		private int totalItemCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only once scrolling stops with the last row visible, which is the spinner row
			// when there are more results. For example, with 21 rows, first 15 and 6 visible, the
			// last visible row is 20, which equals 21 - 1.
			if(scrollState == SCROLL_STATE_IDLE && totalItemCount > 0
					&& lastVisibleItem == totalItemCount - 1) {

				ListAdapter adapter = view.getAdapter();
				if(adapter != null && adapter instanceof PagingAdapter) {
					((PagingAdapter) adapter).triggerLoadMore();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

			// The last visible position is computed here because onScrollStateChanged does not
			// receive it.
			lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			this.totalItemCount = totalItemCount;
		}
	}
}
