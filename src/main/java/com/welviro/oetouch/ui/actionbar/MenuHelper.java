/*
 * Drives the activity's support action bar and options menu from a ToolbarConfig. applyConfig
 * copies the title, logo and home/up flags onto the action bar, then reports whether the badge
 * count changed so the caller can rebuild the menu. prepareMenu runs on each menu build: it tints
 * the icons and binds the search item to the current config's search scope and data provider.
 * submitSearch forwards queries to that same SearchHandler, so it acts on whatever the last
 * prepareMenu bound.
 */
package com.welviro.oetouch.ui.actionbar;

import android.support.annotation.ColorRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.views.AddToCartIcon;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public class MenuHelper {
    private final AppCompatActivity activity;
    private final SearchHandler searchHelper;
    private ToolbarConfig config;

    public MenuHelper(AppCompatActivity activity) {
        this.activity = activity;
        searchHelper = new SearchHandler(activity);
    }

    /**
     * @return true if the badge count changed
     */
    public boolean applyConfig(ToolbarConfig config) {

        // -1 stands for "no badge" on both sides. Going from a badge of 3 to none compares 3 != -1
        // and returns true, while two configs without badges compare -1 == -1 and return false.
        int oldBadge = -1;
        if (this.config != null && this.config.hasBadgeCount()) {
            oldBadge = this.config.getBadgeCount();
        }
        int newBadge = -1;
        this.config = config;

        if (this.config != null) {
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {

                bar.setLogo(R.drawable.ic_logo);
                // The logo is used only on homeUp pages, the home area shows for homeUp or
                // subtitle pages, and showSubtitle alone enables the up arrow and its click.
                bar.setDisplayUseLogoEnabled(this.config.isHomeUp());
                bar.setDisplayShowHomeEnabled(this.config.isHomeUp() || this.config.isShowSubtitle());
                bar.setHomeButtonEnabled(this.config.isShowSubtitle());
                bar.setDisplayHomeAsUpEnabled(this.config.isShowSubtitle());
                bar.setDisplayShowTitleEnabled(this.config.isShowTitle());

                // The default logoRes of -1 keeps the bar's current up indicator.
                if (this.config.getLogoRes() >= 0) {
                    bar.setHomeAsUpIndicator(this.config.getLogoRes());
                }

                String title = this.config.getTitle();
                if (title == null) {
                    bar.setTitle(this.config.getTitleRes());
                } else {
                    bar.setTitle(title);
                }

            }

            // make sure the menu is recreated if the badge changes
            if (this.config.hasBadgeCount()) {
                newBadge = this.config.getBadgeCount();
            }
        }

        return oldBadge != newBadge;
    }

    public void prepareMenu(Menu menu) {

        // reset runs before the loop on every preparation, so any bind below is the only one made
        // for this menu. Without a config, the search item is left unbound.
        searchHelper.reset();
        for (int i = 0, count = menu.size(); i < count; ++i) {
            MenuItem item = menu.getItem(i);
            UIUtils.tintMenuIcon(activity, item, getMenuIconColor(item));
            if (item.getItemId() == R.id.menu_search && config != null) {
                searchHelper.bind(item, config.getSearchMode(), config.getAppDataProvider());
            }
            if (item.getItemId() == R.id.menu_add_to_cart) {
                AddToCartIcon.fixIcon(activity, item);
            }
        }
    }

    /**
     * Submits the text in the search scope the menu was last prepared with; false without one.
     */
    public boolean submitSearch(String query) {
        return searchHelper.submitQuery(query);
    }

    /**
     * The two cart items get -1 instead of a color resource; every other item is tinted with the
     * primary color.
     */
    @ColorRes
    private int getMenuIconColor(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_to_cart:
            case R.id.menu_cart:
                return -1;
        }
        return R.color.app_primary;
    }
}
