/*
 * Signs in through SignedInApp, then drives MainActivity's page navigator through order lists,
 * order details, the e-mail page, the bid editor and approvals, checking both what the pages show
 * and what the server recorded through server.get(). Searches go through OrderSearchActivity: the
 * search helper attaches the page's app data, the searchable activity starts MainActivity again,
 * and that intent is delivered with newIntent, as a toolbar search comes back. Pages are read only
 * after waitForPage or waitFor return. Each test keeps the signed-in MainActivity in main, which
 * every helper but the static ones reads.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.OrderEditItemsFragment;
import com.welviro.oetouch.ui.orderedit.OrderLineAdapter;
import com.welviro.oetouch.ui.orderedit.ShipInfoFragment;
import com.welviro.oetouch.ui.views.CheckableActionListView;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.cartLines;
import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.shows;
import static com.welviro.oetouch.ui.SignedInApp.view;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static com.welviro.oetouch.ui.SignedInApp.waitForContent;
import static com.welviro.oetouch.ui.SignedInApp.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Looking up orders, acting on one, editing a bid and handling approvals against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * JUnit runs the rule's before() ahead of the test, so sign-in already talks to this test's
     * own server.
     */
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Set at the start of each test by SignedInApp.signIn; openDetail, openList, search and
     * dialogMessage all read it.
     */
    private ActivityController<MainActivity> main;

    /** The account menu's open orders, searched again from the toolbar by PO; a tap opens the order. */
    @Test
    public void openOrdersAreSearchedByTextAndOneIsOpened() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        OrderSearchFragment list = openList(3);
        waitFor(() -> orderIds(list).toString().equals("[S1000101]"));   // the ship-to's one open order

        // No search label before a text search; afterwards it shows the query as typed, in lower
        // case, while the detail shows the PO "PO-4471", so the match does not depend on case.
        assertEquals(View.GONE, view(list, R.id.search_text_label).getVisibility());
        OrderSearchFragment found = search(list, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "po-4471"));
        waitFor(() -> orderIds(found).toString().equals("[S1000101]"));
        assertEquals("po-4471", ((TextView) view(found, R.id.search_text_label)).getText().toString());

        ListView results = view(found, R.id.list_view);
        // Opens the first row by its child view; waitForPage returns once the navigator's current
        // page is an OrderDetailFragment.
        results.performItemClick(results.getChildAt(0), 0, 0);
        OrderDetailFragment detail = waitForPage(main, OrderDetailFragment.class);
        waitFor(() -> "S1000101".equals(((TextView) view(detail, R.id.oid_view)).getText().toString()));
        assertEquals("PO-4471", ((TextView) view(detail, R.id.cust_po_view)).getText().toString());
        assertEquals(3, ((ListView) view(detail, R.id.list_view)).getCount());   // two lines and the totals
    }

    /** The "Advanced Search" suggestion's form: invoices of a picked product since a chosen date. */
    @Test
    public void theAdvancedFormFindsInvoicesOfAPickedProduct() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        // The advanced-search action makes OrderSearchActivity start MainActivity; delivering that
        // intent with newIntent opens the advanced form.
        Robolectric.buildActivity(OrderSearchActivity.class, new Intent("com.welviro.oetouch.actions.advanced_search")).setup();
        main.newIntent(shadowOf(main.get().getApplication()).getNextStartedActivity());
        OrderSearchFragment2 form = waitForPage(main, OrderSearchFragment2.class);
        // Tapping the product field pushes the product search page.
        view(form, R.id.prd_search_input).performClick();
        ProductSearchFragment picker = waitForPage(main, ProductSearchFragment.class);
        EditText text = view(picker, R.id.search_text_input);
        // a blank search loads nothing
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // A blank search creates no loader with id 0, so nothing was requested.
        assertNull(picker.getLoaderManager().getLoader(0));
        text.setText("ball valve");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView products = view(picker, R.id.list_view);
        waitFor(() -> products.getCount() > 0 && products.getItemAtPosition(0) != null);
        // Choosing the first product must return to the form, which the next line waits for.
        products.performItemClick(null, 0, 0);
        waitForPage(main, OrderSearchFragment2.class);
        Calendar start = Calendar.getInstance();
        // S1000061 (75 days ago) is in the range too, but has no ball valve
        start.add(Calendar.DAY_OF_MONTH, -100);
        // Calls the form's date callback directly with the "st_dt" key, skipping a date picker.
        form.onDateChosen("st_dt", start);
        view(form, R.id.start_search_btn).performClick();
        OrderSearchFragment results = waitForPage(main, OrderSearchFragment.class);
        waitFor(() -> orderIds(results).toString().equals("[S1000080]"));
    }

    /** The bids searched for a code scanned through the "Scan Using Camera" suggestion: no match, the empty state. */
    @Test
    public void aSearchWithNoMatchShowsTheEmptyState() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        // Row id 2 opens the bids list.
        OrderSearchFragment list = openList(2);
        waitFor(() -> orderIds(list).toString().equals("[S1000110]"));
        // The scan action makes MainActivity start BarcodeCaptureActivity for result; the test
        // answers with a BarcodeResult intent whose code matches no bid.
        OrderSearchFragment found = search(list, new Intent("com.welviro.oetouch.actions.scan_barcode"));
        ShadowActivity.IntentForResult camera = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), camera.intent.getComponent().getClassName());
        shadowOf(main.get()).receiveResult(camera.intent, Activity.RESULT_OK, new BarcodeResult("no-such-po").toIntent());
        // waitForContent returns once the page shows the no-bids text.
        waitForContent(() -> shows(found.getView(), main.get().getString(R.string.no_bids_found)));
        assertEquals(0, orderIds(found).size());
        // The count label stays hidden when there are no results.
        assertEquals(View.GONE, view(found, R.id.search_count_label).getVisibility());
    }

    @Test
    public void anOrdersLinesGoIntoTheCart() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        // Pushes the detail directly, without passing through a list.
        openDetail("S1000101", OrderManager.OrderType.Open);
        shadowOf(main.get()).clickMenuItem(R.id.menu_add_to_cart);
        waitFor(() -> cartLines().size() == 2);
        // Each line reads as product, quantity and unit; the second line is in bags.
        assertEquals("[PVC-075-10 20 ea, CPF-050-EL 4 bag]", cartLines().toString());
    }

    /** The address is required and checked by the server; a good one sends the order and closes the page. */
    @Test
    public void anOrderIsEmailedToATypedAddress() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        OrderDetailFragment detail = openDetail("S1000101", OrderManager.OrderType.Open);
        shadowOf(main.get()).clickMenuItem(R.id.menu_send_email);
        EmailOrderFragment email = waitForPage(main, EmailOrderFragment.class);
        // Sending with an empty address shows the required-address message.
        shadowOf(main.get()).clickMenuItem(R.id.menu_send_now);
        assertEquals(main.get().getString(R.string.msg_email_req), dialogMessage());

        ((EditText) view(email, R.id.email_addr_input)).setText("buyer at acme");
        // A malformed address is sent; the server's rejection shows in the dialog and the e-mail
        // page stays current.
        shadowOf(main.get()).clickMenuItem(R.id.menu_send_now);
        waitFor(() -> dialogMessage().contains("valid e-mail address"));
        assertEquals(email, main.get().getPageNavigator().getCurrentPage());

        ((EditText) view(email, R.id.email_addr_input)).setText("buyer@acme.example");
        ((EditText) view(email, R.id.comments_input)).setText("For the Main St job");
        shadowOf(main.get()).clickMenuItem(R.id.menu_send_now);
        // Exactly one e-mail request must reach the server after the valid send.
        waitFor(() -> server.get().getSentEmails().size() == 1);
        JsonNode sent = server.get().getSentEmails().get(0);
        assertEquals("S1000101 buyer@acme.example For the Main St job", sent.path("orderId").asText() + " "
                + sent.path("emailAddress").asText() + " " + sent.path("message").asText());
        // A successful send returns to the detail page it came from.
        waitFor(() -> main.get().getPageNavigator().getCurrentPage() == detail);
    }

    /** A salesperson edits a bid's line and adds a comment line in the order edit activity; the server keeps them and the detail reloads. */
    @Test
    public void aBidsQuantityAndPriceAreChanged() throws Exception {
        // rjones, a salesperson who may change prices, for ship-to 10011
        main = SignedInApp.signIn("rjones", "password3", "10011");
        OrderDetailFragment detail = openDetail("S1000110", OrderManager.OrderType.Bids);
        Toolbar toolbar = main.get().findViewById(R.id.app_toolbar);
        // The edit item appears only after the detail has loaded, so the test waits for it before
        // clicking.
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_edit) != null);
        shadowOf(main.get()).clickMenuItem(R.id.menu_edit);
        // Edit starts OrderEditActivity for result; the test builds the editor from that request's
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        ActivityController<OrderEditActivity> editor = Robolectric.buildActivity(OrderEditActivity.class, request.intent).setup();
        OrderEditItemsFragment items = (OrderEditItemsFragment) editor.get().getPageNavigator().getCurrentPage();

        view(items, R.id.change_view_btn).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Price / COGS GP
        RecyclerView lines = view(items, R.id.recycler_view);
        OrderLineAdapter adapter = (OrderLineAdapter) lines.getAdapter();
        assertEquals("WH-40G-NG", adapter.getLineAt(0).getProductId());
        // In this view input4 sets the line's quantity and input1 its price, each read back from
        // the line's overrides.
        enter(lines, R.id.input4, "6");
        waitFor(() -> adapter.getLineAt(0).getLineOverrides().getQuantity() == 6);
        enter(lines, R.id.input1, "650");
        waitFor(() -> adapter.getLineAt(0).getLineOverrides().getPrice() == 650.0);
        // the search page's "Add as Comment" row adds the typed text as a comment line
        view(items, R.id.add_item_btn).performClick();
        idle();
        AutoCompleteTextView text = view(editor.get().getPageNavigator().getCurrentPage(), R.id.search_text_input);
        // A one-element array gives the filter callback a flag it can set, since a lambda captures
        // only effectively final locals.
        boolean[] filtered = new boolean[1];
        ((Filterable) text.getAdapter()).getFilter().filter("Deliver before 7 am", count -> filtered[0] = true);
        waitFor(() -> filtered[0]);
        // A ListView built just to carry the suggestion adapter, passed as the parent of the click
        // on position 0.
        ListView suggestions = new ListView(editor.get());
        suggestions.setAdapter(text.getAdapter());
        text.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        idle();
        RecyclerView shown = view(editor.get().getPageNavigator().getCurrentPage(), R.id.recycler_view);
        // the new line is the last, shown where the list is scrolled to its end
        shown.scrollToPosition(shown.getAdapter().getItemCount() - 1);
        // Scrolling only requests a layout, so the wait re-reads the last holder until it exists
        // and shows the text.
        waitFor(() -> {
            RecyclerView.ViewHolder last = shown.findViewHolderForAdapterPosition(shown.getAdapter().getItemCount() - 1);
            return last != null && shows(last.itemView, "Deliver before 7 am");
        });
        // a PO typed and saved at once is kept, and showing the page again keeps the bid status
        for (String po : new String[] {"BID-ACME-8", "BID-ACME-9"}) {
            // In the editor, menu_edit opens ShipInfoFragment and menu_save returns to the items
            // page; doing this twice means the second PO must replace the first.
            shadowOf(editor.get()).clickMenuItem(R.id.menu_edit);
            ShipInfoFragment shipInfo = waitForPage(editor, ShipInfoFragment.class);
            ((EditText) view(shipInfo, R.id.po_input)).setText(po);
            shadowOf(editor.get()).clickMenuItem(R.id.menu_save);
            waitForPage(editor, OrderEditItemsFragment.class);
        }
        // The final save stores the bid and finishes the editor.
        shadowOf(editor.get()).clickMenuItem(R.id.menu_save);
        waitFor(() -> editor.get().isFinishing());

        JsonNode lineList = null, stored = null;
        // Keeps the last stored order with this id; both stay null if none matched, and the path
        // calls below then throw.
        for (JsonNode order : server.get().getStoredOrders()) {
            if (order.path("order").path("orderId").asText().equals("S1000110")) {
                lineList = order.path("orderLines");
                stored = order.path("order");
            }
        }
        // The second PO typed, with the bid status kept.
        assertEquals("BID-ACME-9 B-Bid", stored.path("customerPo").asText() + " " + stored.path("orderStatus").asText());
        JsonNode line = lineList.get(0), comment = lineList.get(lineList.size() - 1);
        // Quantity 6, unit price 650.0 and the price-override flag, joined into one string.
        assertEquals("WH-40G-NG 6 650.0 true", line.path("productId").asText() + " " + line.path("orderQuantity").asInt()
                + " " + line.path("unitPrice").asDouble() + " " + line.path("priceOverride").asBoolean());
        // The comment line is the last one, with product id "C" and the typed text as its comment.
        assertEquals("C Deliver before 7 am", comment.path("productId").asText() + " " + comment.path("productComment").asText());
        // Passes the editor's result code back to MainActivity with no data, which must make the
        // detail reload.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(editor.get()).getResultCode(), null);
        ListView detailLines = view(detail, R.id.list_view);
        // Waits until the first detail row shows the new quantity.
        waitFor(() -> ((OrderLine) detailLines.getItemAtPosition(0)).getOrderQuantity() == 6);
    }

    /** kbrown's approval requests: one is opened and sent again, then deleted from the list. */
    @Test
    public void approvalsAreListedOpenedResentAndDeleted() throws Exception {
        main = SignedInApp.signIn("kbrown", "password2");
        // Two requests must be listed.
        main.get().getPageNavigator().navigateToPage(PageId.Approval);
        ApprovalListPage list = waitForPage(main, ApprovalListPage.class);
        CheckableActionListView approvals = view(list, R.id.list_view);
        waitFor(() -> approvals.getCount() == 2);
        // only the denied request offers its reason
        assertEquals(View.GONE, row(approvals, 0).findViewById(android.R.id.icon1).getVisibility());
        // The second row's icon opens the denial reason in the dialog.
        row(approvals, 1).findViewById(android.R.id.icon1).performClick();
        assertEquals("Over the monthly budget for water heaters", dialogMessage());

        long now = SystemClock.uptimeMillis();   // a tap away from the row's check box
        // The down event at x 200, y 10 is sent before performItemClick so the list has a touch
        // position for the click.
        approvals.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 10, 0));
        approvals.performItemClick(row(approvals, 0), 0, 0);
        ApprovalDetailPage detail = waitForPage(main, ApprovalDetailPage.class);
        assertEquals("AP-5001", ((TextView) view(detail, R.id.oid_view)).getText().toString());
        ListView products = view(detail, R.id.list_view);
        waitFor(() -> products.getCount() == 2);
        // Resend must post one e-mail request carrying the approval id.
        shadowOf(main.get()).clickMenuItem(R.id.menu_resend);
        waitFor(() -> server.get().getSentEmails().size() == 1);
        assertEquals("AP-5001", server.get().getSentEmails().get(0).path("approvalId").asText());

        // Back on the list, its list view is looked up again from the page found after the pop.
        main.get().getPageNavigator().popPage();
        CheckableActionListView shown = view(waitForPage(main, ApprovalListPage.class), R.id.list_view);
        waitFor(() -> shown.getCount() == 2);
        // Checks the first row, then runs the delete action on the checked indexes as the action
        // bar would; only AP-5002 must remain.
        shown.setItemChecked(0, true);
        list.onCheckableActionClick(R.id.menu_delete, shown.getCheckedIndexes());
        waitFor(() -> shown.getCount() == 1);
        assertEquals("AP-5002", ((Approval) shown.getItemAtPosition(0)).getApprovalId());
    }

    // ----- helpers

    /** The order's page as a row of an order list opens it. */
    private OrderDetailFragment openDetail(String orderId, OrderManager.OrderType type) {
        // configure takes the order id, a second id made by appending ".001" (S1000101 gives
        // S1000101.001) and the order type.
        OrderDetailFragment page = new OrderDetailFragment();
        page.configure(orderId, orderId + ".001", type);
        main.get().getPageNavigator().pushFromCurrent(page);
        waitForPage(main, OrderDetailFragment.class);
        // Returns only once the page shows the order id.
        waitFor(() -> orderId.equals(((TextView) view(page, R.id.oid_view)).getText().toString()));
        return page;
    }

    /** The account page's Bids (2), Open (3) or Invoices (4) row. */
    private OrderSearchFragment openList(long rowId) {
        main.get().getPageNavigator().navigateToPage(PageId.Account);
        ListView rows = view(waitForPage(main, MenuPage.class), R.id.list_view);
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by item id, not position; if no row has the id, nothing is clicked
            // and the wait for the list page does not succeed.
            if (rows.getItemIdAtPosition(i) == rowId) {
                rows.performItemClick(null, i, rowId);
            }
        }
        return waitForPage(main, OrderSearchFragment.class);
    }

    /** A search from the page's search view, with the page's app data, through the searchable activity. */
    private OrderSearchFragment search(BasePageFragment page, Intent search) {
        // Adds the page's app data under APP_DATA, as the search view would, before starting the
        // searchable activity.
        search.putExtra(SearchManager.APP_DATA, page.getToolbarConfig().getAppDataProvider().getAppData());
        Robolectric.buildActivity(OrderSearchActivity.class, search).setup();
        main.newIntent(shadowOf(main.get().getApplication()).getNextStartedActivity());
        // Waits for the navigator to leave the given page first, so the page returned is the new
        // results page and not the one the search began from.
        waitFor(() -> main.get().getPageNavigator().getCurrentPage() != page);
        return waitForPage(main, OrderSearchFragment.class);
    }

    /** Types into the first line's field and finishes the edit as the keyboard does. */
    private static void enter(RecyclerView lines, int inputId, String text) {
        // Waits until the first row is laid out and the field is shown.
        waitFor(() -> lines.getChildCount() > 0 && lines.getChildAt(0).findViewById(inputId).isShown());
        EditText input = lines.getChildAt(0).findViewById(inputId);
        input.setText(text);
        // The done action ends the edit; idle runs what it queues.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Builds the row's view from the adapter, so it exists whether or not the list has laid it
     * out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The message of the info or error dialog shown, once it shows. */
    private String dialogMessage() {
        // Lets a pending dialog attach first; returns "" when no dialog has the tag, so a wait on
        // contains(...) keeps trying.
        idle();
        DialogFragment dialog = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        return dialog == null ? "" : shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    /**
     * Order ids of all rows in list order; tests compare its toString, e.g. "[S1000101]".
     */
    private static List<String> orderIds(OrderSearchFragment page) {
        List<String> ids = new ArrayList<>();
        ListView list = view(page, R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Order) list.getItemAtPosition(i)).getOrderId());
        }
        return ids;
    }
}
