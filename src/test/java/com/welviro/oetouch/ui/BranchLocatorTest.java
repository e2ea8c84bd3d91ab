/*
 * Tests the branch list page inside a signed-in MainActivity. Fine location is granted and a GPS
 * fix is set before sign-in, so the page sorts by distance from its first load. The tests work
 * through whatever page is current: search() types into the search field and fires an IME search
 * action, names() reads Branch rows from the list, and a list click opens the detail page. setUp
 * waits until all three branches are listed, so every test starts from the full, sorted list.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.model.Branch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The branch locator against the stand-in server's branches (Houston Central, Austin North, San
 * Antonio), with the device location from Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchLocatorTest {
    @Rule
    public final TestServer server = new TestServer();
    private MainActivity activity;
    private LocationManager locations;

    @Before
    public void openBranches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the granted permission and an enabled GPS provider, the page would get no
        // location to sort by.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known position is set before the page opens, so the first sort starts from it;
        // it gives the first order asserted below.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(29.43, -98.49));

        activity = SignedInApp.signIn("jsmith", "password1").get();
        // The branch list is pushed onto the navigator from the current page, not opened through
        // the drawer.
        activity.getPageNavigator().pushFromCurrent(new BranchListFragment());
        // Branches load asynchronously, so the test waits until all three are shown.
        waitFor(() -> names().size() == 3);
    }

    /** Nearest first from the last known position, then again from a new fix. */
    @Test
    public void branchesComeSortedByDistanceFromTheLocation() {
        assertEquals(Arrays.asList("San Antonio", "Austin North", "Houston Central"), names());

        // A new fix re-sorts the list once the main looper runs.
        shadowOf(locations).simulateLocation(at(29.76, -95.37));
        idle();
        assertEquals(Arrays.asList("Houston Central", "Austin North", "San Antonio"), names());
        // The nearest branch, at the fix's own coordinates, shows 0.0 mi, while a branch farther
        // than 100 mi shows a capped label instead of a number.
        assertEquals("0.0 mi", text(list().getAdapter().getView(0, null, list()), R.id.dist_view));
        assertEquals("Over 100 mi", text(list().getAdapter().getView(1, null, list()), R.id.dist_view));
    }

    /** A typed city prefix keeps the branches of that city; clearing it goes back to distance order. */
    @Test
    public void cityFilterNarrowsTheBranches() {
        // The filter ignores case and matches the start of the city: "aus" keeps only Austin
        // North.
        search("aus");
        assertEquals(Arrays.asList("Austin North"), names());

        search("Dallas");
        // A city with no branches leaves the list empty, not unfiltered.
        assertEquals(new ArrayList<String>(), names());

        // A query of spaces only counts as no filter, so the distance order returns.
        search(" ");
        assertEquals(Arrays.asList("San Antonio", "Austin North", "Houston Central"), names());
    }

    @Test
    public void branchDetailDialsTheBranch() {
        // Robolectric's package manager resolves ACTION_DIAL only after an activity is registered
        // for it.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        search("aus");

        // Row 0 is the only row left after the filter. Tapping it pushes the detail page for that
        // branch.
        list().performItemClick(null, 0, 0);
        idle();
        BasePageFragment detail = activity.getPageNavigator().getCurrentPage();
        assertTrue(detail instanceof BranchDetailFragment);
        assertEquals("Austin North", text(detail.getView(), R.id.name_view));
        // The address lines are joined with newlines, with city, state and ZIP on the last line.
        assertEquals("8800 Research Blvd\nSuite 100\nAustin, TX 78758", text(detail.getView(), R.id.addr_view));

        detail.getView().findViewById(R.id.phone_card).performClick();
        // Robolectric records the started intent instead of launching it; its tel: URI carries the
        // branch phone number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:512-555-0200", dial.getDataString());
    }

    /**
     * The search runs on the editor's search action, not on each change to the text.
     */
    private void search(String text) {
        TextView input = activity.getPageNavigator().getCurrentPage().getView().findViewById(R.id.search_text_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return activity.getPageNavigator().getCurrentPage().getView().findViewById(R.id.list_view);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        BasePageFragment page = activity.getPageNavigator().getCurrentPage();
        // Stops at once when the current page is not the branch list or has no view yet, and
        // returns an empty list. That lets waitFor call it while the page is still loading.
        for (int i = 0; page instanceof BranchListFragment && page.getView() != null && i < list().getCount(); i++) {
            names.add(((Branch) list().getItemAtPosition(i)).getName());
        }
        return names;
    }

    /**
     * Each fix is stamped with the current time.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
