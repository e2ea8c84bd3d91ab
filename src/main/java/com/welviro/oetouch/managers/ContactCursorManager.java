/*
 * Builds CursorLoaders over the Android contacts provider. One lists or searches visible contacts
 * by display name; the other reads every data row of one contact by its lookup key. The nested
 * constant interfaces pick the column names once, by SDK level, so the projection, selections and
 * sort order all refer to the same columns.
 */
package com.welviro.oetouch.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.welviro.sdk.util.UIUtils;

public class ContactCursorManager {

    public static Loader<Cursor> getContactSearchCursor(Context context, String query) {
        // A null or empty query keeps the filter selection (non-empty name, visible group) with no
        // arguments. Otherwise the LIKE selection is used with the query wrapped in % on both
        // sides, so "ann" matches "Joanne".
        String where = ContactsQueryConstants.filterSelection;
        String[] args = null;
        if (query != null && query.length() > 0) {
            where = ContactsQueryConstants.searchSelection;
            args = new String[]{"%" + query + "%"};
        }
        return new CursorLoader(context, ContactsQueryConstants.contentUri,
                ContactsQueryConstants.projection, where, args,
                ContactsQueryConstants.sortColumn);
    }

    public static Loader<Cursor> getContactLookupCursor(Context context, String lookupKey) {
        // Returns every Data row whose lookup column equals lookupKey, in provider order since no
        // sort order is given.
        return new CursorLoader(context, ContactsContract.Data.CONTENT_URI,
                ContactDataProjection.columns, "lookup=?", new String[]{lookupKey}, null);
    }

    /* Query Constants */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public interface ContactsQueryConstants {
        /**
         * When UIUtils.isSdkAtLeast11() holds, the primary display name, thumbnail URI and primary
         * sort key are used. Otherwise these fall back to DISPLAY_NAME, _ID and DISPLAY_NAME.
         */
        String displayNameColumn = UIUtils.isSdkAtLeast11() ? Contacts.DISPLAY_NAME_PRIMARY
                : Contacts.DISPLAY_NAME;
        String photoColumn = UIUtils.isSdkAtLeast11() ? Contacts.PHOTO_THUMBNAIL_URI
                : Contacts._ID;
        String sortColumn = UIUtils.isSdkAtLeast11() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;
        Uri contentUri = Contacts.CONTENT_URI;
        /**
         * In the fallback case displayNameColumn and sortColumn are the same column, and
         * photoColumn repeats _ID.
         */
        String[] projection = {Contacts._ID, Contacts.LOOKUP_KEY, displayNameColumn,
                photoColumn, sortColumn,};
        String filterSelection = displayNameColumn + "<>'' AND " + Contacts.IN_VISIBLE_GROUP + "=1";
        String searchSelection = displayNameColumn + " LIKE ? AND " + Contacts.IN_VISIBLE_GROUP + "=1";
    }

    public interface ContactDataProjection {
        /**
         * DATA1 to DATA3 mean different things for each MIMETYPE, so readers must check the type
         * first.
         */
        String[] columns = {Contacts._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3};
    }
}
