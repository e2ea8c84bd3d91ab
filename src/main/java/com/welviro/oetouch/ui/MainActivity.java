package com.welviro.oetouch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.usgsainc.oetouch.R;

/**
 * The launcher activity and the one that needs a session: hosts the drawer and the pages under
 * the home page, and carries out the MainActivityIntents commands sent to it.
 */
public class MainActivity extends NavigationActivity implements OptionDialogFragment.ResultListener {

    private static final String TAG_LOGOUT = "main.logout";
    private static final int REQUEST_SELECT_CUSTOMER = 1;
    private static final int REQUEST_SELECT_SHIPTO = 2;

    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);

        setContentView(R.layout.activity_main);
        setupToolbar((Toolbar) findViewById(R.id.app_toolbar));
        getPageNavigator().setContainerId(R.id.content_frame);

        if (savedInstanceState == null) {
            getPageNavigator().showRootPage(new HomePage());
            runCommand(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        runCommand(intent);
    }

    private void runCommand(Intent intent) {
        if (intent == null || !MainActivityIntents.isMainCommand(intent)) {
            return;
        }
        switch (MainActivityIntents.getCommand(intent)) {
            case SelectCustomer:
                changeCustomer(false);
                break;
            case SelectShipTo:
                startActivityForResult(CustomerSearchActivity.createIntent(this, false,
                        MainActivityIntents.getShipToList(intent), null), REQUEST_SELECT_SHIPTO);
                break;
            case PromptForLogout:
                logout();
                break;
            case AutoLogOut:
            case RelogUser:
                // The session is closed and sign-in opens again.
                SessionManager.refreshSession(this);
                break;
            case SearchForOrders:
            case SearchForOrdersAdv:
                searchOrders(intent);
                break;
        }
    }

    /**
     * Opens the advanced search form or the results of the command's order search info; an order
     * search page already on top runs the new search itself.
     */
    private void searchOrders(Intent intent) {
        OrderManager.OrderSearchInfo info = MainActivityIntents.getSearchInfo(intent);
        BasePageFragment current = getPageNavigator().getCurrentPage();
        if (MainActivityIntents.getCommand(intent) == MainActivityIntents.MainActivityCommand.SearchForOrdersAdv) {
            OrderSearchFragment2 form = new OrderSearchFragment2();
            form.setSearchInfo(info);
            getPageNavigator().pushFromCurrent(form);
        } else if (current instanceof OrderSearchFragment) {
            ((OrderSearchFragment) current).setSearchInfo(info);
        } else {
            OrderSearchFragment results = new OrderSearchFragment();
            results.setSearchInfo(info);
            getPageNavigator().pushFromCurrent(results);
        }
    }

    /**
     * Asks before signing out; a yes clears the session and opens sign-in.
     */
    public void logout() {
        OptionDialogFragment.newYesNoDialog(getSupportFragmentManager(), R.string.nav_logout,
                R.string.msg_confirm_logout, TAG_LOGOUT).setResultListener(this);
    }

    public void logOut() {
        logout();
    }

    /**
     * Lets a salesperson pick another customer; the pick signs in again for it.
     */
    public void changeCustomer(boolean backAllowed) {
        startActivityForResult(CustomerSearchActivity.createIntent(this, backAllowed, null, null), REQUEST_SELECT_CUSTOMER);
    }

    /**
     * Offers the user's ship-tos with the current one checked.
     */
    public void selectShipTo() {
        startActivityForResult(CustomerSearchActivity.createIntent(this, true,
                SessionManager.getUser().getShipTos(), SessionManager.getCustomerId()), REQUEST_SELECT_SHIPTO);
    }

    /**
     * A picked customer replaces the session's user; a picked ship-to keeps it and reprices the
     * cart, unless no ship-to was chosen before (a new login).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String custId = (resultCode == RESULT_OK && data != null) ? data.getStringExtra(CustomerSearchActivity.EXTRA_CUST_ID) : null;
        if (custId == null) {
            return;
        }
        if (requestCode == REQUEST_SELECT_CUSTOMER) {
            SessionManager.loginWithCustomerId(this, custId);
        } else if (requestCode == REQUEST_SELECT_SHIPTO) {
            SessionManager.changeShipTo(this, custId, !data.getBooleanExtra(CustomerSearchActivity.EXTRA_HAD_PREV_CUST_ID, false));
        }
    }

    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String tag, OptionDialogFragment.ButtonOption result) {
        if (TAG_LOGOUT.equals(tag) && result == OptionDialogFragment.ButtonOption.YES) {
            SessionManager.refreshSession(this);
        }
    }

    public NavigationController getNavigator() {
        return getPageNavigator();
    }

    public NavigationController getPageManager() {
        return getPageNavigator();
    }
}
