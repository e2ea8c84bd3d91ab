/*
 * Signs in against the test server and opens the drawer's pages (videos, photos, help and
 * settings), checking the rows they show and the intents they start. fromDrawer fires a navigation
 * menu item and returns the page that becomes current, while listOf and text read that page's
 * views. signIn discards the activities started during sign-in, so later getNextStartedActivity
 * calls see only the pages' own starts. The photo test also points external storage at a temporary
 * folder and registers a camera app, so the capture intent resolves.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.managers.YouTubeInfoManager;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.oetouch.ui.views.CheckableActionListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's media pages against the stand-in server: videos, photos, help and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPagesTest {
    /** PhotoStore names a photo by the second it is made in. */
    private static final SimpleDateFormat PHOTO_NAME = new SimpleDateFormat("yyyyMMdd_HHmmss");
    @Rule
    public final TestServer server = new TestServer();
    private OETApplication app;
    private ActivityController<MainActivity> main;
    /**
     * A fresh folder for each test, used as external storage by the photo test and deleted after
     * it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        app = (OETApplication) RuntimeEnvironment.getApplication();
        SignedInApp.resetSingletons();
    }

    /** Each row shows what the stand-in's YouTube video details gave; a tap plays the video. */
    @Test
    public void videoListShowsVideoDetailsAndPlaysOne() {
        // No customer id is passed, so no customer is picked for this user.
        signIn("jsmith", "password1", null);
        ListView list = listOf(fromDrawer(R.id.drawer_videos, VideoListFragment.class));
        // Video details arrive asynchronously, and three rows are expected once they have.
        waitFor(() -> list.getAdapter().getCount() == 3);

        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Save lists of the items you buy often.", text(row, R.id.vid_desc_view));
        // A length of an hour or more is shown with hours; a shorter one, as in row 0, is shown
        // with minutes.
        assertEquals("1:02:00 hours", text(row, R.id.vid_time_view));
        assertEquals("3:25 minutes", text(list.getAdapter().getView(0, null, list), R.id.vid_time_view));

        // Position and id are both 2, the row whose video id must appear in the vnd.youtube: Uri
        // that is started.
        list.performItemClick(row, 2, 2);
        assertEquals(Uri.parse("vnd.youtube:oetDemo0003"), shadowOf(app).getNextStartedActivity().getData());
    }

    /** A URL without a v= id is dropped; a video the details don't know (HTTP 404) is skipped. */
    @Test
    public void videosWithoutIdOrDetailsAreLeftOut() throws Exception {
        // The embed URL has no v= parameter and is dropped. The watch URL's id ends before the t
        // parameter. The last id gets an HTTP 404 from the details and is skipped, which leaves
        // one video.
        List<VideoInfo> videos = YouTubeInfoManager.fetchVideoInfo(app, Arrays.asList("https://www.youtube.com/embed/oetDemo0001",
                "https://www.youtube.com/watch?v=oetDemo0002&t=5", "https://www.youtube.com/watch?v=gone"));
        assertEquals(1, videos.size());
        assertEquals("Checkout Walkthrough", videos.get(0).getTitle());
        // Lengths under an hour are formatted as m:ss minutes.
        assertEquals("5:02 minutes", videos.get(0).getVideoLength());
    }

    /** A photo from the camera app is listed, opened, e-mailed to the feedback address and marked sent. */
    @Test
    public void capturedPhotoIsListedOpenedAndEmailed() throws Exception {
        signIn("jsmith", "password1", null);
        // shared storage as on a device: Pictures lies in the external storage directory
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the storage directory and the public directory point at the temporary folder, so
        // Pictures is created inside it and removed along with it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        camera.isDefault = true;
        // A default activity for ACTION_IMAGE_CAPTURE is registered, so the new-photo item's
        // capture intent resolves to an app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PhotoHistoryPage history = fromDrawer(R.id.drawer_photos, PhotoHistoryPage.class);
        ShadowActivity activity = shadowOf(main.get());

        // the camera app writes its picture to the content Uri it is handed, and returns in a
        // later second, so that the downsized copy gets a name of its own
        activity.clickMenuItem(R.id.menu_new_photo);
        ShadowActivity.IntentForResult capture = activity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app hands the camera a content Uri, so the test writes the picture through the
        // content resolver.
        assertEquals("content", output.getScheme());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            // A blank 1280 by 960 image is written as a JPEG at quality 90.
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Loops until the current second no longer formats to a string contained in the output
        // Uri's name.
        waitFor(() -> !output.getLastPathSegment().contains(PHOTO_NAME.format(new Date())));
        activity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Returning RESULT_OK makes the app store the photo and open its details page.
        waitFor(() -> main.get().getPageNavigator().getCurrentPage() instanceof PhotoDetailsFragment);

        // stored[0] receives the taken time and stored[1] the sent time, which stays 0 until the
        // photo is e-mailed.
        long[] stored = new long[2];
        String path = photoRow(stored);
        // The row's uri is a file Uri, and the file it names must exist.
        assertTrue(new File(Uri.parse(path).getPath()).exists());
        assertEquals(0, stored[1]);
        idle();
        // The page title is the taken-time message, with the stored time formatted by
        // NumberFormatter.
        assertEquals(app.getString(R.string.msg_taken_time, NumberFormatter.formatDate(new Date(stored[0]))),
                text(main.get().getPageNavigator().getCurrentPage().getView(), R.id.title_view));

        activity.clickMenuItem(R.id.menu_send_email);
        ShadowActivity.IntentForResult email = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, email.intent.getAction());
        // The send intent must address the feedback account and attach the photo, and the attached
        // stream must give at least one byte.
        assertArrayEquals(new String[] {"feedback@demo-supply.example"}, email.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri stream = email.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(app.getContentResolver().openInputStream(stream).read() >= 0);
        activity.receiveResult(email.intent, Activity.RESULT_OK, null);
        // The app records a sent time only after the mail app returns, so the row is re-read until
        // stored[1] becomes positive.
        waitFor(() -> {
            photoRow(stored);
            return stored[1] > 0;
        });

        // back on the list, the one photo shows as sent
        main.get().onBackPressed();
        // Going back must return to the very history page that the drawer opened, and its list
        // must hold only this photo.
        waitFor(() -> main.get().getPageNavigator().getCurrentPage() == history && listOf(history).getAdapter().getCount() == 1);
        ListView list = listOf(history);
        String notSent = app.getString(R.string.msg_not_sent);
        // The sent column shows the not-sent text until the list picks up the new sent time.
        waitFor(() -> !text(list.getAdapter().getView(0, null, list), R.id.sent_time_view).equals(notSent));

        // a checked row is deleted with its file
        CheckableActionListView checkable = (CheckableActionListView) list;
        checkable.setItemChecked(0, true);
        // The delete action is called directly with the checked indexes rather than through a
        // menu.
        history.onCheckableActionClick(R.id.menu_delete, checkable.getCheckedIndexes());
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Deleting the row must also remove the file its uri pointed at.
        assertFalse(new File(Uri.parse(path).getPath()).exists());
    }

    /** The help page lists the account's custom help pages and opens the one tapped. */
    @Test
    public void helpPageListsServerPagesAndOpensOne() {
        signIn("jsmith", "password1", null);
        ListView list = listOf(fromDrawer(R.id.drawer_help, HelpPage.class));
        // The custom help pages come from the server, and three rows are expected.
        waitFor(() -> list.getAdapter().getCount() == 3);

        View row = list.getAdapter().getView(1, null, list);
        // Each row is a bare TextView showing the page's name.
        assertEquals("ordering", ((TextView) row).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tap starts ACTION_VIEW on the server's help page for that name, so the Uri ends in
        // the page name.
        assertTrue(view.getDataString().endsWith("/innovo/api/oetouch/customhelppages/ordering"));
    }

    /** A salesperson turns on "hide pricing" on the settings page: a product page then hides its prices. */
    @Test
    public void hidePricingHidesPricesOnAProductPage() {
        // The salesperson signs in with customer 10031 already picked, which skips the customer
        // picker.
        signIn("rjones", "password3", "10031");
        ListView settings = listOf(fromDrawer(R.id.drawer_settings, SettingsFragment.class));
        View row = settings.getAdapter().getView(0, null, settings);
        assertEquals(app.getString(R.string.title_hide_prc), text(row, R.id.title_view));
        // The first settings row is hide pricing, and clicking its switch turns it on.
        row.findViewById(R.id.switch_view).performClick();

        ProductDetailPage product = new ProductDetailPage();
        // Only a product id is given; the other two arguments are null.
        product.setProduct("BV-050-SW", null, null);
        main.get().getPageNavigator().pushPage(product);
        idle();
        ListView rows = listOf(product);
        // Product details load in the background, so at first the adapter may be missing or empty.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        int priceRows = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            long kind = rows.getAdapter().getItemId(i);
            if (kind == 3 || kind == 5) { // the sell and list price rows
                View price = rows.getAdapter().getView(i, null, rows);
                // The hidden label replaces the amount in text1, and text2 is gone.
                assertEquals(app.getString(R.string.hidden_price_label), text(price, android.R.id.text1));
                assertEquals(View.GONE, price.findViewById(android.R.id.text2).getVisibility());
                priceRows++;
            }
        }
        // Fails if no row had kind 3 or 5, so an empty check cannot pass.
        assertTrue(priceRows > 0);
    }

    /** Whatever is stored, a customer user gets the default settings. */
    @Test
    public void customerUsersGetDefaultSettings() {
        signIn("jsmith", "password1", null);
        SalespersonSettings stored = new SalespersonSettings();
        stored.setHidePricing(true);
        stored.setScanAsDescription(true);
        // Both flags are saved as on, yet loading the settings as a customer user returns both
        // off.
        SalespersonPrefs.saveSettings(app, stored);

        SalespersonPrefs settings = SalespersonPrefs.loadSettings(app);
        assertFalse(settings.hidesPrice());
        assertFalse(settings.isInlineSearch());
    }

    // ----- helpers

    /** Reads the one stored photo's taken and sent times into times; returns its file Uri. */
    private String photoRow(long[] times) {
        try (Cursor cursor = app.getContentResolver().query(OetContract.Photos.CONTENT_URI,
                new String[] {"uri", "taken_time", "sent_time"}, null, null, null)) {
            // Fails unless exactly one photo row exists. The times go into the caller's array
            // because the return value is the uri.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            times[0] = cursor.getLong(1);
            times[1] = cursor.getLong(2);
            return cursor.getString(0);
        }
    }

    /** The page the drawer's item opens. */
    private <T extends BasePageFragment> T fromDrawer(int itemId, Class<T> type) {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        // The cast throws ClassCastException if a different page opened.
        return type.cast(main.get().getPageNavigator().getCurrentPage());
    }

    private static ListView listOf(BasePageFragment page) {
        return (ListView) page.getView().findViewById(R.id.list_view);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Signs in; a salesperson then gets the given customer, as the customer picker gives it. */
    private void signIn(String username, String password, String customerId) {
        main = SignedInApp.signIn(username, password, customerId);
        // Each call removes one started activity, and the loop stops once none is left.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the sign-in screen's own starts are of no interest to the pages' tests
        }
    }
}
