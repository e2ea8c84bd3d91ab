/*
 * Serves adapter items from a database Cursor, moving the cursor to each requested position before
 * handing it to subclass hooks for binding, view type and item id. With no cursor the adapter
 * shows zero items, uses view type 0 and returns NO_ID.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

public abstract class CursorAdapter<VH extends BaseViewHolder> extends BaseAdapter<VH> {
    protected Context context;
    private Cursor cursor;

    public CursorAdapter(Context context, Bundle data) {
        this(context, null, data);
    }

    public CursorAdapter(Context context, Cursor cursor, Bundle data) {
        super(context, data);

        this.context = context;
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor cursor) {
        // The old cursor is dropped without being closed, so whoever opened it stays responsible
        // for it; all rows are then rebound from the new one.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
            onBindViewHolder(holder, cursor);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
            return getItemViewType(cursor);
        } else
            return 0;
    }

    protected int getItemViewType(Cursor cursor) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null) {
            cursor.moveToPosition(position);
            return getItemId(cursor);
        } else
            return RecyclerView.NO_ID;
    }

    /**
     * Returns NO_ID unless a subclass reads an id from the current row.
     */
    protected long getItemId(Cursor cursor) {
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    protected abstract void onBindViewHolder(VH holder, Cursor cursor);
}
