/*
 * Supplies drawer contents: a menu resource to inflate, a hook to adjust the inflated menu, and
 * lookups from menu id or PageId to a NavigationItem, each of which may return null.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;

import java.util.List;

public interface NavigationProvider {
    @NonNull
    List<NavigationItem> getItems();
    @MenuRes
    int getMenuResId();
    @Nullable
    NavigationItem findItemById(@IdRes int itemId);
    @Nullable
    NavigationItem findItemByPage(PageId page);
    void populateMenu(Menu menu);
}
