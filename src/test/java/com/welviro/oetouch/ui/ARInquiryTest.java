/*
 * Runs the AR inquiry page in a signed-in MainActivity against a TestServer. It compares what the
 * page shows with what the same server returns to direct HTTP calls using the same account. Before
 * each test, setup signs in, pushes the page and lets it start loading. The tests pick an as-of
 * date, switch between the ship-to and bill-to tabs, and open the balances row. Because loading is
 * asynchronous, checks wait for the expected text instead of reading it once.
 */
package com.welviro.oetouch.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.model.Order;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The AR inquiry of jsmith (ship-to 10011 of bill-to 10010) against the stand-in server, which
 * ages the open invoices it holds as of the date asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ARInquiryTest {
    /**
     * BUCKETS and VALUES are parallel: the JSON key at index i belongs to the view id at index i,
     * so both must keep the same length and order.
     */
    private static final String[] BUCKETS = {"future", "current", "thirty", "sixty", "ninety", "onetwenty", "total"};
    private static final int[] VALUES = {R.id.future_value, R.id.current_value, R.id.thirty_value, R.id.sixty_value,
            R.id.ninety_value, R.id.onetwenty_value, R.id.total_value};

    /**
     * A fresh server is started for each test through the rule.
     */
    @Rule
    public final TestServer server = new TestServer();
    private MainActivity activity;
    private ARInquiryFragment page;

    @Before
    public void openInquiry() throws Exception {
        activity = SignedInApp.signIn("jsmith", "password1").get();
        page = new ARInquiryFragment();
        activity.getPageNavigator().pushFromCurrent(page);
        // Lets the pushed page attach and start its first summary load.
        idle();
    }

    /** A date picked from the toolbar reloads the buckets as the server ages them on that date. */
    @Test
    public void summaryForAPickedDateShowsTheServersBuckets() throws Exception {
        Calendar later = Calendar.getInstance();
        // Picks a date 75 days ahead, so the server ages the open invoices further than today.
        later.add(Calendar.DAY_OF_MONTH, 75);
        // The as-of menu item shows the date picker dialog fragment tagged asofdate.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_asof_date));
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("asofdate")).getDialog();
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        // Confirming the picker is what triggers the reload for the new date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // customerType=1 asks for the ship-to summary that the first tab shows.
        JsonNode summary = get("/ar/customers/10011/summary?customerType=1&asOfDate=" + date(later.getTime()));
        // A nonzero thirty bucket keeps the bucket comparison from passing on zeros alone.
        assertTrue(summary.path("thirty").asDouble() > 0);
        assertBuckets(R.id.st_list_view, summary);
        // The toolbar menu title shows the picked date in NumberFormatter's format.
        assertEquals(NumberFormatter.formatDate(later.getTime()),
                ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.menu_asof_date).getTitle().toString());
        // The label names come from the server: index 2 of arBucketNames is the thirty bucket's
        // label.
        assertEquals(summary.path("arBucketNames").get(2).asText(), text(R.id.st_list_view, 1, R.id.thirty_label));
    }

    /** The bill-to tab asks for the bill-to account, which holds the invoices of both ship-tos. */
    @Test
    public void billToTabShowsTheBillToSummary() throws Exception {
        String today = date(new Date());
        assertBuckets(R.id.st_list_view, get("/ar/customers/10011/summary?customerType=1&asOfDate=" + today));

        ((TabHost) page.getView().findViewById(R.id.tab_view)).setCurrentTab(1);
        JsonNode billTo = get("/ar/customers/10011/summary?customerType=2&asOfDate=" + today);
        assertBuckets(R.id.bt_list_view, billTo);
        // The two totals differ because the bill-to account covers the invoices of both ship-tos.
        assertFalse(text(R.id.st_list_view, 1, R.id.total_value).equals(text(R.id.bt_list_view, 1, R.id.total_value)));
    }

    /**
     * Only the balances row opens the open invoices of the shown account as of the shown date; an
     * invoice opens its order detail.
     */
    @Test
    public void balancesRowOpensTheArInvoices() throws Exception {
        ListView list = page.getView().findViewById(R.id.st_list_view);
        // Waits until the summary row is loaded before clicking.
        waitFor(() -> list.getAdapter().getItem(1) != null);
        // Clicking row 3 leaves the inquiry page as the current page.
        list.performItemClick(null, 3, list.getAdapter().getItemId(3));
        idle();
        assertTrue(activity.getPageNavigator().getCurrentPage() == page);
        // Clicking row 1, the balances row, opens an order search.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        idle();
        assertTrue(activity.getPageNavigator().getCurrentPage() instanceof OrderSearchPage);

        List<String> expected = new ArrayList<>();
        // The server's AR invoice list for the ship-to as of today is the expected content and
        // order of the opened list.
        for (JsonNode order : get("/sales/customers/10011/orders?ordertype=4&arCustType=1&arAsOfDate=" + date(new Date())).path("orders")) {
            expected.add(order.path("orderReleaseId").asText());
        }
        assertTrue(expected.contains("S1000080.001"));
        waitFor(() -> invoices().equals(expected));
        // S1000072.001 is not in the opened list.
        assertFalse(invoices().contains("S1000072.001"));
        ListView inv = activity.getPageNavigator().getCurrentPage().getView().findViewById(R.id.list_view);
        // Clicking the first invoice opens its order detail.
        inv.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.getPageNavigator().getCurrentPage() instanceof OrderDetailFragment);
    }

    private void assertBuckets(int listId, JsonNode summary) {
        for (int i = 0; i < BUCKETS.length; i++) {
            // Each expected value is formatted as currency the way the page is checked to show it.
            String expected = NumberFormatter.formatCurrency(summary.path(BUCKETS[i]).asDouble());
            int value = VALUES[i];
            // Polls until the value arrives, because the summary loads asynchronously.
            waitFor(() -> expected.equals(text(listId, 1, value)));
        }
    }

    private String text(int listId, int row, int viewId) {
        ListView list = page.getView().findViewById(listId);
        // Asking the adapter for a row view with no view to reuse builds it fresh, so the check
        // does not depend on the list's layout.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    private List<String> invoices() {
        List<String> ids = new ArrayList<>();
        ListView list = activity.getPageNavigator().getCurrentPage().getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Order) list.getItemAtPosition(i)).getOrderReleaseId());
        }
        return ids;
    }

    private static String date(Date date) throws Exception {
        // The formatted date is URL-encoded before it goes into a query string.
        return URLEncoder.encode(NumberFormatter.formatDate(date), "UTF-8");
    }

    /** What the stand-in server answers jsmith's session for an account-API path. */
    private JsonNode get(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.get().getAccountApiUrl() + path).openConnection();
        // The server issues a bearer token for JSMITH, so the direct call sees the same account
        // data as the signed-in page.
        http.setRequestProperty("Authorization", "Bearer " + server.get().issueToken("JSMITH"));
        try {
            return new ObjectMapper().readTree(http.getInputStream());
        } finally {
            http.disconnect();
        }
    }
}
