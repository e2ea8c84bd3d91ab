/*
 * Drives MainActivity, CustomerSearchActivity and PeopleActivity under Robolectric against the
 * local server that the TestServer rule starts for each test, then checks the session, the cart
 * rows and the pages shown. The customer tests begin with signInAndPickCustomer, which leaves the
 * field main holding a signed-in MainActivity with a customer and ship-to chosen. openPicker and
 * closePicker share the field request, so a picker's result goes back for the same intent that
 * started it. The people-picker test never signs in; it registers DeviceContacts as the contacts
 * provider instead.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.people.PeopleActivity;
import com.welviro.oetouch.ui.people.PersonDetailFragment;
import com.welviro.sdk.ui.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.load;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static com.welviro.oetouch.ui.SignedInApp.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A salesperson's customer and ship-to selection, the profile with the customer's contacts, and
 * the people picker, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    /**
     * JUnit runs the rule's before() ahead of setUp, so the app's URL settings already point at
     * this test's own server when anything signs in.
     */
    @Rule
    public final TestServer server = new TestServer();
    /**
     * The Robolectric application, used for the logged-in check and for reading cart rows through
     * its content resolver.
     */
    private OETApplication app;
    /**
     * Set only by signInAndPickCustomer; openPicker, closePicker and showProfile all dereference
     * it, so they work only after that call.
     */
    private ActivityController<MainActivity> main;
    /**
     * The start-for-result request captured by openPicker; closePicker replays the result against
     * its intent, so each openPicker must be paired with its closePicker before the next
     * openPicker overwrites it.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        app = (OETApplication) RuntimeEnvironment.getApplication();
        // Runs before each test, after the rule has started that test's server.
        SignedInApp.resetSingletons();
    }

    /** rjones searches by keyword and picks a customer, then another ship-to: the cart is repriced for it. */
    @Test
    public void salespersonPicksCustomerAndShipToAndCartIsRepriced() {
        signInAndPickCustomer("acme", "10011");
        assertEquals("Acme Plumbing - Main St Shop", SessionManager.getCurrentShipTo().getName());
        // A line of quantity 2 at price 1.0; the wait further down treats a price other than 1.0
        // as the sign that the cart was repriced.
        addToCart("PVC-075-10", 2, 1.0);

        ProfilePage profile = showProfile();
        // the ship-to card (section 1) opens the ship-to list with the current one checked
        ListView list = profile.getView().findViewById(R.id.list_view);
        // Position 3 of the profile list must start a CustomerSearchActivity for result, which
        // openPicker asserts.
        click(list, 3);
        ActivityController<CustomerSearchActivity> picker = openPicker();
        ListView shipTos = picker.get().findViewById(R.id.list_view);
        // Lets the ship-to list fill before it is counted; the current ship-to must be the checked
        // row at position 0.
        idle();
        assertEquals(2, shipTos.getCount());
        assertEquals(0, shipTos.getCheckedItemPosition());
        // Picking the second ship-to must finish the picker, which closePicker asserts before
        // handing the result back.
        click(shipTos, 1);
        closePicker(picker);

        // Waits for the session to report the new ship-to's id and for the cart line's price to
        // move off the 1.0 set by addToCart.
        waitFor(() -> "10012".equals(SessionManager.getCustomerId()) && cartPrice() != 1.0);
        // The expected value is 4.25 × 0.95 = 4.0375, matched within 0.001.
        assertEquals(4.25 * 0.95, cartPrice(), 0.001);
        assertEquals("Acme Plumbing - North Yard", SessionManager.getCurrentShipTo().getName());
    }

    /** Another customer while the cart holds items: only a confirmed clear picks it, and the cart is emptied. */
    @Test
    public void pickingAnotherCustomerWithItemsAsksToClearTheCart() {
        signInAndPickCustomer("acme", "10011");
        addToCart("PVC-075-10", 1, 1.0);

        showProfile();
        // The change-customer item must report it was handled and start the picker that openPicker
        // then reads.
        assertTrue(main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_change_cust)));
        ActivityController<CustomerSearchActivity> picker = openPicker();
        search(picker, "cole");
        ListView list = picker.get().findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        // With an item in the cart, tapping a customer raises the confirm-clear dialog; the
        // negative button leaves the picker open, so nothing was picked.
        click(list, 0);
        answer(picker, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(picker.get().isFinishing());

        // A second choice, this time confirmed, finishes the picker with customer 10032.
        click(list, 1);
        answer(picker, DialogInterface.BUTTON_POSITIVE);
        closePicker(picker);
        waitFor(() -> "10032".equals(SessionManager.getCustomerId()) && SessionManager.getCurrentShipTo() != null);
        // Runs the remaining queued tasks before the cart count is read.
        SignedInApp.drainTasks();
        assertEquals(0, CartManager.getItemCount());
    }

    /** The profile lists the customer's contacts; a contact opens its detail, which can add it to the device. */
    @Test
    public void profileShowsContactsAndContactOpensDetail() {
        // A different keyword must reach the same customer 10011 as in the other tests.
        signInAndPickCustomer("main st", "10011");
        ProfilePage profile = showProfile();
        ListView list = profile.getView().findViewById(R.id.list_view);
        // Waits until all nine rows are present; the second contact is the last, at position 8.
        waitFor(() -> list.getCount() == 9);
        // cards: salesperson, ship-to, bill-to, then the contacts heading and two contacts
        assertEquals("Garcia", ((Contact) list.getItemAtPosition(8)).getLastName());
        // headings are no contacts
        click(list, 6);
        // Clicking the heading at position 6 must leave the profile as the current page.
        assertEquals(profile, main.get().getPageNavigator().getCurrentPage());

        click(list, 8);
        // Lets the push of the ContactDetailFragment finish before the navigator's current page is
        // read.
        idle();
        ContactDetailFragment detail = (ContactDetailFragment) main.get().getPageNavigator().getCurrentPage();
        ListView rows = detail.getView().findViewById(R.id.list_view);
        // Detail rows: name with title at 1, address at 3, phone heading at 4 and the phone itself
        // at 5.
        assertEquals("Maria Garcia\nPurchasing", rows.getItemAtPosition(1));
        assertEquals("400 Main St\nHouston, TX  77002", rows.getItemAtPosition(3));
        assertEquals("713-555-0112", ((Contact.Phone) rows.getItemAtPosition(5)).getNumber());
        click(rows, 4); // the phones heading dials nothing

        // The add-contact item starts a contacts Insert intent; its DATA list holds the work phone
        // first and the e-mail second.
        assertTrue(main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact)));
        Intent insert = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Maria Garcia", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Acme Plumbing Co", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        ArrayList<ContentValues> data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, (int) data.get(0).getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE));
        assertEquals("mgarcia@acme-plumbing.example", data.get(1).getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));
    }

    /** The people picker searches the device's contacts and returns the e-mail address tapped in one. */
    @Test
    public void peoplePickerReturnsEmailOfDeviceContact() {
        // Registers DeviceContacts under the contacts authority, so PeopleActivity's queries read
        // its in-memory tables.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ActivityController<PeopleActivity> people = Robolectric.buildActivity(PeopleActivity.class).setup();
        ListView list = people.get().findViewById(R.id.list_view);
        // two letter sections: A (two people), M (one)
        waitFor(() -> list.getCount() == 5);
        // The first row is the letter heading, a String rather than a person.
        assertEquals("A", list.getItemAtPosition(0));

        ((EditText) people.get().findViewById(R.id.search_text_input)).setText("gar");
        // Typing "gar" narrows the list to one heading and one person.
        waitFor(() -> list.getCount() == 2);
        click(list, 1);
        idle();

        // The detail is found by its fragment tag, and the activity title switches to the person's
        // name.
        PersonDetailFragment detail = (PersonDetailFragment) people.get().getSupportFragmentManager().findFragmentByTag("people-det");
        assertEquals("Maria Garcia", people.get().getTitle().toString());
        ListView rows = detail.getView().findViewById(R.id.list_view);
        // picture, phone heading and number, e-mail heading and address
        waitFor(() -> rows.getCount() == 5);
        // the phone and the e-mail heading return nothing
        click(rows, 2);
        click(rows, 3);
        assertFalse(people.get().isFinishing());
        // Only the e-mail address row finishes the activity, with RESULT_OK and the address under
        // the "people-email" extra.
        click(rows, 4);
        assertTrue(people.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(people.get()).getResultCode());
        assertEquals("maria@example.com", shadowOf(people.get()).getResultIntent().getStringExtra("people-email"));
    }

    /** Device contacts in an in-memory database, queried with the app's own selections. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Created in onCreate and held for the provider's lifetime.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory SQLite database, so nothing is left on disk between
            // tests.
            db = SQLiteDatabase.create(null);
            // query() chooses the table by the URI's first path segment, so the contacts URI
            // reaches "contacts" and the data URI reaches "data".
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_thumb_uri TEXT, sort_key TEXT, in_visible_group INTEGER)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
            // sort_key equals the display name, which puts two people under A and one under M.
            for (String[] c : new String[][] {{"l1", "Anne Lee"}, {"l2", "Maria Garcia"}, {"l3", "Adam Ross"}}) {
                db.execSQL("INSERT INTO contacts (lookup, display_name, sort_key, in_visible_group) VALUES (?, ?, ?, ?)", new Object[] {c[0], c[1], c[1], 1});
            }
            // The second person gets a phone and an e-mail, the first only an e-mail, the third
            // nothing.
            for (Object[] d : new Object[][] {{"l2", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "713-555-0112", 3},
                    {"l2", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "maria@example.com", 2},
                    {"l1", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "anne@example.com", 1}}) {
                db.execSQL("INSERT INTO data (lookup, mimetype, data1, data2) VALUES (?, ?, ?, ?)", d);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the first path segment is used; any further segment such as an id is ignored,
            // and grouping is never applied.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        // the picker only reads
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Signs in as rjones, who has no customer yet, and picks one from the search that MainActivity opens. */
    private void signInAndPickCustomer(String keywords, String customerId) {
        // setup() takes MainActivity through create, start and resume; with no one signed in it is
        // expected to start LoginActivity.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = SignedInApp.openSignIn(main, waitForStartedActivity(LoginActivity.class));
        SignedInApp.type(login.get(), "rjones", "password3");
        // Waits for the application to report a login before the sign-in activity is closed.
        waitFor(() -> OETApplication.isLoggedIn(app));
        SignedInApp.closeSignIn(main, login);

        // A salesperson without a customer gets a MainActivity intent carrying the SelectCustomer
        // command; delivering it through newIntent makes MainActivity start the picker.
        Intent command = waitForStartedActivity(MainActivity.class);
        assertEquals(MainActivityIntents.MainActivityCommand.SelectCustomer, MainActivityIntents.getCommand(command));
        main.newIntent(command);
        ActivityController<CustomerSearchActivity> picker = openPicker();
        // the salesperson cannot leave without a customer
        picker.get().onBackPressed();
        assertFalse(picker.get().isFinishing());
        search(picker, keywords);
        ListView list = picker.get().findViewById(R.id.list_view);
        // Clicks every row whose id matches; if none matches, nothing is clicked and closePicker's
        // isFinishing assertion fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Customer) list.getItemAtPosition(i)).getCustomerId().equals(customerId)) {
                click(list, i);
            }
        }
        closePicker(picker);
        // Returns only once both hold, so callers can read the ship-to at once, as the first test
        // does.
        waitFor(() -> customerId.equals(SessionManager.getCustomerId()) && SessionManager.getCurrentShipTo() != null);
        SignedInApp.drainTasks();
    }

    /**
     * Takes the request MainActivity last started for result and asserts its target; main is
     * paused, the picker brought up and main stopped, in the order of a real launch.
     */
    private ActivityController<CustomerSearchActivity> openPicker() {
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(CustomerSearchActivity.class.getName(), request.intent.getComponent().getClassName());
        main.pause();
        ActivityController<CustomerSearchActivity> picker = Robolectric.buildActivity(CustomerSearchActivity.class, request.intent).setup();
        main.stop();
        return picker;
    }

    /** Hands the picker's result back to MainActivity as Android does when it finishes. */
    private void closePicker(ActivityController<CustomerSearchActivity> picker) {
        // The picker must already have finished itself, or there would be no result to hand back.
        assertTrue(picker.get().isFinishing());
        picker.pause();
        // main is restarted and started, gets the result, then resumes, so the result arrives
        // before onResume as on a device.
        main.restart().start();
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        main.resume();
        // The picker is stopped and destroyed last, once main is back in front.
        picker.stop().destroy();
    }

    private void search(ActivityController<CustomerSearchActivity> picker, String keywords) {
        EditText input = picker.get().findViewById(R.id.search_text_input);
        // Sets the text and fires the search action as the keyboard's search key does, then waits
        // for at least one row so callers can read results at once.
        input.setText(keywords);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = picker.get().findViewById(R.id.list_view);
        waitFor(() -> list.getCount() > 0);
    }

    private static void answer(ActivityController<CustomerSearchActivity> picker, int button) {
        // The first idle lets the confirm dialog fragment attach before it is looked up by its
        // tag; the second lets the button's effects run.
        idle();
        DialogFragment confirm = (DialogFragment) picker.get().getSupportFragmentManager().findFragmentByTag("confirm-clear");
        ((AlertDialog) confirm.getDialog()).getButton(button).performClick();
        idle();
    }

    /** The drawer's Account page, then its Profile row. */
    private ProfilePage showProfile() {
        // Account page, then its row at position 1; each idle lets the page change commit before
        // the current page is read.
        main.get().getPageNavigator().navigateToPage(PageId.Account);
        idle();
        click((ListView) main.get().getPageNavigator().getCurrentPage().getView().findViewById(R.id.list_view), 1);
        idle();
        return (ProfilePage) main.get().getPageNavigator().getCurrentPage();
    }

    private void addToCart(String productId, int quantity, double price) {
        // A product with a single "ea" UOM of quantity 1, marked default at index 0, priced at the
        // given value per one unit.
        ProductUOMTable.UOM each = new ProductUOMTable.UOM();
        each.setUom("ea");
        each.setQuantity(1);
        ProductUOMTable table = new ProductUOMTable();
        table.setUoms(Collections.singletonList(each));
        table.setDefaults(Collections.singletonList(0));
        ProductPrice productPrice = new ProductPrice();
        productPrice.setPrice(price);
        productPrice.setUnitPrice(price);
        productPrice.setPricePerQty(1);
        Product product = new Product();
        product.setProductId(productId);
        product.setUomTable(table);
        product.setPrice(productPrice);
        // The result of adding the line must report success.
        assertTrue(load(CartManager.addCartLine(new CartManager.CartLine(product, quantity, each))).isSuccess());
    }

    /**
     * Price of the first cart row, or -1 when the cart has no rows.
     */
    private double cartPrice() {
        try (Cursor c = app.getContentResolver().query(OetContract.CartItems.CONTENT_URI, new String[] {"price"}, null, null, null)) {
            return c.moveToNext() ? c.getDouble(0) : -1;
        }
    }

    private static void click(ListView list, int position) {
        // Asks the adapter for the row's view and id rather than using the list's children, so a
        // row can be clicked whether or not it is laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }
}
