package com.welviro.oetouch.ui.views.recyclers;

/**
 * Receives the events a holder's own views report (edits, button taps), passed on by BaseAdapter.
 */
public interface OnItemViewEventListener<VH extends BaseViewHolder> {
    void onItemViewEvent(ItemViewEvent<VH> event);
}
