/*
 * Exposes four SQLite tables (cart items, session settings, photos and additional order data)
 * through one content provider. Query, insert, update and delete each map the URI through a static
 * matcher to a table name. They then either hand the caller's selection to a QueryBuilder or
 * insert directly, and they notify observers of the URI so that cursors registered by query can
 * reload. The database helper is created in onCreate and every call opens the database through it.
 * Any URI other than the four bare table paths, including one with a row id appended, throws
 * UnsupportedOperationException.
 */
package com.welviro.oetouch.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.welviro.oetouch.provider.OetContract.CartItems;
import com.welviro.oetouch.provider.OetContract.OrderAddl;
import com.welviro.oetouch.provider.OetContract.Photos;
import com.welviro.oetouch.provider.OetContract.SessionSettings;
import com.welviro.oetouch.provider.db.QueryBuilder;

public class OETContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    /**
     * Created in onCreate, so it is null until the system has created the provider; every
     * operation depends on that order.
     */
    private OETDatabaseHelper dbHelper;

    static {
        uriMatcher = buildUriMatcher();
    }

    @Override
    public boolean onCreate() {
        dbHelper = new OETDatabaseHelper(getContext());
        return true;
    }


    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String
            sortOrder) {
        // Reads go through the readable database, while writes open the writable one.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = uriMatcher.match(uri);
        QueryBuilder builder = new QueryBuilder();
        switch (match) {
            case OetContract.CART:
                builder.setTable("cart_items");
                break;
            case OetContract.SESSION:
                builder.setTable("session_settings");
                break;
            case OetContract.PHOTOS:
                builder.setTable("photos");
                break;
            case OetContract.ORDER_ADDL:
                builder.setTable("order_addl");
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The caller's selection and its arguments are passed on as given; the table is the only
        // restriction this provider adds.
        builder.where(selection, selectionArgs);
        final Cursor cursor = builder.query(db, projection, sortOrder);
        // Registering the cursor on the request URI ties it to the notifyChange calls that insert,
        // update and delete make on the same table URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;

    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        Uri newUri;
        long newRowId;
        switch (match) {
            case OetContract.CART:
                // insertOrThrow throws SQLException on failure instead of returning -1, so any row
                // id reaching withId comes from a real insert.
                newRowId = db.insertOrThrow("cart_items", null, values);
                // Observers are notified on the table URI they queried, not on the new row's URI.
                getContext().getContentResolver().notifyChange(uri, null);
                newUri = CartItems.withId(newRowId);
                break;
            case OetContract.SESSION:
                newRowId = db.insertOrThrow("session_settings", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                newUri = SessionSettings.withId(newRowId);
                break;
            case OetContract.PHOTOS:
                newRowId = db.insertOrThrow("photos", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                newUri = Photos.withId(newRowId);
                break;
            case OetContract.ORDER_ADDL:
                newRowId = db.insertOrThrow("order_addl", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                newUri = OrderAddl.withId(newRowId);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return newUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int rowsDeleted;
        QueryBuilder builder = new QueryBuilder();
        switch (match) {
            case OetContract.CART: {
                builder.setTable("cart_items");
                break;
            }
            case OetContract.SESSION:
                builder.setTable("session_settings");
                break;
            case OetContract.PHOTOS:
                builder.setTable("photos");
                break;
            case OetContract.ORDER_ADDL:
                builder.setTable("order_addl");
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The same table switch as query precedes this, so delete accepts exactly the URIs query
        // accepts.
        rowsDeleted = builder.where(selection, selectionArgs).delete(db);
        // Observers are notified even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;

    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int rowsUpdated;
        QueryBuilder builder = new QueryBuilder();
        switch (match) {
            case OetContract.CART:
                builder.setTable("cart_items");
                break;
            case OetContract.SESSION:
                builder.setTable("session_settings");
                break;
            case OetContract.PHOTOS:
                builder.setTable("photos");
                break;
            case OetContract.ORDER_ADDL:
                builder.setTable("order_addl");
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        rowsUpdated = builder.where(selection, selectionArgs).update(db, values);
        // As with delete, the notification is sent whatever the row count.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Every type returned is a dir type, which fits the matcher accepting only whole-table
        // paths.
        final int match = uriMatcher.match(uri);
        String type;
        switch (match) {
            case OetContract.CART:
                type = OetContract.CART_TYPE;
                break;
            case OetContract.SESSION:
                type = OetContract.SESSION_TYPE;
                break;
            case OetContract.PHOTOS:
                type = OetContract.PHOTOS_TYPE;
                break;
            case OetContract.ORDER_ADDL:
                type = OetContract.ORDER_ADDL_TYPE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return type;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Must equal the authority in OetContract.CONTENT_URI, or the URIs built there would never
        // match and every call would throw.
        final String authority = "com.usgsainc.oetouch.provider.contentProvider";
        uriMatcher.addURI(authority, "cart_items", OetContract.CART);
        uriMatcher.addURI(authority, "session_settings", OetContract.SESSION);
        uriMatcher.addURI(authority, "photos", OetContract.PHOTOS);
        uriMatcher.addURI(authority, "order_addl", OetContract.ORDER_ADDL);
        return uriMatcher;
    }

}
