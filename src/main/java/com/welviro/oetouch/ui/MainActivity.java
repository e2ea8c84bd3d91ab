package com.welviro.oetouch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.push.PushNotification;
import com.welviro.oetouch.ui.navigation.NavigationMenu;
import com.welviro.sdk.PushRegistrar;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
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
        getPageNavigator().setProvider(new NavigationMenu());
        PushRegistrar.register(this, getString(R.string.gcm_sender_id));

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
        PushNotification push = (intent != null) ? (PushNotification) intent.getParcelableExtra("push_notification") : null;
        if (push != null) {
            // A tapped notification: a campaign's (the only type with an extra) opening is tracked.
            AnalyticsTracker.trackAppOpened(this, push.getExtra());
        }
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
                // The session is closed and sign-in opens again, over the home page.
                getPageNavigator().popToHome();
                SessionManager.refreshSession(this);
                break;
            case SearchForProducts:
                searchProducts(MainActivityIntents.<ProductSearchPage.SearchInfo>getSearchInfo(intent));
                break;
            case SearchForOrders:
            case SearchForOrdersAdv:
                searchOrders(intent);
                break;
            case AddOrderComment:
                addOrderComment(intent.getDataString());
                break;
        }
    }

    /**
     * Adds the text to the cart as a comment line.
     */
    private void addOrderComment(String comment) {
        CartManager.addDescriptionLine(comment).load(this, new Loader.LoadListener() {
            @Override
            public void onComplete(Loader loader, LoadResult result) {
                if (result.isSuccess()) {
                    Toast.makeText(MainActivity.this, getResources().getQuantityString(R.plurals.toast_added_to_cart, 1, 1), Toast.LENGTH_SHORT).show();
                } else {
                    OptionDialogFragment.newErrorDialog(getSupportFragmentManager(), R.string.title_add_to_cart_error, result.getError());
                }
            }
        });
    }

    /**
     * Shows the products of the command's search; a product search page already on top runs the
     * new search itself.
     */
    private void searchProducts(ProductSearchPage.SearchInfo info) {
        BasePageFragment current = getPageNavigator().getCurrentPage();
        if (current instanceof ProductSearchPage) {
            ((ProductSearchPage) current).setSearchInfo(info);
        } else {
            ProductSearchPage results = new ProductSearchPage();
            results.setSearchInfo(info);
            getPageNavigator().pushFromCurrent(results);
        }
    }

    /**
     * Opens the advanced search form or a results page for the command's order search info.
     */
    private void searchOrders(Intent intent) {
        OrderManager.OrderSearchInfo info = MainActivityIntents.getSearchInfo(intent);
        if (MainActivityIntents.getCommand(intent) == MainActivityIntents.MainActivityCommand.SearchForOrdersAdv) {
            OrderSearchFragment2 form = new OrderSearchFragment2();
            form.setSearchInfo(info);
            getPageNavigator().pushFromCurrent(form);
        } else {
            OrderSearchFragment results = new OrderSearchFragment();
            results.setSearchInfo(info);
            getPageNavigator().pushFromCurrent(results);
        }
    }

    /**
     * Asks before signing out; a yes returns to the home page, clears the session and opens sign-in.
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
            getPageNavigator().popToHome();
            SessionManager.refreshSession(this);
        }
    }
}
