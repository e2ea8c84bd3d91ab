package com.welviro.oetouch.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.actionbar.MenuHelper;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.ui.dialog.LoadingDialogFragment;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.usgsainc.oetouch.R;

/**
 * An activity that hosts pages through a NavigationController: the current page's toolbar config
 * drives the action bar and options menu, and menu preparation, menu items, back presses, searches
 * and refreshes go to the current page.
 */
public class NavigationActivity extends OETActivity {

    private NavigationController navigator;
    private MenuHelper menuHelper;

    public NavigationController getPageNavigator() {
        if (navigator == null) {
            navigator = new NavigationController(this);
        }
        return navigator;
    }

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getPageNavigator().syncDrawerToggle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getPageNavigator().onConfigurationChanged(newConfig);
    }

    /**
     * Reapplies the current page's toolbar config and rebuilds the options menu from it.
     */
    public void updateMenu(boolean overflow) {
        getMenuHelper().applyConfig(getCurrentConfig());
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ToolbarConfig config = getCurrentConfig();
        getMenuHelper().applyConfig(config);
        if (config != null && config.getMenu() != 0) {
            getMenuInflater().inflate(config.getMenu(), menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuHelper().prepareMenu(menu);
        BasePageFragment page = getPageNavigator().getCurrentPage();
        if (page != null) {
            page.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The home button toggles the drawer; other items go to the current page, and a cart item it
     * leaves unhandled opens the cart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getPageNavigator().handleHomeItem(item)) {
            return true;
        }
        BasePageFragment page = getPageNavigator().getCurrentPage();
        if (page != null && page.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_cart) {
            getPageNavigator().navigateToPage(PageId.Cart);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getPageNavigator().handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Runs the request's task, with a progress dialog when it blocks, and then lets the controller
     * finish the move; a failed task cancels it, shown under the request's title when it has one.
     */
    public void startNavigation(final NavigationRequest request) {
        if (request.isBlocking()) {
            showMessageDialog(request.getMessageId());
        }
        request.getTask().load(this, new Loader.LoadListener() {
            @Override
            public void onComplete(Loader loader, LoadResult result) {
                if (request.isBlocking()) {
                    LoadingDialogFragment.dismiss(getSupportFragmentManager());
                }
                if (result.isSuccess()) {
                    getPageNavigator().handleRequest(request);
                } else if (request.getTitleId() > 0) {
                    OptionDialogFragment.newErrorDialog(getSupportFragmentManager(), request.getTitleId(), result.getError());
                }
            }
        });
    }

    @Override
    public void onLoginStateChanged(SessionManager.LoginMode loginMode) {
        getPageNavigator().refreshNavigation();
        super.onLoginStateChanged(loginMode);
    }

    @Override
    public void refreshPage() {
        BasePageFragment page = getPageNavigator().getCurrentPage();
        if (page != null) {
            page.refresh();
        }
    }

    /**
     * Text the current page doesn't take is searched in its toolbar's search scope.
     */
    @Override
    public boolean onQuerySubmit(String query) {
        BasePageFragment page = getPageNavigator().getCurrentPage();
        return page != null && (page.onSearchSubmitted(query) || getMenuHelper().submitSearch(query));
    }

    private ToolbarConfig getCurrentConfig() {
        BasePageFragment page = getPageNavigator().getCurrentPage();
        return (page != null) ? page.getToolbarConfig() : null;
    }

    private MenuHelper getMenuHelper() {
        if (menuHelper == null) {
            menuHelper = new MenuHelper(this);
        }
        return menuHelper;
    }
}
