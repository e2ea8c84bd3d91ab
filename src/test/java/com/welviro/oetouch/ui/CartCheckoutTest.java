/*
 * Runs cart and checkout flows in a signed-in MainActivity against TestServer. Products are loaded
 * with ProductSearch and added through CartManager, the cart opens from the drawer once its badge
 * count matches, and checkout moves through ship info, notes, review and the order detail page.
 * The checks read the UI, the server's stored orders and analytics posts, and the local CartItems
 * table through the content resolver. Asynchronous work is awaited with SignedInApp's waitFor and
 * waitForPage, not with fixed delays.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.rest.ObjectLoader;
import com.welviro.sdk.ui.LoginActivity;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.load;
import static com.welviro.oetouch.ui.SignedInApp.view;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static com.welviro.oetouch.ui.SignedInApp.waitForPage;
import static com.welviro.oetouch.ui.SignedInApp.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart, checkout and order submission in the running app against the stand-in server: lines go
 * in through CartManager as the product page adds them, the cart opens from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest {
    @Rule
    public final TestServer server = new TestServer();
    private OETApplication app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = (OETApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * A salesperson's cart is priced by the server: a quantity reaching a price break and a price
     * override move the total with it, and a price below cost is refused with the server's message.
     */
    @Test
    public void cartTotalsFollowServerPrices() throws Exception {
        // The third argument picks the customer the salesperson works for in this test.
        signIn("rjones", "password3", "10031");
        addToCart("CPT-050-L", 2);
        addToCart("PVC-075-10", 5);
        CartPage cart = openCart(2);
        waitForTotal(cart, 98.05);                  // 2 x 38.40 + 5 x 4.25

        // The edit menu item puts the lines into edit mode, where quantity fields appear.
        shadowOf(main.get()).clickMenuItem(R.id.menu_edit);
        enter(cart, "PVC-075-10", R.id.qty_input, "10");
        waitForTotal(cart, 116.30);                 // the 10-piece break: 10 x 3.95

        // The change-view button offers the line input modes as a list dialog.
        view(cart, R.id.change_view_btn).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Price / COGS GP
        // Typing 40 sets the line's unit price, and the server reprices the cart with it.
        enter(cart, "CPT-050-L", R.id.input1, "40");
        waitForTotal(cart, 119.50);                 // 2 x 40.00 + 39.50

        // A price of 10 is below cost. The info dialog shows the server's message, and the total
        // stays at its last value.
        enter(cart, "CPT-050-L", R.id.input1, "10");
        assertEquals("Price 10.00 is below cost", infoMessage());
        waitForTotal(cart, 119.50);
    }

    /**
     * Ship info, notes and review lead to a submitted order, here a salesperson's bid, not asked
     * about a follow-up with the setting off; the cart empties, the confirmation shows it and the
     * sale goes to analytics.
     */
    @Test
    public void checkoutSubmitsTheOrder() throws Exception {
        // The analytics subscription is switched on before sign-in, so the submitted sale is
        // posted to analytics.
        server.get().setAnalyticsSubscription(true);
        signIn("rjones", "password3", "10011");
        addToCart("PVC-075-10", 5);
        addToCart("CPT-050-L", 2);
        // a comment line is reviewed in its own row layout
        assertTrue(load(CartManager.addDescriptionLine("Gate code 4711")).isSuccess());
        CartPage cart = openCart(2);
        checkout(cart);

        CheckoutShipInfoFragment shipInfo = waitForPage(main, CheckoutShipInfoFragment.class);
        // The ship info page counts as loaded once its required-date button shows a date.
        waitFor(() -> ((TextView) view(shipInfo, R.id.reqdt_btn)).length() > 0);
        ((EditText) view(shipInfo, R.id.po_input)).setText("PO-77");
        // Notes are opened from the ship info page's menu, and back returns to ship info.
        shadowOf(main.get()).clickMenuItem(R.id.menu_edit_note);
        CheckoutNotesFragment notes = waitForPage(main, CheckoutNotesFragment.class);
        // Reads the notes page's private OrderSubmittal by reflection and waits until it is loaded
        // before typing.
        waitFor(() -> SignedInApp.field(CheckoutNotesFragment.class, "submittal").get(notes) != null);
        ((EditText) view(notes, R.id.instrs_input)).setText("Call on arrival");
        main.get().onBackPressed();

        CheckoutShipInfoFragment back = waitForPage(main, CheckoutShipInfoFragment.class);
        waitFor(() -> "PO-77".equals(((TextView) view(back, R.id.po_input)).getText().toString()));
        // the page has taken back the saved notes before it saves its own fields over them
        waitFor(() -> "Call on arrival".equals(((OrderSubmittal) SignedInApp.field(CheckoutShipInfoFragment.class, "submittal").get(back)).getShipInstr()));
        ((Spinner) view(back, R.id.order_stat_picker)).setSelection(3);      // B-Bid
        view(back, R.id.next_btn).performClick();
        CheckoutReviewFragment review = waitForPage(main, CheckoutReviewFragment.class);
        // Waits until the review list has more than three rows before scrolling and submitting.
        waitFor(() -> ((android.widget.ListView) view(review, R.id.list_view)).getCount() > 3);
        // scrolling down to the comment line and back up again
        ((android.widget.ListView) view(review, R.id.list_view)).scrollListBy(2000);
        ((android.widget.ListView) view(review, R.id.list_view)).scrollListBy(-2000);
        view(review, R.id.submit_btn).performClick();

        OrderDetailFragment confirmation = waitForPage(main, OrderDetailFragment.class);
        // The last stored order is the one just submitted.
        List<JsonNode> orders = server.get().getStoredOrders();
        JsonNode order = orders.get(orders.size() - 1);
        // The order id shown on the confirmation must match the id the server stored.
        String orderId = order.path("order").path("orderId").asText();
        waitFor(() -> orderId.equals(((TextView) view(confirmation, R.id.oid_view)).getText().toString()));
        assertEquals("PO-77", order.path("order").path("customerPo").asText());
        assertEquals("B-Bid", order.path("order").path("orderStatus").asText());
        assertEquals("Call on arrival", order.path("order").path("shippingInstructions").asText());
        List<String> lines = new ArrayList<>();
        for (JsonNode line : order.path("orderLines")) {
            lines.add(line.path("productId").asText() + " " + line.path("orderQuantity").asInt());
        }
        // The comment line reaches the server as product C with quantity 0, after the two product
        // lines in cart order.
        assertEquals("[PVC-075-10 5, CPT-050-L 2, C 0]", lines.toString());
        // After submission the local cart has no rows left.
        assertEquals(0, cartRows().size());
        waitFor(() -> server.get().getAnalyticsPosts("transactions").size() == 1);
        // The analytics transaction id is the order's release id, not its order id.
        assertEquals(order.path("order").path("orderReleaseId").asText(),
                server.get().getAnalyticsPosts("transactions").get(0).path("body").path("transactionId").asText());
    }

    /** With the force rule a line off its sell pack stops checkout with the rule's message. */
    @Test
    public void brokenSellPackStopsCheckout() throws Exception {
        signIn("kbrown", "password2", null);
        addToCart("CPF-050-EL", 10);                // sold in packs of 25
        CartPage cart = openCart(1);
        checkout(cart);
        // The sell-pack rule stops checkout with its message before the ship info page opens.
        assertEquals(app.getString(R.string.msg_broken_pkqty_force), infoMessage());
        idle();
        // Checkout was refused, so the cart stays the current page.
        assertTrue(main.get().getPageNavigator().getCurrentPage() instanceof CartPage);
    }

    /** Signing out keeps the cart on the server and signing in again brings it back. */
    @Test
    public void savedCartComesBackAfterSigningInAgain() throws Exception {
        signIn("jsmith", "password1", null);
        addToCart("PVC-075-10", 5);
        addToCart("CPT-050-L", 2);

        // logout only asks first; the positive button of the main.logout dialog signs out.
        main.get().logout();
        idle();
        DialogFragment confirm = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("main.logout");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent signInAgain = waitForStartedActivity(LoginActivity.class);
        // Signing out empties the local cart table while the server keeps the saved cart.
        waitFor(() -> cartRows().isEmpty());

        // Signs in again through the recorded LoginActivity intent; the server's cart is loaded
        // back into CartItems in the original order.
        SignedInApp.signIn(main, signInAgain, "jsmith", "password1", null);
        waitFor(() -> cartRows().size() == 2);
        assertEquals("[PVC-075-10 5, CPT-050-L 2]", cartRows().toString());
    }

    // ----- the app's own paths

    private void signIn(String username, String password, String customerId) {
        main = SignedInApp.signIn(username, password, customerId);
    }

    /** The product as its page loads it, added to the cart as its page adds it. */
    private void addToCart(String productId, int quantity) {
        // The unchecked cast lets the test run the product loader synchronously, without a
        // LoaderManager.
        Product product = ((ObjectLoader<Product>) ProductSearch.loadProduct(app, productId, null)).loadInBackground();
        // An "ea" unit with quantity 1 makes the line quantity count single pieces.
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setUom("ea");
        uom.setQuantity(1);
        assertTrue(load(CartManager.addCartLine(new CartManager.CartLine(product, quantity, uom))).isSuccess());
    }

    /** The drawer's cart item, once its badge counts the lines. */
    private CartPage openCart(int lines) {
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        // The badge's count_view must show the expected line count before the row is tapped, so
        // the cart page opens with every line already stored.
        waitFor(() -> String.valueOf(lines).equals(
                ((TextView) drawer.findItem(R.id.drawer_cart).getActionView().findViewById(R.id.count_view)).getText().toString()));
        drawer.performIdentifierAction(R.id.drawer_cart, 0);
        return waitForPage(main, CartPage.class);
    }

    private static void checkout(CartPage cart) {
        waitFor(() -> view(cart, R.id.checkout_btn).getVisibility() == View.VISIBLE);
        view(cart, R.id.checkout_btn).performClick();
    }

    private void waitForTotal(CartPage cart, double total) {
        // Formats the expected total the same way the page does, so only an equal total matches.
        String text = app.getString(R.string.section_cart_total, NumberFormatter.formatCurrency(total));
        // Either the total button or the plain total view may hold the text, depending on the
        // page's mode.
        waitFor(() -> text.equals(((TextView) view(cart, R.id.cart_total_btn)).getText().toString())
                || text.equals(((TextView) view(cart, R.id.cart_total_view)).getText().toString()));
    }

    /**
     * Finds a line's row by matching the product description from CartItems against each visible
     * child. If no child matches, it returns the RecyclerView itself, not null, so callers can
     * call findViewById on the result.
     */
    private View row(CartPage cart, String productId) {
        RecyclerView list = view(cart, R.id.recycler_view);
        String description;
        // The description is null when the product is not in the cart; then no row matches.
        try (Cursor c = app.getContentResolver().query(OetContract.CartItems.CONTENT_URI, new String[] {"product_desc"}, "product_id = ?", new String[] {productId}, null)) {
            description = c.moveToNext() ? c.getString(0) : null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.prod_desc_view)).getText().toString().equals(description)) {
                return child;
            }
        }
        return list;
    }

    /** Types into a line's field once the line shows it, and finishes the edit as the keyboard does. */
    private void enter(CartPage cart, String productId, int inputId, String text) {
        // The field appears only once the row is bound and in the right mode, so the wait checks
        // that it exists and is shown.
        waitFor(() -> row(cart, productId).findViewById(inputId) != null && row(cart, productId).findViewById(inputId).isShown());
        EditText input = row(cart, productId).findViewById(inputId);
        input.setText(text);
        // The done action commits the edit the way the keyboard would; setText on its own doesn't
        // trigger it.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** The message of the info dialog the page shows, once it shows. */
    private String infoMessage() {
        // The page shows its info and error messages in a DialogFragment under this tag.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg") != null);
        DialogFragment dialog = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        return shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    private List<String> cartRows() {
        List<String> rows = new ArrayList<>();
        // Rows are ordered by _id, so they come back in the order they were inserted.
        try (Cursor c = app.getContentResolver().query(OetContract.CartItems.CONTENT_URI, new String[] {"product_id", "quantity"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getInt(1));
            }
        }
        return rows;
    }
}
