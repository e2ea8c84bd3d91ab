/*
 * Checks the entry points outside the touch screen: Bluetooth scanners reported through SktScan,
 * the scanners and pairing pages reached from settings, search suggestion actions, and a tapped
 * push notification. Each test signs in through SignedInApp and then drives MainActivity's page
 * navigator, checking the current page, the activity started or what the test server received.
 * Scanners are attached to SktScan during a test and detached in tearDown, where ScannerManager is
 * also stopped, so no scanner or listener carries into the next test.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BelvoMex.ScanAPI.SktScan;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.usgsainc.oetouch.R;
import com.welviro.TestServer;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.oetouch.push.PushNotification;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.SdkSetup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.welviro.oetouch.ui.SignedInApp.idle;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device entry points: a Bluetooth scanner (through the vendor SDK's stand-in), the scanner
 * pages reached from the settings page, the search suggestions' actions and a tapped push.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Read when the test instance is built; the Robolectric runner has already set up the
     * application by then.
     */
    private final OETApplication app = (OETApplication) RuntimeEnvironment.getApplication();
    /**
     * Each scanner has a name, a four-part version and a battery level. The first test expects the
     * page to show them as name, dotted version with a -b build, and percent.
     */
    private final SktScan.Scanner scanner = new SktScan.Scanner("Socket CHS 7Ci", new int[]{3, 4, 1, 12}, 85);
    private final SktScan.Scanner second = new SktScan.Scanner("Socket CHS 8Ci", new int[]{3, 4, 1, 12}, 60);
    @Rule
    public final TestServer server = new TestServer();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Runs after every test, including those that attached no scanner and never started the
        // manager.
        SktScan.detach(scanner);
        SktScan.detach(second);
        ScannerManager.stop();
    }

    /**
     * A scanner that comes in range shows on the scanners page; a barcode that it or a second one
     * reads is searched on the page shown, or in its toolbar's scope where the page takes none.
     */
    @Test
    public void announcedScannerIsListedAndItsBarcodeLandsInThePageSearch() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        // Bluetooth must read as on before the scanners page is built; otherwise the page shows
        // the no-Bluetooth text, as the connect test checks.
        bluetoothOn();
        ScannerConfigFragment page = openScannersPage();
        assertEquals(app.getString(R.string.scanner_none), rowsText(page));

        SktScan.attach(scanner);
        // The rows' TextViews join into the name, version 3.4.1 with build 12, and 85 percent,
        // separated by spaces.
        waitFor(() -> rowsText(page).equals("Socket CHS 7Ci 3.4.1-b12 85%"));

        SktScan.attach(second);
        // The second scanner only has to reach ScannerManager's device list; its row text is not
        // checked.
        waitFor(() -> ScannerManager.getDevices().size() == 2);

        main.get().getPageNavigator().navigateToPage(PageId.QuickPad);
        idle();
        TextView search = main.get().getPageNavigator().getCurrentPage().getView().findViewById(R.id.search_text_input);
        // On the QuickPad page a barcode from either scanner lands in the page's own search box.
        second.scan("BV-050-SW");
        waitFor(() -> search.getText().toString().equals("BV-050-SW"));

        main.get().getPageNavigator().navigateToPage(PageId.Shop);
        idle();
        // The Shop page has no search box of its own, so the barcode starts ProductSearchActivity
        // with ACTION_SEARCH and the barcode as its query.
        scanner.scan("CPT-050-L");
        Intent searched = SignedInApp.waitForStartedActivity(ProductSearchActivity.class);
        assertEquals(Intent.ACTION_SEARCH, searched.getAction());
        assertEquals("CPT-050-L", searched.getStringExtra(SearchManager.QUERY));
    }

    /** Connecting shows the pairing barcode for this device's address; with Bluetooth off only a message. */
    @Test
    public void connectPageShowsPairingBarcodeOfDeviceAddress() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        ScannerConfigFragment page = openScannersPage();
        // Bluetooth is still off here because bluetoothOn has not run in this test.
        assertEquals(app.getString(R.string.scanner_no_bt), rowsText(page));
        page.getView().findViewById(R.id.connect_btn).performClick();
        idle();
        // The error dialog is found by the tag it is shown with, and the navigator must stay on
        // the scanners page.
        DialogFragment message = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        assertEquals(app.getString(R.string.msg_enable_bt), shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
        assertTrue(main.get().getPageNavigator().getCurrentPage() instanceof ScannerConfigFragment);

        // The adapter address is set before Bluetooth is turned on, so the commands page can read
        // it when it is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        bluetoothOn();
        page.getView().findViewById(R.id.connect_btn).performClick();
        idle();
        ScannerCommandsPage commands = (ScannerCommandsPage) main.get().getPageNavigator().getCurrentPage();
        ListView steps = commands.getView().findViewById(R.id.list_view);
        // The commands page has two rows, and row 1 holds the pairing barcode.
        assertEquals(2, steps.getAdapter().getCount());
        View pairing = steps.getAdapter().getView(1, null, steps);
        // The expected text is the address set above with its colons dropped, between a fixed
        // prefix and a closing #.
        assertEquals("#FNI001122AABBCC#", ((TextView) pairing.findViewById(R.id.bc_content_view)).getText().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) pairing.findViewById(R.id.bc_image_view)).getDrawable()).getBitmap();
        // Decoding the drawn image with ZXing checks the picture itself, not only its caption.
        assertEquals("#FNI001122AABBCC#", decode(image));
    }

    /** An "Add as Comment" row puts the typed text in the cart; an order "Scan" row opens the camera. */
    @Test
    public void suggestionRowsReachTheirTargets() throws Exception {
        main = SignedInApp.signIn("jsmith", "password1");
        // The typed text travels as the intent's data Uri.
        Intent comment = new Intent("com.welviro.actions.add_as_cmt", Uri.parse("Deliver to dock 4"))
                .setClass(app, ProductSearchActivity.class);
        runSearchActivity(Robolectric.buildActivity(ProductSearchActivity.class, comment));
        // Read back from the cart provider through cartComment.
        waitFor(() -> "Deliver to dock 4".equals(cartComment()));

        Intent scan = new Intent("com.welviro.oetouch.actions.scan_barcode").setClass(app, OrderSearchActivity.class);
        runSearchActivity(Robolectric.buildActivity(OrderSearchActivity.class, scan));
        // The order search activity hands its command to MainActivity, which shows the order
        // search page and starts BarcodeCaptureActivity for a result.
        assertTrue(main.get().getPageNavigator().getCurrentPage() instanceof OrderSearchFragment);
        assertEquals(BarcodeCaptureActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The push token reaches the installation; a tapped campaign notification is tracked as an app opening. */
    @Test
    public void pushTokenIsRegisteredAndCampaignTapIsTracked() throws Exception {
        // Subscribing before sign-in lets tracking start together with the session.
        server.get().setAnalyticsSubscription(true);
        main = SignedInApp.signIn("jsmith", "password1");
        String token = SdkSetup.getSettings().getPushRegistrationId();
        assertFalse(token.isEmpty());
        // Registration is asynchronous. The wait passes once exactly one installation exists and
        // its deviceToken equals the token in the SDK settings.
        waitFor(() -> server.get().getInstallations().size() == 1
                && token.equals(server.get().getInstallations().get(0).path("deviceToken").asText()));

        waitFor(() -> !server.get().getAnalyticsPosts("events").isEmpty()); // tracking is on once the sign-in is tracked
        // The three strings must follow the order CREATOR reads them back in. The third is the
        // campaign id, which appears in the tracked path below.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("campaign");
        parcel.writeString("Spring sale");
        parcel.writeString("c-42");
        // Rewinds the parcel so that reading starts at the first string.
        parcel.setDataPosition(0);
        Intent tap = new Intent("NOVO.PUSH.Campaign").setClass(app, MainActivity.class)
                .putExtra("push_notification", PushNotification.CREATOR.createFromParcel(parcel));
        main.newIntent(tap);
        // Exactly one app-opened post is expected under that campaign's path.
        waitFor(() -> server.get().getAnalyticsPosts("campaigns/c-42/appOpened").size() == 1);
    }

    // ----- helpers

    private void bluetoothOn() {
        // The shadow adapter's state is set, and the state-change broadcast is sent as well,
        // because pages listening for ACTION_STATE_CHANGED learn of the change only through it.
        // idle then delivers the broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** The settings page's last row opens the scanners page. */
    private ScannerConfigFragment openScannersPage() {
        // Pushed straight onto the navigator rather than opened from the drawer.
        main.get().getPageNavigator().pushFromCurrent(new SettingsFragment());
        idle();
        ListView settings = main.get().getPageNavigator().getCurrentPage().getView().findViewById(R.id.list_view);
        // The last row is built from the adapter and clicked on its own view.
        settings.getAdapter().getView(settings.getAdapter().getCount() - 1, null, settings).performClick();
        idle();
        return (ScannerConfigFragment) main.get().getPageNavigator().getCurrentPage();
    }

    /** The texts of the scanners page's rows, space separated. */
    private static String rowsText(ScannerConfigFragment page) {
        StringBuilder text = new StringBuilder();
        collectText(page.getView().findViewById(R.id.scanners_view), text);
        // trim drops the space that collectText leaves after the last text.
        return text.toString().trim();
    }

    private static void collectText(View view, StringBuilder text) {
        // Walks the view tree depth first, adding each TextView's text followed by a space. Any
        // other leaf view adds nothing.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The search activity hands its command to the running MainActivity, as CLEAR_TOP | SINGLE_TOP does. */
    private void runSearchActivity(ActivityController<?> search) {
        search.setup();
        // The search activity starts MainActivity with its command and finishes. The command is
        // then delivered to the existing MainActivity through newIntent instead of building a new
        // one.
        Intent command = shadowOf(app).getNextStartedActivity();
        assertNotNull(command);
        assertTrue(search.get().isFinishing());
        main.newIntent(command);
        idle();
    }

    private String cartComment() {
        try (Cursor rows = app.getContentResolver().query(OetContract.CartItems.CONTENT_URI,
                new String[]{"comment"}, "product_id = ?", new String[]{"C"}, null)) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    private static String decode(Bitmap image) throws Exception {
        // Copies the bitmap's ARGB pixels row by row, with the stride equal to the width. ZXing
        // then binarises and decodes them, and decode throws NotFoundException when it finds no
        // barcode.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
