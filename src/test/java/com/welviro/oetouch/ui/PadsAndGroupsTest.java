/*
 * Drives the quick pad, reorder pad and product group pages in Robolectric against TestServer.
 * Before each test the cart is emptied and a fresh sign-in runs. Each test moves through the
 * activity's page navigator and acts on views and dialogs found by id or fragment tag. It then
 * polls with waitFor until the list rows or the cart table match. The private helpers all work on
 * the navigator's current page, so they only make sense once a navigation has settled (each
 * navigating helper idles the looper for that). rows() reduces the adapter's items to product
 * numbers or group names, and tap and actionItem reproduce row touches and action-mode menu picks.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.managers.CartManager2;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.views.ActionModeSupport;
import com.welviro.oetouch.ui.views.CheckableActionListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.cartLines;
import static com.welviro.oetouch.ui.SignedInApp.field;
import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static com.welviro.oetouch.ui.SignedInApp.waitForContent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quick pad, the reorder pad and the product groups against the stand-in server: each is a way
 * of putting lines into the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class PadsAndGroupsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own TestServer
     * through this rule.
     */
    @Rule
    public final TestServer server = new TestServer();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The cart is cleared before signing in because the assertions compare cartLines() with
        // exact lists, not with additions to what was there.
        CartManager2.clear();
        // get() returns the MainActivity once sign-in has finished and the activity has been
        // brought back to the resumed state.
        activity = SignedInApp.signIn("jsmith", "password1").get();
    }

    @Test
    public void quickPadNumbersBecomeCartLines() {
        drawer(PageId.QuickPad);
        enterNumber("BV-050-SW");
        // Search results arrive from a background server call, so the row list is polled rather
        // than read once.
        waitFor(() -> rows().equals(Arrays.asList("BV-050-SW")));

        // the quantity is set in the picker dialog
        row(0).findViewById(R.id.edit_qty_btn).performClick();
        // Idling lets the dialog fragment's transaction commit, so the lookup by tag
        // "QTY_PICKER_DLG" finds it.
        idle();
        DialogFragment picker = dialog("QTY_PICKER_DLG");
        ((EditText) picker.getDialog().findViewById(R.id.qty_input)).setText("4");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // "PVC" fits two products: the one picked on the search page joins the pad
        enterNumber("PVC");
        waitFor(() -> page() instanceof QuickPadSearchPage && rows().size() == 2);
        // indexOf finds where PVC-100-10 sits among the two results. false taps away from the
        // check box, so the row is picked rather than selected.
        tap(rows().indexOf("PVC-100-10"), false);
        // the pick goes back to the quick pad list, which shows it
        waitFor(() -> page() instanceof QuickPadListPage && rows().equals(Arrays.asList("PVC-100-10", "BV-050-SW")));
        shadowOf(activity).clickMenuItem(R.id.menu_add_to_cart);
        waitFor(() -> CartManager2.getCount() == 0);
        // cartLines() orders by _id, that is by insertion, so BV-050-SW with its picked quantity 4
        // comes first even though the pad showed it second.
        assertEquals(Arrays.asList("BV-050-SW 4 ea", "PVC-100-10 1 ea"), cartLines());
    }

    @Test
    public void reorderPadQuantitiesGoIntoTheCart() {
        drawer(PageId.ReorderPad);
        // More than two rows are needed because rows 0, 1 and 2 are all touched below.
        waitFor(() -> rows().size() > 2);
        String first = rows().get(0), second = rows().get(1);
        TextView lastSale = row(0).findViewById(R.id.last_sale_view);
        assertEquals(true, lastSale.getText().toString().startsWith("Last ordered: "));

        // row() builds a fresh row view on each call, and its buttons act on the adapter's item,
        // so each click lands on the current quantity: row 0 ends at 2 and row 1 at 1.
        row(0).findViewById(R.id.qty_up_btn).performClick();
        row(0).findViewById(R.id.qty_up_btn).performClick();
        row(1).findViewById(R.id.qty_up_btn).performClick();
        // a quantity raised and set back to 0 is no pick
        row(2).findViewById(R.id.qty_up_btn).performClick();
        row(2).findViewById(R.id.qty_down_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_add_to_cart);
        waitFor(() -> cartLines().size() == 2);
        // Only the prefix is compared because the unit varies by product. For example, "BV-050-SW
        // 2 ea".substring(0, 9 + 2) gives "BV-050-SW 2", covering the space and a one-digit
        // quantity.
        assertEquals(first + " 2", cartLines().get(0).substring(0, first.length() + 2));
        assertEquals(second + " 1", cartLines().get(1).substring(0, second.length() + 2));
    }

    @Test
    public void aGroupIsMadeFilledRenamedOrderedAndDeleted() {
        drawer(PageId.Groups);
        // The fragment is kept so that later waits can check that popping back returns this same
        // page instance.
        BasePageFragment groups = page();
        waitFor(() -> rows().equals(Arrays.asList("Shop Restock")));

        // The button opens the "new_group" name dialog, which enterText fills and confirms.
        view(R.id.add_grp_btn).performClick();
        enterText("new_group", "Van Stock");
        waitFor(() -> rows().equals(Arrays.asList("Shop Restock", "Van Stock")));

        // from the product's detail page, two of it go into the new group
        ProductDetailPage detail = new ProductDetailPage();
        detail.setProduct("BV-050-SW", null, null);
        // The detail page goes on top of the group list, so popping it later returns to groups.
        push(detail);
        waitFor(() -> list().getCount() > 0);
        ((EditText) view(R.id.qty_field)).setText("2");
        view(R.id.add_to_group_button).performClick();
        idle();
        // The "SEL_PRD_GRP" dialog lists the user's groups; its two entries are Shop Restock and
        // the new Van Stock.
        ListView choices = dialog("SEL_PRD_GRP").getDialog().findViewById(R.id.list_view);
        waitFor(() -> choices.getCount() == 2);
        // Position 1, with id 1, is Van Stock, the second group.
        choices.performItemClick(null, 1, 1);
        activity.getPageNavigator().popPage();
        // The second line of the group's row counts its products, so "1 product" shows that the
        // add reached the group.
        waitFor(() -> page() == groups && ((TextView) row(1).findViewById(android.R.id.text2)).getText().toString().equals("1 product"));

        // A tap on the check box starts the list's action mode with row 1 selected, and Edit then
        // opens the "ren_group" dialog.
        tap(1, true);
        actionItem(R.id.menu_edit);
        enterText("ren_group", "Truck Stock");
        waitFor(() -> rows().equals(Arrays.asList("Shop Restock", "Truck Stock")));

        // its detail page: one more, saved before the whole group goes into the cart
        tap(1, false);
        waitFor(() -> page() instanceof ProductGroupDetailPage && rows().equals(Arrays.asList("BV-050-SW")));
        // One raise takes the item from 2 to 3, and the cart line then shows 3.
        row(0).findViewById(R.id.qty_up_btn).performClick();
        view(R.id.add_to_cart_button).performClick();
        waitFor(() -> cartLines().equals(Arrays.asList("BV-050-SW 3 ea")));
        // The adapter's item holds the raised 3, not the 2 the group was filled with.
        assertEquals(3, (int) ((ProductGroupItem) list().getItemAtPosition(0)).getQuantity());

        activity.getPageNavigator().popPage();
        waitFor(() -> page() == groups && rows().size() == 2);
        tap(1, true);
        // Delete acts on the row selected by the check-box tap, leaving only the first group.
        actionItem(R.id.menu_delete);
        waitFor(() -> rows().equals(Arrays.asList("Shop Restock")));
    }

    /** Leaving a group's page, or sorting it, saves its edited quantities; deleting items saves the ones left. */
    @Test
    public void aGroupsItemsAreSavedOnLeavingAndOnDeleting() {
        drawer(PageId.Groups);
        waitFor(() -> rows().size() == 1);
        tap(0, false);
        // The user's group holds three items, which this test edits.
        waitFor(() -> page() instanceof ProductGroupDetailPage && rows().size() == 3);
        row(0).findViewById(R.id.qty_up_btn).performClick();
        // Back leaves the detail page without any explicit save. The reopened page then shows
        // whether the raise was kept.
        activity.onBackPressed();
        waitFor(() -> page() instanceof ProductGroupListPage);

        tap(0, false);
        waitFor(() -> page() instanceof ProductGroupDetailPage && rows().size() == 3);
        // 21 is the first item's starting quantity plus the one raise made before leaving.
        assertEquals(21, (int) ((ProductGroupItem) list().getItemAtPosition(0)).getQuantity());
        // The item is remembered by number because sorting moves it.
        String first = rows().get(0);
        row(0).findViewById(R.id.qty_up_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        idle();
        shadowOf((AlertDialog) dialog("sort-by").getDialog()).clickOnItem(1);   // by description
        // After sorting by description, the edited item is second.
        waitFor(() -> rows().indexOf(first) == 1);
        // 22 is 21 plus the raise made just before sorting, so the sort kept the unsaved edit.
        assertEquals(22, (int) ((ProductGroupItem) list().getItemAtPosition(1)).getQuantity());
        // This selects the edited item, now at position 1, and deletes it. Reopening the page then
        // shows the two items left.
        tap(1, true);
        actionItem(R.id.menu_delete);
        waitFor(() -> rows().size() == 2);
        activity.onBackPressed();
        waitFor(() -> page() instanceof ProductGroupListPage);
        tap(0, false);
        waitFor(() -> page() instanceof ProductGroupDetailPage && rows().size() == 2);
    }

    /** A name with _ or ~ is refused before any request and offered again; the server refuses a taken one. */
    @Test
    public void badGroupNamesAreRefused() {
        drawer(PageId.Groups);
        waitFor(() -> rows().size() == 1);
        view(R.id.add_grp_btn).performClick();
        // The underscore makes the page show a "bad_group" dialog instead of sending the name.
        enterText("new_group", "Van_Stock");
        ((AlertDialog) dialog("bad_group").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog again = (AlertDialog) dialog("new_group").getDialog();
        // The name dialog is offered again with the refused text still in its field.
        assertEquals("Van_Stock", ((EditText) find(again.getWindow().getDecorView(), EditText.class, null)).getText().toString());

        // This differs from the existing "Shop Restock" only in case, and the refusal comes from
        // the server.
        enterText("new_group", "shop restock");
        String error = activity.getString(R.string.title_group_add_error);
        // The error view appears after a delay on the looper's clock, which waitForContent
        // advances.
        waitForContent(() -> find(page().getView(), TextView.class, error) != null);
        assertEquals(Arrays.asList("Shop Restock"), rows());
    }

    /** Picks for products a new search no longer lists are dropped, so they never reach the cart. */
    @Test
    public void reorderPadPicksFollowTheListedProducts() {
        drawer(PageId.ReorderPad);
        waitFor(() -> rows().size() > 1);
        String kept = rows().get(1);
        // Rows 0 and 1 are each raised to 1 before the search narrows the list.
        row(0).findViewById(R.id.qty_up_btn).performClick();
        row(1).findViewById(R.id.qty_up_btn).performClick();
        // Searching the kept product's number leaves only that row. The pick on the old row 0 is
        // dropped with it.
        enterNumber(kept);
        waitFor(() -> rows().equals(Arrays.asList(kept)));
        shadowOf(activity).clickMenuItem(R.id.menu_add_to_cart);
        waitFor(() -> cartLines().size() == 1);
        assertEquals(kept + " 1", cartLines().get(0).substring(0, kept.length() + 2));
    }

    // ----- helpers

    private void push(BasePageFragment page) {
        // Idling lets the push commit, so page() returns the new page.
        activity.getPageNavigator().pushFromCurrent(page);
        idle();
    }

    private void drawer(PageId pageId) {
        // Idling runs the navigation's fragment work before page() is read.
        activity.getPageNavigator().navigateToPage(pageId);
        idle();
    }

    private BasePageFragment page() {
        return activity.getPageNavigator().getCurrentPage();
    }

    private <T extends View> T view(int id) {
        // This needs a current page whose view exists; otherwise getView() yields null and the
        // lookup throws.
        return page().getView().findViewById(id);
    }

    private ListView list() {
        return view(R.id.list_view);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new, detached row each call. A row taken
        // before a change shows the old state, so callers call row() again.
        return list().getAdapter().getView(position, null, list());
    }

    /** The list's rows: products by number, groups by name. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // A missing page or view gives an empty list instead of throwing, so rows() can be polled
        // while a navigation is still under way.
        ListAdapter adapter = page() != null && page().getView() != null ? list().getAdapter() : null;
        // Items of any other type add no entry, so such lists read as shorter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Product) {
                rows.add(((Product) item).getProductId());
            } else if (item instanceof CartManager2.CartEntry) {
                rows.add(((CartManager2.CartEntry) item).product.getProductId());
            } else if (item instanceof ProductGroupItem) {
                rows.add(((ProductGroupItem) item).getId());
            } else if (item instanceof ProductGroup) {
                rows.add(((ProductGroup) item).getName());
            }
        }
        return rows;
    }

    private void enterNumber(String number) {
        EditText input = view(R.id.search_text_input);
        input.setText(number);
        // This reproduces the keyboard's search key on the input, which starts the search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private DialogFragment dialog(String tag) {
        // This returns null when no fragment has the tag; callers then fail on getDialog().
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void enterText(String tag, String text) {
        // Idling first lets the dialog opened by the previous click be committed before it is
        // looked up.
        idle();
        AlertDialog dialog = (AlertDialog) dialog(tag).getDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of the type under the given one, showing the text when one is given. */
    private static View find(View view, Class<? extends View> type, String text) {
        // This is a depth-first, pre-order search. When text is given, the match must also be
        // shown, and it is cast to TextView, so type must then be a TextView kind.
        if (type.isInstance(view) && (text == null || view.isShown() && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type, text);
        }
        return found;
    }

    /** A tap on a row, on its check box (which starts the list's action mode) or away from it. */
    private void tap(int position, boolean onCheckBox) {
        ListView list = list();
        // Both event times use uptimeMillis, the clock that MotionEvent times are measured on.
        long now = SystemClock.uptimeMillis();
        // A down event at x 0, on the check-box side, or at x 200, away from it, with y 10, comes
        // before the click so the list has the touch position of the row.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, onCheckBox ? 0 : 200, 10, 0));
        // The row view comes from row(), and the id from the adapter, as a real click would supply
        // them.
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    private void actionItem(int itemId) {
        try {
            // The action mode's menu is not the activity's options menu, so its ActionMode is
            // reached through two private fields. Any reflection failure becomes an
            // AssertionError.
            Object support = field(CheckableActionListView.class, "actionModeSupport").get(list());
            ActionMode actionMode = (ActionMode) field(ActionModeSupport.class, "actionMode").get(support);
            ((MenuBuilder) actionMode.getMenu()).performIdentifierAction(itemId, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Idling runs whatever the menu action posted, such as a dialog or a list reload.
        idle();
    }
}
