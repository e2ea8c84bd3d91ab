/*
 * Exercises MainActivity's product pages in Robolectric against TestServer's catalogue. Each test
 * signs in as one of the server's users and reaches a page through the navigator, a row click or a
 * search. Searches follow the device's route: an intent builds ProductSearchActivity, whose start
 * of MainActivity is caught and handed to the existing MainActivity controller through newIntent.
 * Assertions poll with waitFor over rows(), which reduces adapter items to product numbers,
 * promotion descriptions or toString text, and over cartLines(), read from the cart table. main
 * and activity are set by the sign-in step, which every test runs before any helper.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.SalespersonSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.cartLines;
import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.shows;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static com.welviro.oetouch.ui.SignedInApp.waitForContent;
import static com.welviro.oetouch.ui.SignedInApp.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product pages against the stand-in server's catalogue: categories, search, detail, branch
 * stock, promotions, the add-item pages and the product pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductPagesTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets its own TestServer.
     */
    @Rule
    public final TestServer server = new TestServer();
    /**
     * The controller is kept because searches deliver their intent to the running activity through
     * main.newIntent.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Test
    public void browseACategoryDownToItsProducts() throws Exception {
        signIn("jsmith", "password1");
        activity.getPageNavigator().pushFromCurrent(new ProductCategoryPage());
        // The top-level categories appear in the order the server gives them.
        waitFor(() -> rows().equals(Arrays.asList("Plumbing", "Electrical", "Safety & Supplies")));

        // click finds the row by its text, so it depends on rows() giving category text through
        // toString.
        click("Plumbing");
        waitFor(() -> rows().equals(Arrays.asList("Pipe & Tube", "Fittings & Valves", "Water Heaters & Fixtures")));
        click("Fittings & Valves");

        // a leaf category lists its products, in the user's category sort (by description)
        waitFor(() -> page() instanceof ProductSearchPage && rows().size() == 2);
        assertEquals(Arrays.asList("BV-050-SW", "CPF-050-EL"), rows());
        // On a category listing, the search label shows the category's name instead of a search
        // text.
        assertEquals("Fittings & Valves", text(R.id.search_text_label));
    }

    @Test
    public void searchByTextPagesOnAndSorts() throws Exception {
        signIn("jsmith", "password1");
        search("e");
        // the first page of the twelve products, most popular first (jsmith's sort)
        waitFor(() -> page() instanceof ProductSearchPage && rows().size() == 10);
        // PVC-075-10 is first under jsmith's popularity sort.
        assertEquals("PVC-075-10", rows().get(0));

        // the list's last row asks for the next page, which is added below the first
        ((ProductSearchPage) page()).onLoadMore();
        waitFor(() -> rows().size() == 12);
        // The count label reports the total, 12, not the rows loaded so far.
        assertEquals("12 products found", text(R.id.search_count_label));

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        idle();
        DialogFragment sort = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sort-by");
        // Picking the fifth sort choice reloads from the first page. The list drops back to 10
        // rows, led by WR-12-2-250.
        shadowOf((AlertDialog) sort.getDialog()).clickOnItem(4);
        waitFor(() -> rows().size() == 10 && rows().get(0).equals("WR-12-2-250"));
        assertEquals(Arrays.asList("WR-12-2-250", "CPF-050-EL", "BX-4SQ-MET"), rows().subList(0, 3));
    }

    @Test
    public void openAProductAndAddItToTheCartWithAQuantity() throws Exception {
        signIn("jsmith", "password1");
        search("ball valve");
        waitFor(() -> rows().equals(Arrays.asList("BV-050-SW")));
        click("BV-050-SW");
        waitFor(() -> page() instanceof ProductDetailPage && list().getCount() > 0);

        // its price row shows the quantity breaks
        click(detailRow(3));
        idle();
        DialogFragment breaks = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("qty-breaks");
        // This product has a single quantity break.
        assertEquals(1, ((ListView) breaks.getDialog().findViewById(R.id.list_view)).getAdapter().getCount());
        // The breaks dialog is dismissed before the quantity field is used.
        breaks.dismiss();

        // no quantity, no line
        ((EditText) view(R.id.qty_field)).setText("0");
        view(R.id.add_to_cart_button).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg") != null);
        assertEquals(new ArrayList<String>(), cartLines());

        ((EditText) view(R.id.qty_field)).setText("3");
        ((Spinner) view(R.id.uom_picker)).setSelection(1);
        view(R.id.add_to_cart_button).performClick();
        waitFor(() -> cartLines().equals(Arrays.asList("BV-050-SW 3 bx")));
    }

    /**
     * Camera scans with "Scan as description" off: a cancelled scan leaves a page that still
     * sorts, a known code adds its product to the cart, an unknown one leads to the add-item page.
     */
    @Test
    public void aScannedProductIsAddedAndAnUnknownNumberLeadsToTheAddItemPage() throws Exception {
        signIn("jsmith", "password1");
        // the search's "Scan Using Camera" suggestion
        search(new Intent(ProductSearchActivity.ACTION_SCAN_BARCODE));
        // The scan suggestion starts BarcodeCaptureActivity for a result, which the shadow
        // records.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // After a cancelled scan, the sort menu still opens its "sort-by" dialog.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("sort-by") != null);

        search(new Intent(ProductSearchActivity.ACTION_SCAN_BARCODE));
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A code that matches a product adds it straight to the cart with quantity 1.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new BarcodeResult("012345000077").toIntent());
        waitFor(() -> cartLines().equals(Arrays.asList("TFT-WAX-3 1 ea")));

        search(new Intent(ProductSearchActivity.ACTION_SCAN_BARCODE));
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An unknown code opens a detail page whose add-item button is visible.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new BarcodeResult("99887766").toIntent());
        waitFor(() -> page() instanceof ProductDetailPage && view(R.id.add_nonstock_btn).getVisibility() == View.VISIBLE);
        view(R.id.add_nonstock_btn).performClick();
        waitFor(() -> page() instanceof ProductActionPage);
        // The add-item page carries the scanned code as its description.
        assertEquals("99887766", text(R.id.desc_field));

        view(R.id.add_to_cart_button).performClick();
        // The new line is stored under the product id "***ProductNotFound***" with the unit "EA",
        // after the earlier line.
        waitFor(() -> cartLines().equals(Arrays.asList("TFT-WAX-3 1 ea", "***ProductNotFound*** 1 EA")));
    }

    /** With "Scan as description" on, a camera scan over shown results searches the barcode in their place. */
    @Test
    public void aScanAsDescriptionReplacesTheShownResults() throws Exception {
        // The three-argument sign-in gives the salesperson rjones customer 10011, as the customer
        // picker would.
        main = SignedInApp.signIn("rjones", "password3", "10011");
        activity = main.get();
        SalespersonSettings settings = new SalespersonSettings();
        settings.setScanAsDescription(true);
        // The setting is saved before the scan, so this scan is taken as a description search.
        SalespersonPrefs.saveSettings(activity, settings);
        search("copper");
        waitFor(() -> page() instanceof ProductSearchPage && rows().size() == 3);

        search(new Intent(ProductSearchActivity.ACTION_SCAN_BARCODE));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanned text becomes the search text, so BV-050-SW replaces the three copper
        // results.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new BarcodeResult("BV-050-SW").toIntent());
        waitFor(() -> rows().equals(Arrays.asList("BV-050-SW")));
    }

    @Test
    public void branchStockListsTheBranchesWithTheDefaultBranchFirst() throws Exception {
        signIn("kbrown", "password2");
        openProduct("PVC-075-10");
        // detailRow(4) is the availability row, which opens the branch list.
        click(detailRow(4));
        waitFor(() -> page() instanceof BranchAvailPage && list().getCount() == 3);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            names.add(((BranchAvail) list().getItemAtPosition(i)).getName());
        }
        assertEquals(Arrays.asList("Austin North", "Houston Central", "San Antonio"), names);
        View first = list().getAdapter().getView(0, null, list());
        assertEquals("*Austin North", ((TextView) first.findViewById(R.id.name_view)).getText().toString());
        assertEquals("35 ea", ((TextView) first.findViewById(R.id.qty_view)).getText().toString());
    }

    @Test
    public void aPromotionListsItsProductsWithTheirPictures() throws Exception {
        signIn("jsmith", "password1");
        // The promotion list is pushed over the current page, as the category page is.
        activity.getPageNavigator().pushFromCurrent(new PromoListPage());
        waitFor(() -> rows().equals(Arrays.asList("LED Lighting Event", "Spring Plumbing Savings")));

        click("Spring Plumbing Savings");
        // Clicking a promotion opens a search page with its products in the order the server lists
        // them.
        waitFor(() -> page() instanceof ProductSearchPage && rows().size() == 3);
        assertEquals(Arrays.asList("PVC-075-10", "BV-050-SW", "PVC-100-10"), rows());
        assertEquals("Spring Plumbing Savings", text(R.id.search_text_label));

        // the row's thumbnail is the server's picture of the product (a solid #E8E8E8 square)
        ImageView image = list().getAdapter().getView(0, null, list()).findViewById(R.id.prod_img_view);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) == 0xFFE8E8E8);
    }

    /** Only a text search that found nothing offers adding the item, prefilled with the text. */
    @Test
    public void anEmptyTextSearchOffersTheAddItemPage() throws Exception {
        signIn("jsmith", "password1");
        search("unobtainium");
        waitFor(() -> page() instanceof ProductSearchPage && view(R.id.add_nonstock_btn).getVisibility() == View.VISIBLE);
        // With no results, the count label shows the no_products_found text.
        assertEquals(activity.getString(R.string.no_products_found), text(R.id.search_count_label));

        view(R.id.add_nonstock_btn).performClick();
        waitFor(() -> page() instanceof AddNonstockPage);
        assertEquals("unobtainium", text(R.id.desc_field));
    }

    /** A number that is not found is offered as an item only when it was scanned. */
    @Test
    public void anUnknownNumberOpenedWithoutAScanIsAnError() throws Exception {
        signIn("jsmith", "password1");
        ProductDetailPage detail = new ProductDetailPage();
        // The product is set without barcode data, so an unknown number gives the error view, not
        // the add-item offer.
        detail.setProduct("NO-SUCH-ITEM", null, null);
        activity.getPageNavigator().pushFromCurrent(detail);
        String error = activity.getString(R.string.msg_unknown_error);
        // The error view appears after a delay on the looper's clock, which waitForContent
        // advances.
        waitForContent(() -> page() == detail && shows(detail.getView(), error));
        assertEquals(View.GONE, view(R.id.add_nonstock_btn).getVisibility());
    }

    // ----- helpers

    private void signIn(String user, String password) throws Exception {
        // The two-argument sign-in gives no customer id, so it waits for the user's own ship-to.
        main = SignedInApp.signIn(user, password);
        activity = main.get();
    }

    /** A toolbar search: the searchable activity hands the text to MainActivity. */
    private void search(String text) {
        // The text goes in SearchManager.QUERY, the extra a searchable activity reads.
        search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
    }

    private void search(Intent intent) {
        // Only create() runs: that is enough for ProductSearchActivity to start MainActivity. The
        // started intent is then delivered to the existing main.
        Robolectric.buildActivity(ProductSearchActivity.class, intent).create();
        main.newIntent(waitForStartedActivity(MainActivity.class));
        idle();
    }

    private void openProduct(String productId) {
        ProductDetailPage detail = new ProductDetailPage();
        detail.setProduct(productId, null, null);
        activity.getPageNavigator().pushFromCurrent(detail);
        // The page counts as loaded once the navigator shows it and its list has rows.
        waitFor(() -> page() == detail && list().getCount() > 0);
    }

    private BasePageFragment page() {
        return activity.getPageNavigator().getCurrentPage();
    }

    private <T extends View> T view(int id) {
        return page().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ListView list() {
        return view(R.id.list_view);
    }

    /** The list's rows: products by number, other items by their text. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // With no page or view yet, this returns an empty list so the call can be polled.
        if (page() != null && page().getView() != null) {
            ListAdapter adapter = list().getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof Product) {
                    rows.add(((Product) item).getProductId());
                } else if (item != null) {
                    // Promotions show by description; other items, such as categories, by
                    // toString.
                    rows.add(item instanceof com.welviro.oetouch.model.PromoInfo
                            ? ((com.welviro.oetouch.model.PromoInfo) item).getDescription() : item.toString());
                }
            }
        }
        return rows;
    }

    private void click(String row) {
        // indexOf gives -1 for text not in the list, and the click at -1 then fails in the
        // adapter.
        click(rows().indexOf(row));
    }

    private void click(int position) {
        ListView list = list();
        // A fresh row view stands in as the clicked view, with the adapter's id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The position of a product detail row of the given kind (3 price, 4 availability). */
    private int detailRow(int kind) {
        // Rows are matched by adapter item id, which marks the row's kind whatever its position.
        // An AssertionError is thrown when no row has that id.
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getAdapter().getItemId(i) == kind) {
                return i;
            }
        }
        throw new AssertionError("no row " + kind);
    }
}
