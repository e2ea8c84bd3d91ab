package com.welviro.sdk.ui.adapter;

/**
 * A simple filter.
 */
public abstract class ItemFilter<T> {

	/**
	 * Only one listener is held; setting another replaces it, and null detaches it.
	 */
	private ChangeListener listener;

	/**
	 * Checks if an item is accepted or not by this filter.
	 *
	 * @param item Item to be filtered
	 * @return True if accepted, false otherwise.
     */
	public abstract boolean accepts(T item);

	/**
	 * Sets the listener to be notified when the filter conditions change. It
	 * may be called n time, where n is the number of times the filter settings
	 * have changed. The adapter should use this callback to refresh its list.
	 *
	 * @param listener The listener.
     */
	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Internal method to notify the changes in the filter settings.
     */
	protected void notifyChanged() {
		// Without a listener, a change in settings is silently dropped.
		if(listener != null) listener.onChanged();
	}

	public static interface ChangeListener {

		void onChanged();
	}
}
