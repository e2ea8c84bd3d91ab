package com.welviro.oetouch.ui.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.welviro.oetouch.managers.SessionTimeoutManager;
import com.welviro.oetouch.ui.OrderSearchActivity;
import com.welviro.oetouch.ui.ProductSearchActivity;

/**
 * A helper implementation to handle setup of necessary bindings and
 * listeners for using the SearchView widget. It is recommended to
 * use this class directly and allow it to perform the interaction
 * between the UI Page object and the SearchView to minimize
 * boilerplate code.
 *
 */
public class SearchHandler implements
        MenuItemCompat.OnActionExpandListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener {
    /**
     * This enum represents the basic Searchable settings for launching out
     * to the search activity based on the user's current search scope.
     */
    public enum SearchScope {
        /**
         * Searching against products
         */
        Products,
        /**
         * Searching against orders
         */
        Orders,
        /**
         * No search selection, default state
         */
        None
    }

    //These represent the state for the single app instance, so these
    //can be shared for the app instance.
    private static String productsQuery = null;
    /**
     * None has no stored query; getQuery returns null for it and setQuery ignores it.
     */
    private static String ordersQuery = null;

    /**
     * Gets the search query for the given scope, if one has been set
     * @param scope The search criteria (scope in question)
     * @return The search query
     */
    public static synchronized String getQuery(final SearchScope scope) {
        String query = null;
        switch (scope) {
            case Products:
                query = productsQuery;
                break;
            case Orders:
                query = ordersQuery;
                break;
        }
        return query;
    }

    /**
     * Sets the search query for the given scope
     * @param scope The search criteria (scope in question)
     * @param query The search query
     */
    public static synchronized void setQuery(final SearchScope scope, final String query) {
        switch (scope) {
            case Products:
                productsQuery = query;
                break;
            case Orders:
                ordersQuery = query;
                break;
        }
    }

    /**
     * Used both for the search system service and to start search activities.
     */
    private final AppCompatActivity context;
    private MenuItem menuItem;
    private AppDataProvider appDataProvider;
    private SearchScope scope = SearchScope.None;
    private SearchableInfo searchableInfo;

    public SearchHandler(final AppCompatActivity context) {
        this.context = context;
    }

    /**
     * Detaches listeners from the current item and binds nothing.
     */
    public void reset() {
        bind(null, SearchScope.None, null);
    }

    /**
     * Listeners leave the old item before the fields change, so a view from an earlier bind no
     * longer calls into this handler. New listeners go on only if the item has a search view and
     * the scope resolves to an activity; scope None installs none.
     */
    public void bind(final MenuItem item,
                     final SearchScope scope,
                     final AppDataProvider provider) {
        final SearchManager searchManager = (SearchManager)this.context.getSystemService(Context.SEARCH_SERVICE);

        //remove MenuItem listeners, if any
        if (this.menuItem != null) {
            final SearchView search = (SearchView)MenuItemCompat.getActionView(this.menuItem);
            if (search != null) {
                search.setOnQueryTextListener(null);
                search.setOnSuggestionListener(null);
                MenuItemCompat.setOnActionExpandListener(this.menuItem, (MenuItemCompat.OnActionExpandListener) null);
            }
        }

        //references
        this.menuItem = item;
        this.scope = scope;
        this.appDataProvider = provider;

        //install new listeners, if any
        if (this.menuItem != null) {
            final SearchView search = getSearchView();
            final ComponentName component = resolveSearchComponent();
            if ((search != null) && (component != null)) {
                // Kept for launchSearch, which needs it to pick the target activity.
                this.searchableInfo = searchManager.getSearchableInfo(component);
                search.setSearchableInfo(this.searchableInfo);
                search.setOnQueryTextListener(this);
                search.setOnSuggestionListener(this);
                MenuItemCompat.setOnActionExpandListener(this.menuItem, this);
            }
        }
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        final SearchView search = getSearchView();
        // Captured now so the posted runnable uses the scope in force here, even if bind changes
        // it before the runnable runs.
        final SearchScope currentScope = scope;
        if (search != null) {
            // Posting defers setting the text until after the current message on the view's
            // thread. Passing false only fills in the text and does not submit it.
            search.post(new Runnable() {
                @Override
                public void run() {
                    search.setQuery(getQuery(currentScope), false);
                }
            });
        }
        //returning true allows the search view to expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        return true;
    }

    /**
     * Submitted text is saved for the current scope and sent with ACTION_SEARCH.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        SessionTimeoutManager.checkSession(this.context);
        return launchSearch(Intent.ACTION_SEARCH, query, true, null);
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        //this part doesn't launch queries.
        SessionTimeoutManager.checkSession(this.context);
        return false;
    }

    /**
     * Both suggestion callbacks take the same path.
     */
    @Override
    public boolean onSuggestionSelect(final int position) {
        SessionTimeoutManager.checkSession(this.context);
        return selectSuggestion(position);
    }

    @Override
    public boolean onSuggestionClick(final int position) {
        SessionTimeoutManager.checkSession(this.context);
        return selectSuggestion(position);
    }

    /**
     * Submits text that was not typed (a scan) as the bound search view submits its own: the
     * scope's search activity gets it with ACTION_SEARCH. False, and nothing sent, without a scope.
     */
    public boolean submitQuery(final String query) {
        final ComponentName component = (this.menuItem != null) ? resolveSearchComponent() : null;
        if (component == null) {
            return false;
        }
        setQuery(scope, query);
        final Intent intent = new Intent(Intent.ACTION_SEARCH).setComponent(component);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SearchManager.QUERY, query);
        final Bundle data = (this.appDataProvider == null) ? null : this.appDataProvider.getAppData();
        if (data != null) {
            intent.putExtra(SearchManager.APP_DATA, data);
        }
        this.context.startActivity(intent);
        return true;
    }

    /**
     * Returns null for None, which leaves bind without listeners.
     */
    private ComponentName resolveSearchComponent() {
        ComponentName component = null;
        switch (this.scope) {
            case Products:
                component = new ComponentName(this.context,
                        ProductSearchActivity.class);
                break;
            case Orders:
                component = new ComponentName(this.context,
                        OrderSearchActivity.class);
                break;
        }
        return component;
    }

    private SearchView getSearchView() {
        return (this.menuItem != null) ? (SearchView)MenuItemCompat.getActionView(this.menuItem) : null;
    }

    /**
     * Returns false at each missing link: no item, no search view, no adapter, no row at that
     * position, or no intent-action column, whose index is -1 when absent. A suggestion launches
     * with its own action, its data column (if any) as the intent data and no query text, and the
     * stored query stays as it was.
     */
    private boolean selectSuggestion(final int position) {
        if (this.menuItem != null) {
            final SearchView search = getSearchView();
            if (search != null) {
                final CursorAdapter adapter = search.getSuggestionsAdapter();
                if (adapter != null) {
                    final Cursor cursor = (Cursor)adapter.getItem(position);
                    if (cursor != null) {
                        final int col = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION);
                        final int dataCol = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                        if (col >= 0) {
                            return launchSearch(cursor.getString(col), null, false,
                                    (dataCol >= 0) ? cursor.getString(dataCol) : null);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when an activity was started.
     */
    private boolean launchSearch(final String action, final String query, final boolean saveQuery, final String rowData) {
        if (this.menuItem != null) {
            //collapse view
            MenuItemCompat.collapseActionView(this.menuItem);
            // The query is saved before the bundle check, so it is kept even when nothing is
            // launched.
            if (saveQuery) {
                setQuery(scope, query);
            }
            final Bundle data = (this.appDataProvider == null)
                    ? null
                    : this.appDataProvider.getAppData();
            // No provider, a null bundle or no searchable info means no launch and false.
            if ((data != null) && (this.searchableInfo != null)) {
                final Intent intent = new Intent(action);
                // The intent is sent with NEW_TASK set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (query != null) {
                    intent.putExtra(SearchManager.QUERY, query);
                }
                if (rowData != null) {
                    intent.setData(Uri.parse(rowData));
                }
                // The target is set explicitly from the bound searchable info rather than resolved
                // from the action alone.
                intent.setComponent(this.searchableInfo.getSearchActivity());
                intent.putExtra(SearchManager.APP_DATA, data);
                this.context.startActivity(intent);
                return true;
            }
        }
        return false;
    }
}
