/*
 * Checks the app's content provider on its own. Cart rows and session rows are inserted, updated
 * and read back with their column defaults, and the whole cart is deleted with a null selection.
 * Unknown tables and single-row URIs are refused with UnsupportedOperationException.
 */
package com.welviro.oetouch.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OETContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void cartAndSessionRowsRoundTrip() {
        ContentValues line = new ContentValues();
        line.put("product_id", "P100");
        line.put("quantity", 3);
        Uri row = resolver.insert(OetContract.CartItems.CONTENT_URI, line);
        // insert returns a row URI whose last segment is the new _id.
        long id = Long.parseLong(row.getLastPathSegment());

        ContentValues qty = new ContentValues();
        qty.put("quantity", 5);
        // The update goes through the table URI with an _id selection and reports one changed row.
        assertEquals(1, resolver.update(OetContract.CartItems.CONTENT_URI, qty, "_id=?",
                new String[] { String.valueOf(id) }));

        Cursor cursor = resolver.query(OetContract.CartItems.CONTENT_URI, null, "product_id=?",
                new String[] { "P100" }, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(5, cursor.getInt(cursor.getColumnIndexOrThrow("quantity")));
        // columns left out of the insert take their defaults
        assertEquals("0", cursor.getString(cursor.getColumnIndexOrThrow("price")));
        cursor.close();

        ContentValues session = new ContentValues();
        session.put("sel_shipto", "ST1");
        resolver.insert(OetContract.SessionSettings.CONTENT_URI, session);
        Cursor settings = resolver.query(OetContract.SessionSettings.CONTENT_URI, null, null, null, null);
        assertTrue(settings.moveToFirst());
        assertEquals("ST1", settings.getString(settings.getColumnIndexOrThrow("sel_shipto")));
        // last_interaction was not inserted and reads back as its default of 0.
        assertEquals(0, settings.getLong(settings.getColumnIndexOrThrow("last_interaction")));
        settings.close();

        // a null selection clears the table, as CartManager's clear does
        assertEquals(1, resolver.delete(OetContract.CartItems.CONTENT_URI, null, null));
        Cursor empty = resolver.query(OetContract.CartItems.CONTENT_URI, null, null, null, null);
        assertEquals(0, empty.getCount());
        empty.close();
    }

    @Test
    public void unknownAndRowUrisAreRefused() {
        // orders is not a table the provider serves.
        Uri unknown = Uri.withAppendedPath(OetContract.CONTENT_URI, "orders");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("unknown table");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Row URIs are refused even for delete, so single rows must be addressed with a
            // selection on the table URI.
            resolver.delete(OetContract.CartItems.withId(1), null, null);
            fail("row uri");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
