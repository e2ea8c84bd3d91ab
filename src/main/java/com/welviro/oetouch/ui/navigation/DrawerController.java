/*
 * Binds the activity's navigation drawer to a NavigationProvider. It inflates and fills the drawer
 * menu from the provider, keeps the checked entry in step with the page on screen, and shows the
 * cart count on the cart entry. Taps on entries are passed to a single NavigationItemListener as
 * the provider's NavigationItem objects. The cart count arrives through CartManager callbacks and
 * is stored, so the badge can be redrawn each time the menu is rebuilt. Methods that touch the
 * menu or ask whether the drawer is open return quietly when the activity has no nav_view.
 */
package com.welviro.oetouch.ui.navigation;

import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.OETActivity;
import com.usgsainc.oetouch.R;

import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class DrawerController implements NavigationView.OnNavigationItemSelectedListener, CartManager.CartCountListener {

	/**
	 * Receives the provider's NavigationItem for a tapped drawer entry; only one listener is held
	 * at a time, replaced by each setListener call.
	 */
	public interface NavigationItemListener {
		void onItemSelected(NavigationItem item);
	}
	
	/**
	 * Last count reported by CartManager, kept so updateCartBadge can redraw the badge after a
	 * menu rebuild; it starts at 0, which hides the badge.
	 */
	private int cartCount;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private NavigationProvider navProvider;
	private ActionBarDrawerToggle drawerToggle;
	private NavigationItemListener listener;

	public DrawerController(OETActivity activity, NavigationProvider navigationProvider) {
		cartCount = 0;
		this.drawerLayout = activity.findViewById(R.id.drawer_layout);
		this.navigationView = activity.findViewById(R.id.nav_view);
		if ( this.navigationView != null ) {
            this.navigationView.setNavigationItemSelectedListener(this);
            // Each icon shows its own colour, not the view's default grey tint.
            this.navigationView.setItemIconTintList(null);
        }
		// The toggle is also added as a drawer listener so its icon follows the drawer as it
		// slides; the activity must forward syncState and configuration changes for it to stay in
		// step.
		this.drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, R.string.drawer_open, R.string.drawer_close);
		this.drawerLayout.addDrawerListener(this.drawerToggle);
		this.navProvider = navigationProvider;
		CartManager.registerListener(this, activity);
		//
		// Build our menu
		//
		this.rebuildMenu();
	}

	//
	// Public Methods
	//
	public void rebuildMenu() {
		if ( this.navigationView == null ) return;
		if ( this.navProvider == null ) return;
		// Without the clear, inflating again would append a second copy of every entry.
		this.navigationView.getMenu().clear();
		this.navigationView.inflateMenu(this.navProvider.getMenuResId());
		this.navProvider.populateMenu(this.navigationView.getMenu());
		this.setCheckedPage(PageId.Home);
		this.updateCartBadge();
	}
	
	public void syncToggleState() {
		this.drawerToggle.syncState();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		this.drawerToggle.onConfigurationChanged(newConfig);
	}
	
	public boolean isDrawerOpen() {
		if ( this.navigationView == null ) return false;
		return this.drawerLayout.isDrawerOpen(this.navigationView);
	}
	
	public void openDrawer() {
		if ( this.navigationView == null ) return;
		this.drawerLayout.openDrawer(this.navigationView);
	}

	public void closeDrawer() {
		if ( this.navigationView == null ) return;
		this.drawerLayout.closeDrawer(this.navigationView);
	}
	
	public void toggleDrawer() {
		if ( this.isDrawerOpen() ) {
			this.closeDrawer();
		}
		else {
			this.openDrawer();
		}
	}
	
	/**
	 * LOCK_MODE_LOCKED_CLOSED closes the drawer and stops the user from swiping it open; unlocked
	 * restores normal opening.
	 */
	public void setDrawerEnabled(boolean enabled) {
		this.drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	/**
	 * Checks the entry the provider maps to page. When no entry matches, every top-level item is
	 * unchecked so the previous highlight does not linger.
	 */
	public void setCheckedPage(PageId page) {
		if ( this.navigationView == null ) return;
		if ( this.navProvider == null ) return;
		//
		// Find a match to this page
		//
		NavigationItem item = this.navProvider.findItemByPage(page);
		if ( item != null ) {
			this.navigationView.setCheckedItem(item.getItemId());
		}
		else {
			//
			// Unselect everything
			//
			Menu menu = this.navigationView.getMenu();
			for(int i=0, count=menu.size();i < count;i++) {
				menu.getItem(i).setChecked(false);
			}
		}
	}
	
	public void setListener(NavigationItemListener listener) {
		this.listener = listener;
	}
	
	//
	// CartCountListener Implementation
	//
	@Override
	public void cartCountChanged(int cartCount) {
		this.cartCount = cartCount;
		this.updateCartBadge();
	}

	//
	// NavigationView.OnNavigationItemSelectedListener Implementation
	//
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		boolean handled = false;
		if ( this.navigationView == null ) return handled;
		if ( this.navProvider == null ) return handled;
		NavigationItem item = this.navProvider.findItemById(menuItem.getItemId());
		if ( item != null && this.listener != null ) {
			this.listener.onItemSelected(item);
			handled = true;
		}
		return handled;
	}

	//
	// Private Methods
	//
	private void updateCartBadge() {
		if ( this.navigationView == null ) return;
		MenuItem item = this.navigationView.getMenu().findItem(R.id.drawer_cart);
		if ( item == null ) return;
		View actionView = item.getActionView();
		if ( actionView == null ) return;
		TextView countView = actionView.findViewById(R.id.count_view);
		if ( countView == null ) return;
		if ( this.cartCount > 0 ) {
			countView.setVisibility(View.VISIBLE);
			// Formatting with the default locale renders the digits in the user's numbering
			// system.
			countView.setText( String.format(Locale.getDefault(), "%d", this.cartCount) );
		}
		else {
			countView.setVisibility(View.INVISIBLE);
		}
	}

}
