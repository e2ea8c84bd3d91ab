/*
 * Keeps a set of checked adapter positions for a RecyclerView and connects every bound view holder
 * to one shared listener. Clicks, checked-indicator toggles and input events from holders are
 * forwarded to the listeners the owner registers. A checkbox toggle flips the position's entry,
 * rebinds that row and refreshes the optional MultiSelectMenu. Checked positions can be written to
 * a Bundle and read back on construction, so a selection survives recreation before the first
 * bind.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> implements MultiSelectAdapter {
    private static final String CHECKED_KEY = "recycler.BaseAdapeter.checkedPositions";

    //
    // Data
    protected final Context context;                                        // The context in which this adapter is being used
    /**
     * Keyed by adapter position; a position with no entry reads as unchecked, and a toggled-off
     * position keeps its key with a false value.
     */
    private final SparseBooleanArray checkedPositions;                      // Currently checked items

    //
    // Listeners
    private BaseAdapter.OnItemClickListener<VH> onItemClickListener;        // onClick from any subclass of BaseViewHolder
    private OnItemViewEventListener onItemViewEventListener;                // onEvent from any subclass of BaseViewHolder
    /**
     * One instance is shared by every holder and is attached to each holder again on every bind.
     */
    private final ItemViewActionListener itemViewActionListener;            // handle click from BaseViewHolder and notify onItemClickListener if necessary

    //
    // Sub components
    private MultiSelectMenu contextMenu;

    /**
     * A null Bundle means a fresh adapter; otherwise any saved checked positions are restored
     * before the first bind reads them.
     */
    public BaseAdapter(Context context, Bundle data) {
        this.context = context;
        this.checkedPositions = new SparseBooleanArray();
        this.itemViewActionListener = new ItemViewActionListener();

        if (data != null)
            restoreInstanceState(data);
    }

    public void setOnItemClickListener(OnItemClickListener<VH> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemViewEventListener(OnItemViewEventListener<VH> onItemViewEventListener) {
        this.onItemViewEventListener = onItemViewEventListener;
    }

    public void setMultiSelectMenu(@MenuRes int menuResId, MultiSelectMenu.Callback menuCallback) {
        setMultiSelectMenu(new MultiSelectMenu(context, menuResId, menuCallback));
    }

    public MultiSelectMenu getMultiSelectMenu() {
        return contextMenu;
    }

    /**
     * The adapter must be attached before update(), because update() reads the selection through
     * it; with a restored selection the action mode appears at once.
     */
    public void setMultiSelectMenu(MultiSelectMenu contextMenu) {
        this.contextMenu = contextMenu;

        if (this.contextMenu != null) {
            this.contextMenu.setAdapter(this);
            this.contextMenu.update();
        }
    }

    @Override
    public List<Integer> getSelectedItemPositions() {
        List<Integer> selectedPositions = new ArrayList<>();

        int count = checkedPositions.size();
        for (int i=0; i<count; i++) {
            if (checkedPositions.valueAt(i))
                selectedPositions.add(checkedPositions.keyAt(i));
        }

        return selectedPositions;
    }

    @Override
    public void clearSelectedItems() {
        checkedPositions.clear();

        notifyDataSetChanged();
        if (contextMenu != null)
            contextMenu.update();
    }

    /**
     * Nothing is written when no position is checked, and restoreInstanceState reads a missing key
     * as no selection.
     */
    public void saveInstanceState(Bundle outState) {
        List<Integer> checked = getSelectedItemPositions();
        int checkedCount = checked.size();
        if (checkedCount > 0) {
            int[] checkedPositions = new int[checkedCount];
            for (int i=0; i<checkedCount; i++)
                checkedPositions[i] = checked.get(i);

            outState.putIntArray(CHECKED_KEY, checkedPositions);
        }
    }

    public void restoreInstanceState(Bundle outState) {
        int[] checkedPositions = outState.getIntArray(CHECKED_KEY);
        if (checkedPositions != null && checkedPositions.length > 0) {
            for (int position : checkedPositions)
                this.checkedPositions.put(position, true);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);

        holder.setOnViewActionListener(itemViewActionListener);
        holder.setChecked(checkedPositions.get(position));
    }

    public interface OnItemClickListener<IH extends BaseViewHolder> {
        void onItemClick(IH clickedHolder);
    }

    private class ItemViewActionListener implements BaseViewHolder.OnViewActionListener {
        @Override
        public void onViewClick(BaseViewHolder holder) {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick((VH) holder);
        }

        @Override
        public void onViewDrag(BaseViewHolder holder) {
            // no implementation
        }

        @Override
        public void onViewCheckedIndicatorClick(BaseViewHolder holder) {
            // Uses the holder's current adapter position; e.g. an unchecked row 3 becomes
            // {3:true}, and notifyItemChanged(3) rebinds it so the indicator shows checked.
            int position = holder.getAdapterPosition();
            boolean wasChecked = checkedPositions.get(position);
            checkedPositions.put(position, !wasChecked);

            notifyItemChanged(position);
            if (contextMenu != null)
                contextMenu.update();
        }

        @Override
        public void onViewEvent(BaseViewHolder holder, int eventId, @IdRes int sourceViewId, String sourceViewValue) {
            if (onItemViewEventListener != null) {
                ItemViewEvent itemViewEvent = new ItemViewEvent<>(holder, eventId, sourceViewId, sourceViewValue);
                onItemViewEventListener.onItemViewEvent(itemViewEvent);
            }
        }
    }
}
