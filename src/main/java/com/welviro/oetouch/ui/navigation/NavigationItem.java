/*
 * Describes one drawer entry: the menu id it matches, the PageId and fragment class opened for it,
 * its display resources, and its flags. Each setter returns the item, so a provider can build an
 * entry in one chained expression.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;

import com.welviro.oetouch.ui.BasePageFragment;

public class NavigationItem {

	/**
	 * DrawerController looks items up by the tapped menu id and checks entries by this id, so it
	 * has to equal the id of the inflated menu entry.
	 */
	@IdRes
	private int itemId;
	/**
	 * Other makes navigateToItem throw, Logout leads to the login flow, and Home pops back to the
	 * root page instead of building a page.
	 */
	private PageId page;
	private int titleId;
	private int iconId;
	private int descriptionId;
	private int badgeId;
	private boolean enabled;
	private boolean checkable;
	/**
	 * When true and the session is stale, selecting the item sends the user to relogin instead of
	 * opening the page.
	 */
	private boolean dismissOnSelect;
	private int color;
	private boolean drillDown;
	/**
	 * Instantiated with newInstance by NavigationController.showItemPage, so it needs a public
	 * no-argument constructor; it is never read for a Home item.
	 */
	private Class<? extends BasePageFragment> pageClass;

	@IdRes
	public int getItemId() {
		return itemId;
	}

	public NavigationItem setItemId(@IdRes int itemId) {
		this.itemId = itemId;
		return this;
	}

	public PageId getPage() {
		return page;
	}

	public NavigationItem setPage(PageId page) {
		this.page = page;
		return this;
	}

	public int getTitleId() {
		return titleId;
	}

	public NavigationItem setTitle(int titleId) {
		this.titleId = titleId;
		return this;
	}

	public int getIconId() {
		return iconId;
	}

	public NavigationItem setIcon(int iconId) {
		this.iconId = iconId;
		return this;
	}

	public int getDescriptionId() {
		return descriptionId;
	}

	public NavigationItem setDescription(int descriptionId) {
		this.descriptionId = descriptionId;
		return this;
	}

	public int getBadgeId() {
		return badgeId;
	}

	public NavigationItem setBadgeId(int badgeId) {
		this.badgeId = badgeId;
		return this;
	}

	public Class<? extends BasePageFragment> getPageClass() {
		return pageClass;
	}

	public NavigationItem setPageClass(Class<? extends BasePageFragment> clazz) {
		this.pageClass = clazz;
		return this;
	}

	public int getColor() {
		return color;
	}

	public NavigationItem setColor(int color) {
		this.color = color;
		return this;
	}

	public NavigationItem setDrillDown(boolean drillDown) {
		this.drillDown = drillDown;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public NavigationItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public NavigationItem setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	public boolean isDismissOnSelect() {
		return dismissOnSelect;
	}

	public NavigationItem setDismissOnSelect(boolean dismissOnSelect) {
		this.dismissOnSelect = dismissOnSelect;
		return this;
	}
}
