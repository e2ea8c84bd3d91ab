/*
 * Drives the app from launch under Robolectric. Each test builds MainActivity and waits for the
 * LoginActivity intent it records, then either works the sign-in form directly or hands that
 * intent to the SignedInApp helpers, which sign in and return to the main page. setUp clears the
 * singletons and the static SessionManager and SessionTimeoutManager fields before every test. The
 * openSignIn and signIn helpers both replace the main controller, so a test must call one of them
 * before it reads main. The TestServer rule gives the app a server to talk to for the seeded
 * users.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.ListView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SessionTimeoutManager;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.navigation.NavigationItem;
import com.welviro.oetouch.ui.navigation.NavigationProvider;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.ui.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.setStatic;
import static com.welviro.oetouch.ui.SignedInApp.type;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static com.welviro.oetouch.ui.SignedInApp.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts under Robolectric (OETApplication from the manifest) against the stand-in
 * server: MainActivity, sign-in, the main page, sign-out and the session timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * As a JUnit rule, the server is set up before and torn down after each test method.
     */
    @Rule
    public final TestServer server = new TestServer();
    private OETApplication app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // The cast holds only while the manifest names OETApplication as the application class.
        app = (OETApplication) RuntimeEnvironment.getApplication();
        // Static state survives from one test to the next in the same JVM. Clearing the cached
        // session and the timeout manager here keeps one test's sign-in from being recalled by the
        // next.
        SignedInApp.resetSingletons();
        setStatic(SessionManager.class, "session", null);
        setStatic(SessionTimeoutManager.class, "current", null);
    }

    /**
     * The launcher opens sign-in, which back doesn't skip; a seeded user signs in and the main
     * page shows with the drawer.
     */
    @Test
    public void startSignsInAndShowsMainPage() {
        // MainActivity starts sign-in because no session exists after setUp.
        ActivityController<LoginActivity> login = openSignIn();
        // Pressing back on sign-in must leave it open, so the main page can't be reached without
        // signing in.
        login.get().onBackPressed();
        assertFalse(login.get().isFinishing());
        type(login.get(), "jsmith", "password1");
        // Sign-in completes asynchronously. The wait needs both the logged-in flag and a current
        // ship-to, because the ship-to is set after the user loads.
        waitFor(() -> OETApplication.isLoggedIn(app) && SessionManager.getCurrentShipTo() != null);
        SignedInApp.closeSignIn(main, login);
        idle();

        assertEquals("CT100", SessionManager.getUser().getContactId());
        // After sign-in, the user's first ship-to becomes the current one.
        assertEquals(SessionManager.getUser().getShipTos().get(0), SessionManager.getCurrentShipTo());
        MainActivity activity = main.get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getPageNavigator().getCurrentPage() instanceof HomePage);
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.nav_view) instanceof NavigationView);
        // The action bar title comes from the home page's navigation string.
        assertEquals(activity.getString(R.string.nav_home), activity.getSupportActionBar().getTitle().toString());
        // the drawer and the home list follow the user who signed in: jsmith, a customer with promotions
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Drawer rows are shown or hidden by the signed-in user's role: promotions visible,
        // settings hidden.
        assertTrue(drawer.getMenu().findItem(R.id.drawer_promos).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.drawer_settings).isVisible());
        ListView home = activity.getPageNavigator().getCurrentPage().getView().findViewById(R.id.list_view);
        // The home list holds NavigationItems; for this user its third entry (index 2) opens the
        // promotions page.
        assertEquals(PageId.Promos, ((NavigationItem) home.getItemAtPosition(2)).getPage());
    }

    /**
     * Taps every visible drawer row that has a page class and checks that the navigator lands on
     * that class and PageId. The pages are collected in menu order.
     */
    @Test
    public void drawerOpensEachPageItLists() {
        signIn("jsmith", "password1");
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        NavigationProvider provider = main.get().getPageNavigator().getProvider();

        List<PageId> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            MenuItem row = drawer.getMenu().getItem(i);
            NavigationItem item = provider.findItemById(row.getItemId());
            // Hidden rows and rows whose item has no page class are skipped, so they are missing
            // from the expected list below.
            if (row.isVisible() && item.getPageClass() != null) {
                drawer.getMenu().performIdentifierAction(row.getItemId(), 0);
                idle();
                BasePageFragment page = main.get().getPageNavigator().getCurrentPage();
                assertEquals(item.getPageClass(), page.getClass());
                assertEquals(item.getPage(), page.getPageId());
                opened.add(page.getPageId());
            }
        }
        // jsmith is a customer (no settings) with promotions and without order approval
        assertEquals(Arrays.asList(PageId.Shop, PageId.Cart, PageId.Promos, PageId.QuickPad, PageId.Groups,
                PageId.ReorderPad, PageId.Account, PageId.Branches, PageId.Photos, PageId.Videos, PageId.Help), opened);
    }

    /**
     * A password of spaces only counts as blank: the form shows its error dialog and nothing signs
     * in.
     */
    @Test
    public void blankPasswordIsRefusedOnTheForm() {
        ActivityController<LoginActivity> login = openSignIn();
        type(login.get(), "jsmith", "  ");
        idle();

        // The form's error message is shown in a DialogFragment under this tag.
        DialogFragment message = (DialogFragment) login.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        assertEquals(login.get().getString(R.string.msg_password_reqd),
                shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
        assertFalse(login.get().isFinishing());
        assertFalse(NovoUser.isLoggedIn());
    }

    /** The account menu's sign-out row, confirmed, reopens sign-in. */
    @Test
    public void logoutFromAccountMenuReturnsToSignIn() {
        signIn("jsmith", "password1");
        // The account page is opened through the navigator, not the drawer.
        main.get().getPageNavigator().navigateToPage(PageId.Account);
        idle();
        MenuPage account = (MenuPage) main.get().getPageNavigator().getCurrentPage();

        ListView rows = account.getView().findViewById(R.id.list_view);
        // row 0 is the profile section's header, then My Profile, then Sign Out; headers can't be tapped
        assertEquals(main.get().getString(R.string.acct_logout), rows.getAdapter().getItem(2));
        assertFalse(rows.getAdapter().isEnabled(3));
        // A null view is enough for the list's click listener. The tap opens a confirmation dialog
        // tagged main.logout instead of signing out at once.
        rows.performItemClick(null, 2, rows.getAdapter().getItemId(2));
        idle();
        DialogFragment confirm = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("main.logout");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only the positive button signs out. Afterwards LoginActivity is started again and both
        // the user flag and the customer id are cleared.
        waitForStartedActivity(LoginActivity.class);
        assertFalse(NovoUser.isLoggedIn());
        assertNull(SessionManager.getCustomerId());
        // the next user to sign in starts at the home page
        assertTrue(main.get().getPageNavigator().getCurrentPage() instanceof HomePage);
    }

    /**
     * A recalled session whose last interaction is older than the user's timeout (an hour for
     * jsmith) is sent through AutoLogOut back to sign-in.
     */
    @Test
    public void timedOutSessionAsksToSignInAgain() throws Exception {
        // The last interaction time is written to SessionSettings asynchronously after sign-in.
        // Waiting for a non-zero value makes sure the update below finds a row to change.
        signIn("jsmith", "password1");
        waitFor(() -> lastInteraction() > 0);

        // the app starts again later: the cached sign-in is recalled, the last interaction is old
        setStatic(NovoSession.class, "instance", null);
        ContentValues values = new ContentValues();
        // 2 × 3,600,000 ms is two hours, past the one-hour timeout, so the recalled session counts
        // as expired.
        values.put("last_interaction", System.currentTimeMillis() - 2 * 3600000L);
        // With no selection, the update rewrites the timestamp in every SessionSettings row.
        app.getContentResolver().update(OetContract.SessionSettings.CONTENT_URI, values, null, null);
        // A newly built MainActivity acts as the app starting again with the cached sign-in.
        main = Robolectric.buildActivity(MainActivity.class).setup();

        // On start, MainActivity finds the session expired and starts itself with the AutoLogOut
        // command. Robolectric only records that intent, so the test passes it to the running
        // activity with newIntent.
        Intent autoLogOut = waitForStartedActivity(MainActivity.class);
        assertEquals(MainActivityIntents.MainActivityCommand.AutoLogOut, MainActivityIntents.getCommand(autoLogOut));
        main.newIntent(autoLogOut);

        waitForStartedActivity(LoginActivity.class);
        assertFalse(NovoUser.isLoggedIn());
    }

    /**
     * Reads the first SessionSettings row. It returns 0 while the table is empty, which the wait
     * above treats as not yet written.
     */
    private long lastInteraction() {
        try (Cursor cursor = app.getContentResolver().query(OetContract.SessionSettings.CONTENT_URI,
                new String[] {"last_interaction"}, null, null, null)) {
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Setting up MainActivity with no one signed in makes it start LoginActivity. SignedInApp
     * builds the login activity from that recorded intent.
     */
    private ActivityController<LoginActivity> openSignIn() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return SignedInApp.openSignIn(main, waitForStartedActivity(LoginActivity.class));
    }

    /** The user loads while sign-in is still on top, as SignedInApp signs in. */
    private void signIn(String username, String password) {
        // The final null argument is passed as SignedInApp.signIn's last parameter, the one
        // CartCheckoutTest fills with a customer id.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SignedInApp.signIn(main, waitForStartedActivity(LoginActivity.class), username, password, null);
    }
}
