/*
 * Defines the content URIs, match codes and MIME types shared by OETContentProvider. Each nested
 * table class builds its URI by appending the table name to the base content URI and offers withId
 * to append a row id, and two of them also offer parseId to read the id back. The codes and types
 * are package-private, so only code in this package can use them.
 */
package com.welviro.oetouch.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class OetContract {
    /**
     * Its authority must equal the one passed to the provider's UriMatcher.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.usgsainc.oetouch" +
            ".provider.contentProvider");
    /**
     * The codes must stay distinct because the provider's switch statements rely on them to tell
     * tables apart.
     */
    protected static final int CART = 100;
    protected static final int SESSION = 200;
    protected static final int PHOTOS = 300;
    protected static final int ORDER_ADDL = 400;
    protected static final String CART_TYPE = "vnd.android.cursor.dir/vnd.oetouch" +
            ".cart_item";
    protected static final String SESSION_TYPE = "vnd.android.cursor.dir/vnd.oetouch" +
            ".session_item";
    protected static final String PHOTOS_TYPE = "vnd.android.cursor.dir/vnd.oetouch" +
            ".photo";
    protected static final String ORDER_ADDL_TYPE = "vnd.android.cursor.dir/vnd.oetouch.order_addl";

    public static class CartItems implements BaseColumns {
        public static final Uri CONTENT_URI = buildUri("cart_items");

        public static Uri withId(long id) {
            // For example, withId(42) gives .../cart_items/42.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static class SessionSettings implements BaseColumns {
        public static final Uri CONTENT_URI = buildUri("session_settings");

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static long parseId(Uri uri) {
            // ContentUris.parseId parses the last path segment as a long and returns -1 when the
            // path has no segments.
            return ContentUris.parseId(uri);
        }
    }

    public static class Photos implements BaseColumns {
        public static final Uri CONTENT_URI = buildUri("photos");

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static long parseId(Uri uri) {
            return ContentUris.parseId(uri);
        }
    }

    public static class OrderAddl implements BaseColumns {
        public static final Uri CONTENT_URI = buildUri("order_addl");

        public static Uri withId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Appends one encoded path segment, so a table name becomes the single segment that the
     * provider's matcher expects.
     */
    private static Uri buildUri(String tableName) {
        return CONTENT_URI.buildUpon().appendPath(tableName).build();
    }
}
