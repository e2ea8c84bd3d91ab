/*
 * Supplies search-suggestion rows for the search UI as fixed action rows in in-memory
 * MatrixCursors, routed by a static UriMatcher to a products builder or an orders builder. Camera
 * availability is checked once in onCreate and stored in scanEnabled, and both builders read it to
 * decide whether to offer a scan row. Product suggestions can add a second row that carries the
 * typed text as intent data, while order suggestions always add an advanced-search row. Insert,
 * update and delete change nothing, and getType returns one constant type whatever the URI.
 */
package com.welviro.oetouch.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.welviro.oetouch.barcode.CameraManager;
import com.welviro.sdk.util.StringUtils;
import com.usgsainc.oetouch.R;

public class ActionSuggestionProvider extends ContentProvider {

    /**
     * Built once when the class loads and shared by every instance, so the path patterns are fixed
     * for the life of the process.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Set only in onCreate, so a camera that becomes available later is not offered until the
     * provider is created again.
     */
    private boolean scanEnabled;

    static {
        uriMatcher = buildUriMatcher();
    }

    @Override
    public boolean onCreate() {
        scanEnabled = CameraManager.isCameraAvailable(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String
            sortOrder) {
        Cursor cursor = null;
        // A URI matching neither pattern yields NO_MATCH, falls through the switch and makes query
        // return null instead of throwing.
        int match = uriMatcher.match(uri);
        switch (match) {
            case SuggestedActions.PRODUCTS:
                cursor = buildProductSuggestions(uri);
                break;
            case SuggestedActions.ORDERS:
                cursor = buildOrderSuggestions();
                break;
        }
        return cursor;
    }

    private Cursor buildProductSuggestions(Uri uri) {
        // These are the standard SearchManager suggestion columns; the per-row intent action and
        // data let the search UI launch each action directly from the chosen row.
        String[] columnNames = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA};

        MatrixCursor cursor = new MatrixCursor(columnNames);
        // The scan row always takes _id 0 and the comment row _id 1, so the two ids never clash
        // within one cursor.
        if (scanEnabled)
            cursor.addRow(new Object[]{
                    0,
                    getStringOrDefault(R.string.suggest_scan_product, "Scan Using Camera"),
                    R.drawable.ic_barcode,
                    "com.welviro.actions.scan_barcode",
                    null});

        // For the two-segment pattern the last segment is the typed text, for example
        // .../products/search_suggest_query/bolt gives "bolt", which becomes the intent data of
        // the comment row.
        String query = uri.getLastPathSegment();
        // When nothing has been typed the last segment is the bare suggest-query path itself, and
        // this check keeps that literal from being offered as a comment.
        if (!StringUtils.isAnyBlank(new String[]{query}) && !SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            cursor.addRow(new Object[]{
                    1,
                    getStringOrDefault(R.string.suggest_add_cmt, "Add as Comment"),
                    R.drawable.ic_action_edit,
                    "com.welviro.actions.add_as_cmt",
                    query});
        }
        return cursor;
    }

    /**
     * Order rows carry no intent data column, so each row holds four values instead of five.
     */
    private Cursor buildOrderSuggestions() {
        String[] columnNames = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_ACTION
        };
        MatrixCursor cursor = new MatrixCursor(columnNames);

        if (scanEnabled)
            cursor.addRow(new Object[]{
                    0,
                    getStringOrDefault(R.string.suggest_scan_product, "Scan Using Camera"),
                    R.drawable.ic_barcode,
                    "com.welviro.oetouch.actions.scan_barcode"});

        // Added whether or not scanning is possible, so the order cursor is never empty.
        cursor.addRow(new Object[]{
                1,
                getStringOrDefault(R.string.suggest_adv_order, "Advanced Search"),
                R.drawable.ic_advanced,
                "com.welviro.oetouch.actions.advanced_search"});

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The URI is ignored; formatting gives
        // "vnd.android.cursor.item/vnd.com.usgsainc.oetouch.provider.suggestedActions.action" for
        // every request.
        return String.format(SuggestedActions.MIME_TYPE_TEMPLATE, SuggestedActions.FILE_AUTHORITY);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The authority formats to "com.usgsainc.oetouch.provider.suggestedActions"; each '*' matches
     * one path segment of any text, so a bare path and a path with a query segment both map to the
     * same code.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = String.format(SuggestedActions.AUTHORITY_TEMPLATE, SuggestedActions.FILE_AUTHORITY);
        matcher.addURI(authority, SuggestedActions.PRODUCT_SUGGESTIONS, SuggestedActions.PRODUCTS);
        matcher.addURI(authority, SuggestedActions.PRODUCT_SUGGESTION_QUERY, SuggestedActions.PRODUCTS);
        matcher.addURI(authority, SuggestedActions.ORDER_SUGGESTIONS, SuggestedActions.ORDERS);
        matcher.addURI(authority, SuggestedActions.ORDER_SUGGESTION_QUERY, SuggestedActions.ORDERS);
        return matcher;
    }

    // Falls back to the given text when no context is attached yet.
    private String getStringOrDefault(@StringRes int resId, String defaultVal) {
        Context context = getContext();
        return context != null ? context.getResources().getString(resId) : defaultVal;
    }

    /**
     * Holds the path patterns, authority pieces and match codes that tie buildUriMatcher to the
     * switch in query.
     */
    private static class SuggestedActions {
        protected static final String MIME_TYPE_TEMPLATE = "vnd.android.cursor.item/vnd.%s.provider.suggestedActions" +
                ".action";
        protected static final String AUTHORITY_TEMPLATE = "%s.provider.suggestedActions";
        protected static final String PRODUCT_SUGGESTIONS = "products/*";
        protected static final String PRODUCT_SUGGESTION_QUERY = "products/*/*";
        protected static final String ORDER_SUGGESTIONS = "orders/*";
        protected static final String ORDER_SUGGESTION_QUERY = "orders/*/*";
        protected static final String FILE_AUTHORITY = "com.usgsainc.oetouch";
        /**
         * Match codes only need to differ from each other and from NO_MATCH; query switches on
         * them.
         */
        protected static final int PRODUCTS = 100;
        protected static final int ORDERS = 200;
    }
}
