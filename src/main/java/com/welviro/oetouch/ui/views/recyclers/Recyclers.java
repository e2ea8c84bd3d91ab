package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Static setup helpers for list-styled RecyclerViews.
 */
public abstract class Recyclers {
    public static void styleAsList(Context context, RecyclerView recycler) {
        recycler.setLayoutManager(new LinearLayoutManager(context));
        // Each call adds another divider decoration, so styling the same recycler twice doubles
        // the divider spacing.
        recycler.addItemDecoration(new ListDividerItemDecoration(context));
    }

    public static void scrollToListPosition(RecyclerView recycler, int position) {
        // Needs a layout manager to be set first, for example by styleAsList.
        recycler.getLayoutManager().scrollToPosition(position);
    }
}
