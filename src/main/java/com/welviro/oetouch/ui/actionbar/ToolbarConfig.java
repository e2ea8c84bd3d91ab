/*
 * Holds a page's toolbar and menu settings as a mutable bean that MenuHelper reads in applyConfig
 * and prepareMenu. Unset values fall back to field defaults: the app name as title, no badge, no
 * search scope, showSubtitle on (which MenuHelper turns into an enabled up arrow) and no custom up
 * indicator. Several setters are aliases that forward to one another, and every search setter ends
 * in setSearchMode(mode, provider).
 */
package com.welviro.oetouch.ui.actionbar;

import android.support.annotation.DrawableRes;
import android.support.annotation.MenuRes;

import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.search.AppDataProvider;
import com.welviro.oetouch.ui.search.SearchHandler.SearchScope;
import com.usgsainc.oetouch.R;

public class ToolbarConfig {

    private int titleRes = R.string.app_name;
    /**
     * When non-null, this string is shown instead of titleRes.
     */
    private String title;
    /**
     * Boxed so that null can mean no badge at all, as distinct from a count of 0.
     */
    private Integer badgeCount = null;
    private SearchScope searchMode = SearchScope.None;
    private AppDataProvider appDataProvider;
    private boolean homeUp = false;
    private boolean showTitle = true;
    private boolean showSubtitle = true;
    private boolean showHomeIcon = true;
    /**
     * -1 means no custom up indicator; MenuHelper applies only values >= 0.
     */
    @DrawableRes private int logoRes = -1;
    /**
     * 0 means no menu; NavigationActivity inflates any other value into the options menu.
     */
    @MenuRes private int menuRes;
    /**
     * The drawer entry checked while the page shows; null means the page's own PageId.
     */
    private PageId navSection;

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Int overload of setTitle. It sets only titleRes and leaves any string title in place, and
     * that string still wins when the title is shown.
     */
    public void setTitle(int titleRes) {
        setTitleRes(titleRes);
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    /**
     * Returns 0 when no badge is set, so callers check hasBadgeCount to tell an empty badge from
     * none.
     */
    public int getBadgeCount() {
        return badgeCount == null ? 0 : badgeCount.intValue();
    }

    public boolean hasBadgeCount() {
        return badgeCount != null;
    }

    public void setHomeUp(boolean homeUp) {
        this.homeUp = homeUp;
    }

    public boolean isHomeUp() {
        return homeUp;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowSubtitle() {
        return showSubtitle;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }

    public int getLogoRes() {
        return logoRes;
    }

    public void setLogoRes(int logoRes) {
        this.logoRes = logoRes;
    }

    public boolean isShowHomeIcon() {
        return showHomeIcon;
    }

    public void setShowHomeIcon(boolean showHomeIcon) {
        this.showHomeIcon = showHomeIcon;
    }

    /**
     * Also clears any previously set AppDataProvider, because the provider is replaced with null.
     */
    public void setSearchMode(SearchScope mode) {
        setSearchMode(mode, null);
    }

    public void setSearchMode(SearchScope mode, AppDataProvider provider) {
        searchMode = mode;
        appDataProvider = provider;
    }

    /**
     * Alias of setSearchMode(mode), so the provider is reset to null here too.
     */
    public void setSearchScope(SearchScope mode) {
        setSearchMode(mode);
    }

    public void setSearch(SearchScope mode, AppDataProvider provider) {
        setSearchMode(mode, provider);
    }

    public void setMenu(@MenuRes int menuRes) {
        this.menuRes = menuRes;
    }

    public int getMenu() {
        return menuRes;
    }

    public void setNavSection(PageId navSection) {
        this.navSection = navSection;
    }

    public PageId getNavSection() {
        return navSection;
    }

    public SearchScope getSearchMode() {
        return searchMode;
    }

    public AppDataProvider getAppDataProvider() {
        return appDataProvider;
    }
}
