package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic list adapter which binds items to views through a
 * {@link ViewBinder}. It supports an optional filter, which is applied
 * each time the data set changes (i.e. on {@link #setItems}).
 */
public class BindingAdapter<T> extends BaseAdapter implements ItemFilter.ChangeListener {
	
	protected Context context;
	protected List<T> items;

	private List<T> visibleItems;
	private int itemLayoutRes;
	private Integer dropDownLayoutRes;
	private ViewBinder<T> viewBinder;
	/**
	 * Kept in step with its change listener by setFilter.
	 */
	private ItemFilter<T> filter;
	
	/**
	 * Create a new adapter instance. Calls {@link #BindingAdapter(Context, int, List, ViewBinder)}.
	 * 
	 * @param ctx The caller context (eg activity)
	 * @param layoutRes Layout to be used for each list item.
	 * @param viewBinder The view binder.
	 */
	public BindingAdapter(Context ctx, int layoutRes, ViewBinder<T> viewBinder) {
		this(ctx, layoutRes, null, viewBinder);
	}

	/**
	 * Create a new adapter instance.
	 *
	 * @param ctx The caller context (eg activity)
	 * @param layoutRes Layout to be used for each list item.
	 * @param items Items to be displayed.
	 * @param viewBinder The view binder.
     */
	public BindingAdapter(Context ctx, int layoutRes, List<T> items, ViewBinder<T> viewBinder) {
		this.context = ctx;
		this.itemLayoutRes = layoutRes;
		this.items = items;
		// With no filter at construction, the visible list is the same list object as items, not a
		// copy.
		this.visibleItems = items;
		this.viewBinder = viewBinder;
	}
	
	/**
	 * Sets the items to be adapted.
	 *
	 * @param items The items
	 */
	public void setItems(List<T> items) {
		// The list reference is stored, not copied; notifyDataSetChanged re-runs the filter over
		// it.
		this.items = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Gets a list of items present in this adapter.
	 * 
	 * @return The list of items (before any filtering)
	 */
	public List<T> getItems() {
		// A copy is returned, so callers cannot change the adapter's list; items must be non-null
		// here.
		return new ArrayList<T>(items);
	}

	/**
	 * Returns the current list of visible items. This will vary
	 * depending on the filtering rule (if any).
	 *
	 * @return The visible items.
	 */
	public List<T> getVisibleItems() {
		// Also a copy; visibleItems must be non-null here.
		return new ArrayList<T>(visibleItems);
	}

	/**
	 * Sets the view binder object. For complex objects or
	 * layouts, a view binder helps by consolidating the
	 * bind logic in one place, thereby reducing the code
	 * complexity of {@link #getView(int, View, ViewGroup)}.
	 * 
	 * @param viewBinder The binder object.
	 */
	public void setViewBinder(ViewBinder<T> viewBinder) {
		this.viewBinder = viewBinder;
		notifyDataSetChanged();
	}
	
	/**
	 * Setup a separate layout for the <i>drop down</i>.
	 * 
	 * @param layoutRes The drop down layout resource.
	 */
	public void setDropDownLayout(int layoutRes) {
		this.dropDownLayoutRes = layoutRes;
	}
	
	/**
	 * Gets the index position of a given item in the adapter.
	 * 
	 * @param item The item to lookup.
	 * @return Zero based index position of the item. -1 if not in adapter.
	 */
	public int indexOf(T item) {
		// Items are compared by identity (==), not equals(). The result is a position in the
		// filtered list, not in the full list.
		if(item == null || visibleItems == null) return -1;
		int n = visibleItems.size();
		for(int i = 0; i < n; i += 1) {
			if(visibleItems.get(i) == item) return i;
		}
		return -1;
	}

	public void setFilter(ItemFilter<T> filter) {
		// The old filter is detached first so its later changes no longer refresh this adapter.
		if(this.filter != null) {
			this.filter.setChangeListener(null);
		}
		this.filter = filter;
		if(this.filter != null) {
			this.filter.setChangeListener(this);
		}

		// Re-filters at once so the new filter applies without waiting for new data.
		notifyDataSetChanged();
	}

	@Override
	public void onChanged() {
		notifyDataSetChanged();
	}

	/**
	 * Notifies the change in data set to the list view. Filtering will
	 * be performed on each method call.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Filtering must run before the base notification so the list view reads counts and items
		// from the new visible list.
		applyFilter();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return CollectionUtils.size(visibleItems);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// An empty or null list yields null, but an out-of-range position on a non-empty list
		// still throws.
		return CollectionUtils.isNotEmpty(visibleItems) ? visibleItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever filtering reorders or removes items.
		return CollectionUtils.isNotEmpty(visibleItems) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(viewBinder == null) {
			throw new IllegalStateException("ViewBinder cannot be null!");
		}
		
		// With a single view type, any recycled view can come from a different item, so bindView
		// must reset every view it touches.
		T item = visibleItems.get(position);
		if(convertView == null) {
			convertView = getInflater().inflate(itemLayoutRes, parent, false);
		}
		viewBinder.bindView(convertView, item, false);
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(dropDownLayoutRes == null) {
			// Without a dedicated layout, BaseAdapter's version renders the normal item view.
			convertView = super.getDropDownView(position, convertView, parent);
		}
		else {
			if(viewBinder == null) {
				throw new IllegalStateException("ViewBinder cannot be null!");
			}
			
			T item = visibleItems.get(position);
			if(convertView == null) {
				convertView = getInflater().inflate(dropDownLayoutRes, parent, false);
			}
			viewBinder.bindView(convertView, item, true);
		}
		return convertView;
	}

	protected LayoutInflater getInflater() {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Re-runs the filter over the items and returns how many are visible.
	 */
	public int applyFilter() {
		if(filter == null || items == null) {
			// No filter, or no items: the visible list aliases items directly.
			visibleItems = items;
		}
		else {
			// A fresh list is built on every change, preserving the original order.
			List<T> filteredItems = new ArrayList<T>();
			for(T item : items) {
				if(filter.accepts(item)) filteredItems.add(item);
			}
			visibleItems = filteredItems;
		}
		return CollectionUtils.size(visibleItems);
	}

	/**
	 * Item view binding interface. To implement, extend
	 * this interface and pass the object to {@link BindingAdapter#setViewBinder(ViewBinder)}.
	 */
	public static interface ViewBinder<D> {

		/**
		 * Binds the item data to the given view.
		 *
		 * @param view The view
		 * @param item The item data
		 * @param dropDown True if in "drop-down" mode
         */
		void bindView(View view, D item, boolean dropDown);
	}
}
