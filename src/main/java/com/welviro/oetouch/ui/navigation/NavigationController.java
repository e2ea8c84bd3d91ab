/*
 * Moves between BasePageFragment pages in one container view of a NavigationActivity, using the
 * support FragmentManager back stack. Each move away from a current page first builds a
 * NavigationRequest and passes it to that page's startNavigation. The page may let the move
 * continue, cancel it, or attach a task, in which case the request is handed to the activity.
 * handleRequest performs a request's move without asking the page again. The DrawerController
 * created by setProvider reports drawer taps back through onItemSelected, and setCurrentPage keeps
 * the drawer's checked entry matched to the page. The static BasePageFragment.transition is set to
 * the kind of move before each back-stack change.
 */
package com.welviro.oetouch.ui.navigation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.BasePageFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.NavigationActivity;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.intents.MainActivityIntents;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class NavigationController implements DrawerController.NavigationItemListener {

    
    /**
     * View id that pages are added to or replaced in; it defaults to the activity's content root,
     * so setContainerId has to run before the first page is shown for that page to use it.
     */
    @IdRes
    private int containerId;
    private NavigationActivity activity;
    private NavigationProvider provider;
    private DrawerController drawer;
    private FragmentManager fragmentManager;
    /**
     * Created on the first addStackListener call; null means no listener was ever added.
     */
    private List<StackChangeListener> stackListeners;
    /**
     * Set only through setCurrentPage and cleared through clearCurrentPage, never read from the
     * fragment back stack, so it is only as accurate as those calls.
     */
    private BasePageFragment currentPage;

    public NavigationController(NavigationActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.containerId = android.R.id.content;
    }

    public void setContainerId(@IdRes int containerId) {
        this.containerId = containerId;
    }

    //
    // Public Interface
    //
    public void showRootPage(BasePageFragment page) {
        BasePageFragment.transition = BasePageFragment.TransitionType.None;
        page.setPageId(PageId.Home);
        this.fragmentManager.beginTransaction().add(this.containerId, page, "TAG_ROOT").commit();
    }

    /**
     * The drawer is built only on the first call. A later call updates this.provider, but the
     * drawer keeps the provider it was built with.
     */
    public void setProvider(NavigationProvider provider) {
        this.provider = provider;
        if ( this.drawer == null ) {
            this.drawer = new DrawerController(this.activity, provider);
            this.drawer.setListener(this);
        }
    }

    /**
     * Rebuilds the drawer menu, then tells stack listeners; nothing happens before setProvider has
     * created the drawer.
     */
    public void refreshNavigation() {
        if ( this.drawer != null ) {
            this.drawer.rebuildMenu();
            this.notifyStackChanged();
        }
    }

    public NavigationProvider getProvider() {
        return this.provider;
    }

    public void syncDrawerToggle() {
        if ( this.drawer != null ) {
            this.drawer.syncToggleState();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if ( this.drawer != null ) {
            this.drawer.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Treats the toolbar home button as the drawer toggle. It returns false for any other item, or
     * when there is no drawer, so the caller can handle the item itself.
     */
    public boolean handleHomeItem(MenuItem item) {
        boolean handled = false;
        if ( item != null ) {
            if ( item.getItemId() == android.R.id.home ) {
                if (this.drawer != null) {
                    this.drawer.toggleDrawer();
                    handled = true;
                }
            }
        }
        return handled;
    }

    public BasePageFragment getCurrentPage() {
        return this.currentPage;
    }

    /**
     * The drawer check target is the page's toolbar nav section if it has one, otherwise its own
     * PageId, otherwise PageId.Other for a null page. For example, a detail page tagged Other
     * whose toolbar names Shop as its section keeps Shop highlighted.
     */
    public void setCurrentPage(BasePageFragment page) {
        this.currentPage = page;
        if ( this.drawer != null ) {
            ToolbarConfig config = this.currentPage != null ? this.currentPage.getToolbarConfig() : null;
            this.drawer.setCheckedPage(config != null && config.getNavSection() != null ? config.getNavSection()
                    : this.currentPage != null ? this.currentPage.getPageId() : PageId.Other);
        }
    }

    /**
     * Clears only when page is still the current one, so a page leaving after its replacement has
     * already registered does not wipe the newer page.
     */
    public void clearCurrentPage(BasePageFragment page) {
        if ( this.currentPage == page ) {
            this.currentPage = null;
        }
    }

    /**
     * Returns true when the caller should run its default back action, and false when the press
     * was consumed here. A press is consumed when the drawer is closed, the page cancels the
     * dismiss, or the dismiss is deferred to a task. A ContinueNavigation outcome, or having no
     * current page, leaves true.
     */
    public boolean handleBack() {
        boolean handled = true;
        if ( this.currentPage != null ) {
            if ( this.drawer != null && this.drawer.isDrawerOpen() ) {
                this.drawer.closeDrawer();
                handled = false;
            }
            else {
                // Only the page is asked here; nothing is popped by this method even when the page
                // agrees.
                NavigationRequest request = NavigationRequest.createDismissCurrent(this.currentPage);
                this.currentPage.startNavigation(request);
                switch ( request.getState() ) {
                    case CancelNavigation:
                        handled = false;
                        break;
                    case RunTaskBeforeContinuing:
                        this.activity.startNavigation(request);
                        handled = false;
                        break;
                }
            }
        }
        return handled;
    }

    /**
     * Does nothing when no provider is set or the provider has no item for page.
     */
    public void navigateToPage(PageId page) {
        if ( this.provider == null ) return;
        //
        // Find an item that matches this Page and navigate
        // to it.
        //
        NavigationItem item = this.provider.findItemByPage(page);
        if ( item != null ) {
            this.navigateToItem(item);
        }
    }

    /**
     * The stale-session check comes before the already-showing check. So with a stale session,
     * selecting a dismiss-on-select item sends the user to relogin even when that page is already
     * on screen.
     */
    public void navigateToItem(NavigationItem item) {
        //
        // Determine if we are starting a page from our menu
        //
        PageId page = item.getPage();
        if ( page == PageId.Other ) {
            String message = "Cannot navigate directly to a PageId.Other view";
            // The exception reaches the caller; a drawer tap on such an item would throw out of
            // onItemSelected.
            throw new IllegalArgumentException(message);
        }
        else if ( page == PageId.Logout ) {
            this.launchLogin(true);
        }
        else if ( item.isDismissOnSelect() && SessionManager.isSessionStale() ) {
            this.launchLogin(false);
        }
        else if ( this.currentPage != null && this.currentPage.getPageId() == page ) {
            //
            // We are ignoring this request because we are already showing that
            // page.
            //
        }
        else if ( this.currentPage == null ) {
            //
            // There is no current page, so we should show this page now
            //
            this.showItemPage(item);
        }
        else {
            // The request keeps the item rather than a built page, so if it is deferred,
            // handleRequest can still build the page through showItemPage with the item's PageId.
            NavigationRequest request = NavigationRequest.createPushItem(this.currentPage, item);
            this.currentPage.startNavigation(request);
            switch ( request.getState() ) {
                case CancelNavigation:
                    break;
                case ContinueNavigation:
                    this.showItemPage(item);
                    break;
                case RunTaskBeforeContinuing:
                    this.activity.startNavigation(request);
                    break;
            }
        }
    }

    /**
     * Pushes page above the current one with PageId.Other, keeping every entry below it; when
     * there is no current page, no page is asked first.
     */
    public void pushFromCurrent(BasePageFragment page) {
        if ( page == null ) return;
        if ( this.currentPage == null ) {
            this.showPage(PageId.Other, page, BasePageFragment.TransitionType.PushFromCurrent);
        }
        else {
            NavigationRequest request = NavigationRequest.createPushFromCurrent(this.currentPage, page);
            this.currentPage.startNavigation(request);
            switch ( request.getState() ) {
                case CancelNavigation:
                    break;
                case ContinueNavigation:
                    this.showPage(PageId.Other, page, BasePageFragment.TransitionType.PushFromCurrent);
                    break;
                case RunTaskBeforeContinuing:
                    this.activity.startNavigation(request);
                    break;
            }
        }
    }

    /**
     * Same checks as pushFromCurrent, but showPage empties the back stack before adding. Back from
     * the new page therefore lands on the root page.
     */
    public void pushFromHome(BasePageFragment page) {
        if ( page == null ) return;
        if ( this.currentPage == null ) {
            this.showPage(PageId.Other, page, BasePageFragment.TransitionType.PushFromHome);
        }
        else {
            NavigationRequest request = NavigationRequest.createPushFromHome(this.currentPage, page);
            this.currentPage.startNavigation(request);
            switch ( request.getState() ) {
                case CancelNavigation:
                    break;
                case ContinueNavigation:
                    this.showPage(PageId.Other, page, BasePageFragment.TransitionType.PushFromHome);
                    break;
                case RunTaskBeforeContinuing:
                    this.activity.startNavigation(request);
                    break;
            }
        }
    }

    /**
     * Pops one entry only if the current page agrees; with no current page it pops at once, and on
     * an empty back stack popBackStack changes nothing.
     */
    public void popPage() {
        boolean proceed = true;
        if ( this.currentPage != null ) {
            NavigationRequest request = NavigationRequest.createDismissCurrent(this.currentPage);
            this.currentPage.startNavigation(request);
            switch ( request.getState() ) {
                case CancelNavigation:
                    proceed = false;
                    break;
                case ContinueNavigation:
                    proceed = true;
                    break;
                case RunTaskBeforeContinuing:
                    this.activity.startNavigation(request);
                    proceed = false;
                    break;
                default:
                    proceed = false;
                    break;
            }

        }
        if ( proceed ) {
            BasePageFragment.transition = BasePageFragment.TransitionType.Back;
            this.fragmentManager.popBackStack();
        }
    }

    /**
     * On agreement, pops every back-stack entry, leaving only the root page added by showRootPage.
     */
    public void popToHome() {
        boolean proceed = true;
        if ( this.currentPage == null ) {
            proceed = true;
        }
        else {
            NavigationRequest request = NavigationRequest.createDismissToHome(currentPage);
            this.currentPage.startNavigation(request);
            switch ( request.getState() ) {
                case ContinueNavigation:
                    proceed = true;
                    break;
                case CancelNavigation:
                    proceed = false;
                    break;
                case RunTaskBeforeContinuing:
                    this.activity.startNavigation(request);
                    proceed = false;
                    break;
            }
        }
        if ( proceed ) {
            BasePageFragment.transition = BasePageFragment.TransitionType.Back;
            this.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Other names pages use for the moves above.
    public void push(BasePageFragment page) { pushFromCurrent(page); }
    public void pushPage(BasePageFragment page) { pushFromCurrent(page); }
    public void pushFragment(BasePageFragment page) { pushFromCurrent(page); }
    public void navigate(BasePageFragment page) { pushFromCurrent(page); }
    public void navigateTo(BasePageFragment page) { pushFromCurrent(page); }
    public void showPage(BasePageFragment page) { pushFromCurrent(page); }
    // The caller goes on with the page below, so the pop completes before goBack returns.
    public void goBack() { popPage(); this.fragmentManager.executePendingTransactions(); }
    public void dismiss() { popPage(); }
    public void closePage() { popPage(); }
    public void finish() { popPage(); }
    // Pops every page above the bottom back-stack entry: the drawer page, which sits directly
    // above Home, stays (a page pushed straight from Home stays likewise).
    public void clearBackStack() {
        // With no entries there is nothing above the root to pop, and getBackStackEntryAt(0) would
        // have no entry to return.
        if ( this.fragmentManager.getBackStackEntryCount() == 0 ) return;
        BasePageFragment.transition = BasePageFragment.TransitionType.Back;
        // Popping to entry 0's id with flags 0 keeps that entry. For example, with entries [drawer
        // page, detail, sub-detail] only detail and sub-detail are popped.
        this.fragmentManager.popBackStack(this.fragmentManager.getBackStackEntryAt(0).getId(), 0);
    }
    public void reset() { popToHome(); }
    public void goToPage(PageId page) { navigateToPage(page); }
    public void switchTo(PageId page) { navigateToPage(page); }
    public void setRootPage(BasePageFragment page) { showRootPage(page); }
    public BasePageFragment getTopPage() { return getCurrentPage(); }
    public void refresh() { refreshNavigation(); }

    /**
     * Duplicates are kept, so a listener added twice is called twice and needs two removals.
     */
    public void addStackListener(StackChangeListener listener) {
        if ( this.stackListeners == null ) {
            this.stackListeners = new ArrayList<>();
        }
        this.stackListeners.add(listener);
    }

    public void removeStackListener(StackChangeListener listener) {
        if ( this.stackListeners != null ) {
            this.stackListeners.remove(listener);
        }
    }

    public void setDrawerEnabled(boolean enabled) {
        if ( this.drawer != null ) {
            this.drawer.setDrawerEnabled(enabled);
        }
    }

    //
    // DrawerController.NavigationItemListener
    //
    @Override
    public void onItemSelected(NavigationItem item) {
        this.drawer.closeDrawer();
        this.navigateToItem(item);
    }

    //
    // Stack change listener
    //
    public interface StackChangeListener {
        void onStackChanged();
    }

    //
    // Request handling
    //
    public void handleRequest(NavigationRequest request) {
        switch ( request.getTransition() ) {
            case PushFromCurrent:
                this.showPage(PageId.Other, request.getTargetPage(), BasePageFragment.TransitionType.PushFromCurrent);
                break;
            case PushFromHome:
                if ( request.getItem() != null ) {
                    this.showItemPage(request.getItem());
                }
                else {
                    this.showPage(PageId.Other, request.getTargetPage(), BasePageFragment.TransitionType.PushFromHome);
                }
                break;
            case DismissCurrent:
                BasePageFragment.transition = BasePageFragment.TransitionType.Back;
                this.fragmentManager.popBackStack();
                break;
            case DismissToHome:
                BasePageFragment.transition = BasePageFragment.TransitionType.Back;
                this.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
    }

    /**
     * Builds the item's page class through its public no-argument constructor, so a class without
     * one, or an abstract class, fails here with a RuntimeException. For Home nothing is built,
     * and the whole stack is popped back to the root page.
     */
    private void showItemPage(NavigationItem item) {
        if ( item.getPage() != PageId.Home ) {
            BasePageFragment page;
            try {
                page = item.getPageClass().newInstance();
            }
            catch ( Exception ex ) {
                throw new RuntimeException("Error instantiating View Application Page Class: " + item.getPageClass(), ex);
            }
            if ( page != null ) {
                this.showPage(item.getPage(), page, BasePageFragment.TransitionType.PushFromHome);
            }
        }
        else {
            BasePageFragment.transition = BasePageFragment.TransitionType.PopToHome;
            this.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Clears focus from the outgoing page and tags the new page from its PageId. For example, Shop
     * gives TAG_SHOP, and every Other page shares TAG_OTHER. The container is then replaced with
     * the new page as a back-stack entry named by that tag. For PushFromHome the stack is first
     * popped entirely, so the new page sits directly above the root.
     */
    private void showPage(PageId pageId, BasePageFragment page, BasePageFragment.TransitionType transitionType) {
        BasePageFragment current = this.currentPage;
        if ( current != null ) {
            current.clearViewFocus();
        }
        String pageTag = this.pageTag(pageId);
        page.setPageId(pageId);
        // Assigned before the pop and the commit, so the value is already in place when the
        // fragment lifecycle runs for this move.
        BasePageFragment.transition = transitionType;
        if ( transitionType == BasePageFragment.TransitionType.PushFromHome ) {
            this.fragmentManager
                .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        this.fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(this.containerId, page, pageTag)
                .addToBackStack(pageTag)
                .commit();
    }

    @SuppressLint("DefaultLocale")
    private String pageTag(PageId pageId) {
        return String.format("TAG_%s", pageId.toString().toUpperCase());
    }

    /**
     * Listeners are called from last to first, so one can remove itself during its callback
     * without another being skipped.
     */
    private void notifyStackChanged() {
        if ( this.stackListeners != null ) {
            for ( int i = this.stackListeners.size() - 1; i >= 0; i-- ) {
                this.stackListeners.get(i).onStackChanged();
            }
        }

    }

    /**
     * Finishes the activity unless it is MainActivity, then starts the MainActivityIntents intent
     * with PromptForLogout for the Logout item or RelogUser for a stale session.
     */
    private void launchLogin(boolean promptForLogout) {
        //
        // We may need to finish this activity
        //
        if ( !(this.activity instanceof MainActivity) ) {
            this.activity.finish();
        }
        MainActivityIntents.MainActivityCommand cmd = promptForLogout ?
                MainActivityIntents.MainActivityCommand.PromptForLogout :
                MainActivityIntents.MainActivityCommand.RelogUser;
        Intent intent = MainActivityIntents.createIntent(cmd, this.activity);
        this.activity.startActivity(intent);
    }

}
