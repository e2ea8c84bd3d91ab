/*
 * Carries one input or button event from a row to an OnItemViewEventListener: the holder, the
 * event id, the source view id and the reported value, which is null for button presses. Position
 * and item id are read from the holder when asked, not when the event is made.
 */
package com.welviro.oetouch.ui.views.recyclers;

public class ItemViewEvent<VH extends BaseViewHolder> {
    private final VH itemHolder;
    private final int eventId;
    private final int sourceViewId;
    private final String sourceViewValue;

    protected ItemViewEvent(VH itemHolder, int eventId, int sourceViewId, String sourceViewValue) {
        this.itemHolder = itemHolder;
        this.eventId = eventId;
        this.sourceViewId = sourceViewId;
        this.sourceViewValue = sourceViewValue;
    }

    public int getAdapterPosition() {
        return itemHolder.getAdapterPosition();
    }

    public long getItemId() {
        return itemHolder.getItemId();
    }

    public VH getItemHolder() {
        return itemHolder;
    }

    public int getEventId() {
        return eventId;
    }

    public int getSourceViewId() {
        return sourceViewId;
    }

    public String getSourceViewValue() {
        return sourceViewValue;
    }
}
