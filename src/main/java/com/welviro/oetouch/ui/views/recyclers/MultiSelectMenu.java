/*
 * Shows an AppCompat action mode for rows selected in a MultiSelectAdapter. update() builds an
 * Updates record from the current selection count, lets the Callback change it, then either
 * dismisses the mode or stores the record and starts or invalidates the mode. onPrepareActionMode
 * applies the stored title and item enabled flags. A menu item click captures the selection,
 * clears it and passes both to the Callback. The inDestroy flag stops updates triggered while the
 * mode is being torn down from starting it again.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.sdk.util.CollectionUtils;
import com.usgsainc.oetouch.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectMenu implements ActionMode.Callback {
    public interface Callback {
        void onMultiSelectMenuUpdate(Updates updates, List<Integer> selectedPositions);
        boolean onMutliSelectMenuItemSelected(@IdRes int menuItemId, List<Integer> selectedPositions);
        void onMultiSelectMenuDismissed();
    }

    /**
     * Mutable record made only by MultiSelectMenu for each update; the outer class reads its
     * fields directly.
     */
    public static final class Updates {
        private final Context context;

        private boolean dismissMenu;
        private CharSequence menuTitle;
        private Map<Integer, Boolean> itemEnabledChanges;

        private Updates(Context context) {
            this.context = context;
        }

        public void setMenuTitle(@StringRes int menuTitleResId) {
            setMenuTitle(context.getResources().getString(menuTitleResId));
        }

        public void setMenuTitle(CharSequence menuTitle) {
            this.menuTitle = menuTitle;
        }

        public void setDismissMenu(boolean dismiss) {
            dismissMenu = dismiss;
        }

        /**
         * Only items named here change their enabled state; every other item keeps its current
         * one.
         */
        public void setMenuItemEnabled(@IdRes int menuItemId, boolean enabled) {
            if (itemEnabledChanges == null)
                itemEnabledChanges = new HashMap<>();

            itemEnabledChanges.put(menuItemId, enabled);
        }
    }

    //
    // Application
    private final Callback callbacks;

    //
    // Context
    private final Context context;
    @MenuRes
    private final int menuResId;

    //
    // State
    private MultiSelectAdapter adapter;
    private ActionMode actionMode;
    /**
     * Null means no update to apply, in which case onPrepareActionMode reports that nothing
     * changed.
     */
    private Updates latestUpdate;
    private boolean inDestroy = false;

    public MultiSelectMenu(Context context, @MenuRes int menuResId, Callback callbacks) {
        this.context = context;
        this.menuResId = menuResId;
        this.callbacks = callbacks;
    }

    public void setAdapter(MultiSelectAdapter adapter) {
        this.adapter = adapter;
    }

    public void show() {
        // A show request keeps the mode open even with no selection; no title is set in that case
        // unless the callback provides one.
        update(true);
    }

    public void dismiss() {
        if (actionMode != null)
            actionMode.finish();
    }

    public void update() {
        update(false);
    }

    //
    // Overridden methods
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuResId, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Called when the mode starts and on every invalidate; the title is set from the stored
        // update, even if that update left it null.
        if (latestUpdate != null) {
            mode.setTitle(latestUpdate.menuTitle);

            Map<Integer, Boolean> itemEnabledChanges = latestUpdate.itemEnabledChanges;
            if (CollectionUtils.isNotEmpty(itemEnabledChanges)) {
                for (Map.Entry<Integer, Boolean> menuItemEnabled : itemEnabledChanges.entrySet()) {
                    MenuItem item = menu.findItem(menuItemEnabled.getKey());
                    if (item != null)
                        item.setEnabled(menuItemEnabled.getValue());
                }
            }

            return true;
        } else
            return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The selection is read before clearing, since clearing empties the adapter's set and the
        // callback still needs the chosen positions.
        List<Integer> selectedPositions = getSelectedPositions();

        // Clearing through the adapter also updates the menu if this menu is the adapter's, which
        // dismisses it when nothing is selected; without an adapter the update runs here.
        if (adapter != null)
            adapter.clearSelectedItems();
        else
            update();

        return callbacks != null && callbacks.onMutliSelectMenuItemSelected(item.getItemId(), selectedPositions);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // actionMode is cleared first so a nested dismiss() does nothing, and inDestroy makes the
        // update triggered by clearSelectedItems return early instead of restarting the mode.
        inDestroy = true;
        actionMode = null;

        if (adapter != null)
            adapter.clearSelectedItems();

        if (callbacks != null)
            callbacks.onMultiSelectMenuDismissed();
        inDestroy = false;
    }

    //
    // Helper methods
    private void update(boolean showRequested) {
        if (!inDestroy) {
            List<Integer> selectedPositions = getSelectedPositions();
            int selectionCount = selectedPositions.size();

            Updates updates = new Updates(context);
            // With a selection the title is the selected_ct string formatted with the count, e.g.
            // 3 for three rows; with none the menu is dismissed unless a show was requested.
            if (selectionCount > 0) {
                updates.setDismissMenu(false);
                updates.setMenuTitle(context.getResources().getString(R.string.selected_ct, selectionCount));
            } else
                updates.setDismissMenu(!showRequested);

            // The callback sees the defaults first and may change the title, enabled items or
            // dismissal before they are applied.
            if (callbacks != null)
                callbacks.onMultiSelectMenuUpdate(updates, selectedPositions);

            if (updates.dismissMenu) {
                latestUpdate = null;
                dismiss();
            } else {
                latestUpdate = updates;
                ensureShowingAndInvalidate();
            }
        }
    }

    private void ensureShowingAndInvalidate() {
        // A mode is started only when the context is an AppCompatActivity; with any other context
        // nothing is shown.
        if (actionMode == null && context instanceof AppCompatActivity && !inDestroy)
            actionMode = ((AppCompatActivity)context).startSupportActionMode(this);

        if (actionMode != null)
            actionMode.invalidate();
    }

    private List<Integer> getSelectedPositions() {
        return adapter != null ? adapter.getSelectedItemPositions() : Collections.<Integer> emptyList();
    }
}
