/*
 * Turns a menu resource's entries into navigation items and tracks which are shown. populateMenu
 * rebuilds the internal list from the menu: each known id gets an item from its factory method,
 * and unknown ids are hidden. Each menu entry's visibility follows the item's checkable flag.
 * getItems instead returns only the items flagged dismiss-on-select, and both find methods search
 * the full list in menu order. Several factories read the session user when they run, so flags
 * reflect the session as of the last populateMenu call, and the find methods return null until it
 * has run.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.ReorderPadPage;
import com.welviro.oetouch.ui.PhotoHistoryPage;
import com.welviro.oetouch.ui.ProductCategoryPage;
import com.welviro.oetouch.ui.PromoListPage;
import com.welviro.oetouch.ui.QuickPadListPage;
import com.welviro.oetouch.ui.SettingsFragment;
import com.welviro.oetouch.ui.VideoListFragment;
import com.welviro.oetouch.ui.MenuPage;
import com.welviro.oetouch.ui.ApprovalListPage;
import com.welviro.oetouch.ui.BranchListFragment;
import com.welviro.oetouch.ui.CartPage;
import com.welviro.oetouch.ui.ProductGroupListPage;
import com.welviro.oetouch.ui.HelpPage;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation provider taking advantage of standard Android 'menu'
 * definitions in order to provide the navigation item translations.
 *
 * When this provider is used, the navigation menu will only display
 * the items in the menu, in the same order.
 *
 */
public class NavigationMenu implements NavigationProvider {
    /**
     * Rebuilt by every populateMenu call, in menu order; it holds every recognized entry,
     * including ones whose menu entry was hidden.
     */
    private List<NavigationItem> items = new ArrayList<>();

    /**
     * createItemFor only recognizes the drawer ids, so a menu outside this resource leaves every
     * entry hidden and this list empty.
     */
    @Override
    @MenuRes
    public int getMenuResId() {
        return R.menu.main_navigation;
    }


    @Override
    public void populateMenu(Menu items) {
        // The parameter shadows the field, so this.items is the list being rebuilt; clearing it
        // first keeps a repeat call from duplicating entries.
        this.items.clear();
        final int size = items.size();
        for (int i = 0; i < size; ++i) {
            final android.view.MenuItem menuItem = items.getItem(i);
            // Items are built fresh here on each pass, so session-dependent flags such as the
            // promos, approval, login and logout ones are read at this moment.
            final com.welviro.oetouch.ui.navigation.NavigationItem item = createItemFor(menuItem.getItemId());
            // A recognized item is kept even when it will be hidden, so findItemById and
            // findItemByPage can still return it.
            if (item != null) {
                this.items.add(item);
                // Visibility comes from isCheckable, not isDismissOnSelect; for example home is
                // not checkable, so it is hidden here yet still returned by getItems.
                menuItem.setVisible(item.isCheckable());
            }
            else {
                // Ids with no factory case are hidden and never enter the list.
                menuItem.setVisible(false);
            }
        }
    }

    @Nullable
    @Override
    public com.welviro.oetouch.ui.navigation.NavigationItem findItemByPage(PageId page) {
        // Linear scan that stops at the first match. Both the login and account items use
        // PageId.Account, so the one that comes first in the menu wins when both are present.
        com.welviro.oetouch.ui.navigation.NavigationItem result = null;
        for (com.welviro.oetouch.ui.navigation.NavigationItem item : this.items) {
            if (item.getPage() == page) {
                result = item;
                break;
            }
        }
        // Null when nothing matches or when populateMenu has not run yet.
        return result;
    }

    @Nullable
    @Override
    public com.welviro.oetouch.ui.navigation.NavigationItem findItemById(@IdRes final int id) {
        // Same first-match scan keyed on the menu item id; ids are not checked for duplicates,
        // since each factory sets its own drawer id.
        com.welviro.oetouch.ui.navigation.NavigationItem result = null;
        for (com.welviro.oetouch.ui.navigation.NavigationItem item : this.items) {
            if (item.getItemId() == id) {
                result = item;
                break;
            }
        }
        return result;
    }

    @NonNull
    @Override
    public List<NavigationItem> getItems() {
        // A new list each call, so callers may change it without touching the internal list. Order
        // follows the menu.
        final List<NavigationItem> displayItems = new ArrayList<>();
        for (final NavigationItem item : items) {
            // Login and logout set this flag false, so they are always left out; promos, approval
            // and settings drop out whenever their show flag is false.
            if (item.isDismissOnSelect()) {
                displayItems.add(item);
            }
        }
        return displayItems;
    }

