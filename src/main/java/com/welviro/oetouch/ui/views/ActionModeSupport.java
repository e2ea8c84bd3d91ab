/*
 * Drives a support-library contextual action mode from the checked rows of a
 * CheckableActionListView. update() starts the mode when at least one row is checked, refreshes
 * its menu and title while rows stay checked, and finishes it when none are. setListView must come
 * before update and before the prepare, click and destroy callbacks, since each of them reads
 * listView. Menu preparation and item taps are passed to the listener with the checked row
 * indexes, and destroying the mode clears the list's choices.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.sdk.util.CollectionUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

public class ActionModeSupport implements ActionMode.Callback {

    protected final Context context;
    protected final CheckableActionListView.OnCheckableActionListener actionListener;
    /**
     * Null while no mode is showing. It is reset in onDestroyActionMode, so the next update with
     * checked rows starts a fresh mode.
     */
    protected ActionMode actionMode;
    protected final int menuResId;
    protected CheckableActionListView listView;

    public ActionModeSupport(Context context, @MenuRes int menuResId, CheckableActionListView.OnCheckableActionListener actionListener) {
        this.context = context;
        this.menuResId = menuResId;
        this.actionListener = actionListener;
    }

    public void setListView(CheckableActionListView listView) {
        this.listView = listView;
        update();
    }

    public void update() {
        int checkedCount = CollectionUtils.size(listView.getCheckedIndexes());
        if (checkedCount > 0) {
            if (actionMode == null) {
                actionMode = startActionMode();
            } else {
                // invalidate() makes the framework call onPrepareActionMode again, so the listener
                // can adjust the menu for the new selection.
                actionMode.invalidate();
            }
            // startActionMode returns null when the context is not an AppCompatActivity, so no mode is shown and
            // no title is set.
            if (actionMode != null)
                actionMode.setTitle(context.getResources().getString(R.string.selected_ct, checkedCount));
        } else
            clear();
    }

    public void clear() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return actionListener.onPrepareCheckableAction(menu, listView.getCheckedIndexes());
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The selection is read before mode.finish() runs, so the listener gets the rows as they were
        // when the item was tapped.
        List<Integer> checked = listView.getCheckedIndexes();
        mode.finish();
        return actionListener.onCheckableActionClick(item.getItemId(), checked);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The field must be nulled before clearChoices runs. The list's clearChoices calls
        // update(), which calls clear() when no rows are checked, and with the field already null
        // clear() does nothing instead of finishing this mode a second time.
        actionMode = null;
        listView.clearChoices();
    }

    protected ActionMode startActionMode() {
        return context instanceof AppCompatActivity ? ((AppCompatActivity) context).startSupportActionMode(this) : null;
    }

}
