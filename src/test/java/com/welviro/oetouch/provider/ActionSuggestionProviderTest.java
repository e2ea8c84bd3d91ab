/*
 * Checks which action rows the suggestion provider offers for typed search text. Each query uses
 * the same suggestion URI the search framework would build from the app's searchable XML. Product
 * searches offer a camera scan row only when a camera is present and an add-as-comment row only
 * when text was typed. Order searches always offer the advanced search, and paths the provider
 * does not serve get a null cursor.
 */
package com.welviro.oetouch.provider;

import android.app.SearchManager;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;

import com.usgsainc.oetouch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionSuggestionProviderTest {
    /**
     * Must match the authority the searchable XML files name, because suggestionUri takes its
     * authority from those files.
     */
    private static final String AUTHORITY = "com.usgsainc.oetouch.provider.suggestedActions";

    @After
    public void tearDown() {
        // Camera info in ShadowCamera is static, so it is cleared to keep the next test
        // camera-free.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void typedProductTextGetsScanAndAddAsCommentRows() throws Exception {
        // The scan row is offered only when a camera is present.
        addCamera();
        ActionSuggestionProvider provider = Robolectric.setupContentProvider(ActionSuggestionProvider.class, AUTHORITY);

        Cursor rows = provider.query(suggestionUri(R.xml.searchable_products, "hex bolt 3/8"), null, null, null, null);
        // With a camera and text there are two rows: scan first, then add as comment.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("Scan Using Camera", text(rows, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals("com.welviro.actions.scan_barcode", text(rows, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        rows.moveToNext();
        assertEquals("Add as Comment", text(rows, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals("com.welviro.actions.add_as_cmt", text(rows, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        // The typed text is passed on as the intent data of the add-as-comment row.
        assertEquals("hex bolt 3/8", text(rows, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        rows.close();
    }

    @Test
    public void withoutTextOrCameraOnlyTheRowsThatApplyAreOffered() throws Exception {
        ActionSuggestionProvider provider = Robolectric.setupContentProvider(ActionSuggestionProvider.class, AUTHORITY);

        // no camera and nothing typed: no product row at all
        Cursor products = provider.query(suggestionUri(R.xml.searchable_products, ""), null, null, null, null);
        // With no camera and empty text, neither product row applies.
        assertEquals(0, products.getCount());
        products.close();
        // orders always offer the advanced search
        Cursor orders = provider.query(suggestionUri(R.xml.searchable_orders, "PO-77"), null, null, null, null);
        assertEquals(1, orders.getCount());
        orders.moveToFirst();
        assertEquals("com.welviro.oetouch.actions.advanced_search",
                text(orders, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        // The advanced-search row has no intent data column at all.
        assertFalse(orders.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA) >= 0);
        orders.close();
        // a path the provider doesn't serve gets no cursor
        assertNull(provider.query(Uri.parse("content://" + AUTHORITY + "/customers/x"), null, null, null, null));
    }

    private static void addCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** The URI the search framework asks for a typed text, built from a searchable configuration. */
    private static Uri suggestionUri(int searchableRes, String typed) throws Exception {
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(searchableRes);
        // Steps through XML events to the searchable start tag; the assertion stops the loop with
        // a failure if the document ends first.
        while (xml.next() != XmlResourceParser.START_TAG || !"searchable".equals(xml.getName())) {
            assertTrue(xml.getEventType() != XmlResourceParser.END_DOCUMENT);
        }
        String ns = "http://schemas.android.com/apk/res/android";
        return new Uri.Builder().scheme("content")
                .authority(xml.getAttributeValue(ns, "searchSuggestAuthority"))
                .appendEncodedPath(xml.getAttributeValue(ns, "searchSuggestPath"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)
                .appendPath(typed)
                .build();
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