    /**
     * Creates a navigation drawer display description for the given ID
     */
    @Nullable
    protected com.welviro.oetouch.ui.navigation.NavigationItem createItemFor(final int id) {
        com.welviro.oetouch.ui.navigation.NavigationItem result = null;
        // Any id without a case leaves result null, which populateMenu treats as "hide this
        // entry".
        switch (id) {
            case R.id.drawer_home:
                result = homeItem();
                break;
            case R.id.drawer_shop:
                result = shopItem();
                break;
            case R.id.drawer_cart:
                result = cartItem();
                break;
            case R.id.drawer_promos:
                result = promosItem();
                break;
            case R.id.drawer_quickpad:
                result = quickPadItem();
                break;
            case R.id.drawer_groups:
                result = groupsItem();
                break;
            case R.id.drawer_reorderpad:
                result = reorderPadItem();
                break;
            case R.id.drawer_login:
                result = loginItem();
                break;
            case R.id.drawer_account:
                result = accountItem();
                break;
            case R.id.drawer_logout:
                result = logoutItem();
                break;
            case R.id.drawer_branches:
                result = branchesItem();
                break;
            case R.id.drawer_photos:
                result = photosItem();
                break;
            case R.id.drawer_videos:
                result = videosItem();
                break;
            case R.id.drawer_help:
                result = helpItem();
                break;
            case R.id.drawer_approval:
                result = approvalItem();
                break;
            case R.id.drawer_settings:
                result = settingsItem();
                break;
        }
        // Null for ids outside the drawer set listed above.
        return result;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the home page
     */
    protected NavigationItem homeItem() {
        // Dismiss-on-select but not checkable, with no page class or description, so populateMenu
        // hides its menu entry while getItems still includes it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_home)
                .setPage(PageId.Home)
                .setTitle(R.string.nav_home)
                .setIcon(R.drawable.ic_nav_home)
                .setColor(R.color.nav_purple)
                .setDismissOnSelect(true)
                .setCheckable(false);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the shop page
     */
    protected NavigationItem shopItem() {
        // Both flags are true, so it appears in the menu and in getItems whatever the session
        // state is.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_shop)
                .setPage(PageId.Shop)
                .setTitle(R.string.nav_shop)
                .setDescription(R.string.nav_shop_desc)
                .setIcon(R.drawable.ic_nav_shop)
                .setColor(R.color.nav_blue)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(ProductCategoryPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the cart page
     */
    protected NavigationItem cartItem() {
        // Same fixed flags as the shop item; only the page, text, icon and colour differ.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_cart)
                .setPage(PageId.Cart)
                .setTitle(R.string.nav_cart)
                .setDescription(R.string.nav_cart_desc)
                .setIcon(R.drawable.ic_nav_cart)
                .setColor(R.color.nav_green)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(CartPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the promos page
     */
    protected NavigationItem promosItem() {
        // No session user means both flags are false, so the entry is hidden and left out of
        // getItems; with a user, getShowPromos decides both flags together.
        final User user = SessionManager.getUser();
        final boolean show = (user != null) && user.getShowPromos();
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_promos)
                .setPage(PageId.Promos)
                .setTitle(R.string.nav_promos)
                .setDescription(R.string.nav_promos_desc)
                .setIcon(R.drawable.ic_nav_promos)
                .setColor(R.color.nav_red)
                .setDismissOnSelect(show)
                .setCheckable(show)
                .setPageClass(PromoListPage.class);
        // Both flags share the one show value, so the menu entry and the getItems list always
        // agree for this item.
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the quickpad page
     */
    protected NavigationItem quickPadItem() {
        // Flags are fixed to true, so session state does not affect it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_quickpad)
                .setPage(PageId.QuickPad)
                .setTitle(R.string.nav_quickpad)
                .setDescription(R.string.nav_quickpad_desc)
                .setIcon(R.drawable.ic_nav_quickpad)
                .setColor(R.color.nav_yellow)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(QuickPadListPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the groups page
     */
    protected NavigationItem groupsItem() {
        // Also marked drill-down, as are the reorder pad, login and account items; the other
        // fixed-flag items do not set it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_groups)
                .setPage(PageId.Groups)
                .setTitle(R.string.nav_groups)
                .setDescription(R.string.nav_groups_desc)
                .setIcon(R.drawable.ic_nav_groups)
                .setColor(R.color.nav_orange)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setDrillDown(true)
                .setPageClass(ProductGroupListPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the reorderpad page
     */
    protected NavigationItem reorderPadItem() {
        // Uses the same purple colour as the home and help items. Its flags are fixed and it is a
        // drill-down item.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_reorderpad)
                .setPage(PageId.ReorderPad)
                .setTitle(R.string.nav_reorderpad)
                .setDescription(R.string.nav_reorderpad_desc)
                .setIcon(R.drawable.ic_nav_reorderpad)
                .setColor(R.color.nav_purple)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setDrillDown(true)
                .setPageClass(ReorderPadPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the login page
     */
    protected NavigationItem loginItem() {
        // Checkable only while SessionManager reports a stale session, so its menu entry shows
        // only then. With dismiss-on-select false it never appears in getItems. It shares
        // PageId.Account and MenuPage with the account item.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_login)
                .setPage(PageId.Account)
                .setTitle(R.string.nav_login)
                .setDescription(R.string.nav_login_desc)
                .setIcon(R.drawable.ic_nav_account)
                .setColor(R.color.nav_red)
                .setDismissOnSelect(false)
                .setCheckable(SessionManager.isSessionStale())
                .setDrillDown(true)
                .setPageClass(MenuPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the logout page
     */
    protected NavigationItem logoutItem() {
        // Mirrors the login item with the opposite condition, so at any populateMenu call exactly
        // one of the two entries is visible. It sets no page class, and it is never in getItems.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_logout)
                .setPage(PageId.Logout)
                .setTitle(R.string.nav_logout)
                .setDescription(R.string.nav_logout_des)
                .setIcon(R.drawable.ic_nav_logout)
                .setColor(R.color.nav_red)
                .setDismissOnSelect(false)
                .setCheckable(!SessionManager.isSessionStale());
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the account page
     */
    protected NavigationItem accountItem() {
        // Always checkable and dismiss-on-select, unlike the login item it shares a page with, so
        // findItemByPage(PageId.Account) returns whichever of the two is earlier in the menu.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_account)
                .setPage(PageId.Account)
                .setTitle(R.string.nav_account)
                .setDescription(R.string.nav_account_desc)
                .setIcon(R.drawable.ic_nav_account)
                .setColor(R.color.nav_blue)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setDrillDown(true)
                .setPageClass(MenuPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the branches page
     */
    protected NavigationItem branchesItem() {
        // Flags are fixed to true, so session state does not affect it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_branches)
                .setPage(PageId.Branches)
                .setTitle(R.string.nav_branches)
                .setDescription(R.string.nav_branches_desc)
                .setIcon(R.drawable.ic_nav_branches)
                .setColor(R.color.nav_green)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(BranchListFragment.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the photos page
     */
    protected NavigationItem photosItem() {
        // Flags are fixed to true, so session state does not affect it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_photos)
                .setPage(PageId.Photos)
                .setTitle(R.string.nav_photos)
                .setDescription(R.string.nav_photos_desc)
                .setIcon(R.drawable.ic_nav_photos)
                .setColor(R.color.nav_yellow)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(PhotoHistoryPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the videos page
     */
    protected NavigationItem videosItem() {
        // Flags are fixed to true, so session state does not affect it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_videos)
                .setPage(PageId.Videos)
                .setTitle(R.string.nav_videos)
                .setDescription(R.string.nav_videos_desc)
                .setIcon(R.drawable.ic_nav_videos)
                .setColor(R.color.nav_orange)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(VideoListFragment.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the help page
     */
    protected NavigationItem helpItem() {
        // Flags are fixed to true, so session state does not affect it.
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_help)
                .setPage(PageId.Help)
                .setTitle(R.string.nav_help)
                .setDescription(R.string.nav_help_desc)
                .setIcon(R.drawable.ic_nav_help)
                .setColor(R.color.nav_purple)
                .setDismissOnSelect(true)
                .setCheckable(true)
                .setPageClass(HelpPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the approval page
     */
    protected NavigationItem approvalItem() {
        // Same pattern as promos: with no session user it is hidden and absent from getItems;
        // otherwise getUseOrderApproval decides both flags.
        final User user = SessionManager.getUser();
        final boolean show = (user != null) && user.getUseOrderApproval();
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_approval)
                .setPage(PageId.Approval)
                .setTitle(R.string.nav_approval)
                .setDescription(R.string.nav_approval_desc)
                .setIcon(R.drawable.ic_nav_approval)
                .setColor(R.color.nav_blue)
                .setDismissOnSelect(show)
                .setCheckable(show)
                .setPageClass(ApprovalListPage.class);
        return item;
    }

    /**
     * Creates the {@link com.welviro.oetouch.ui.navigation.NavigationItem} for the settings page
     */
    protected NavigationItem settingsItem() {
        // Depends on the user type instead of a User object: a customer user gets a hidden entry
        // that is also left out of getItems.
        final boolean show = !SessionManager.isCustomerUser();
        final NavigationItem item = new NavigationItem()
                .setItemId(R.id.drawer_settings)
                .setPage(PageId.Settings)
                .setTitle(R.string.nav_settings)
                .setDescription(R.string.nav_settings_desc)
                .setIcon(R.drawable.ic_nav_settings)
                .setColor(R.color.nav_blue)
                .setDismissOnSelect(show)
                .setCheckable(show)
                .setPageClass(SettingsFragment.class);
        // The page class is set even when show is false, so findItemById can still return a usable
        // item for a hidden settings entry.
        return item;
    }
}
