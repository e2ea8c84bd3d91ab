/*
 * Lists product categories (drills) one level at a time. Each page loads the drills under
 * parentDrill through DrillManager. Clicking a drill that has sub-drills pushes another page of
 * this type with that drill as its parent. Clicking a leaf drill opens a product search for it.
 * parentDrill has to be set through setParentDrill before the page is shown, and it is kept in the
 * saved state across recreation.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.DrillManager;
import com.welviro.oetouch.model.Drill;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.List;

public class ProductCategoryPage extends BasePageFragment
    implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private static final int LOADER_DRILLS = 0;

    @UIOutlet(viewId = R.id.title_view)
    private TextView titleView;
    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;
    private ArrayAdapter<Drill> adapter;
    /**
     * The drill whose children this page lists. When it is null, the page shows the generic
     * select-category title.
     */
    private Drill parentDrill;

    // Implementation


    public void setParentDrill(Drill parentDrill) {
        this.parentDrill = parentDrill;
    }

    //-- BasePageFragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null ) {
            // Restored here so it is ready before onCreateView reads it for the title and before
            // onCreateLoader passes it to DrillManager.
            parentDrill = savedInstanceState.getParcelable("parent_drill");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(inflater, container, R.layout.simple_titled_list, R.id.content_host);

        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_products_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setErrorCaption(R.string.title_prod_search_error);

        if ( parentDrill == null ) {
            titleView.setText(R.string.section_select_category);
        } else {
            titleView.setText(parentDrill.getDescription());
        }

        // The adapter starts empty and is filled by onDataLoaded. ArrayAdapter's default binding
        // shows each drill's toString in the row.
        adapter = new ArrayAdapter<Drill>(getActivity(), R.layout.simple_list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getContentHost().setContentSource(adapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the key that onCreate reads back. When the field is null the key is left
        // out, and the restored value stays null.
        if ( parentDrill != null ) {
            outState.putParcelable("parent_drill", parentDrill);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(LOADER_DRILLS, null, this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_shop);
        config.setMenu(R.menu.standard);
        // Toolbar searches from this page are limited to products, and the page is tied to the
        // Shop navigation section.
        config.setSearchScope(SearchHandler.SearchScope.Products);
        config.setNavSection(PageId.Shop);
    }

    // -- UI Events


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Drill selectedDrill = (Drill)listView.getItemAtPosition(position);

        // A drill with sub-drills opens a category page one level down. A leaf drill starts a
        // product search keyed by its id and named by its description.
        if ( selectedDrill.getSubDrillCount() > 0 ) {
            openSubCategories(selectedDrill);
        } else {
            openProductSearch(selectedDrill);
        }
    }

    // -- Loaders


    @Override
    public Loader<List<Drill>> onCreateLoader(int id, Bundle args) {
        // The loading view goes up as soon as the loader is created and stays until onDataLoaded
        // shows content or an error.
        getContentHost().showLoading();
        return DrillManager.getDrills(getActivity(), parentDrill);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (List<Drill>) data);
    }

    public void onDataLoaded(Loader<List<Drill>> loader, List<Drill> drills) {
        // The error is read from the loader, not from the data. On error the adapter keeps its
        // current items, and the error view with the caption set in onCreateView is shown.
        Throwable error = RestLoaders.getError(loader);

        if ( error == null ) {
            getContentHost().showContent();
            CollectionUtils.setAdapterItems(adapter, drills);
        } else {
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the host leaves its loading state, and the list is detached from its adapter.
        getContentHost().showContent();
        listView.setAdapter(null);
    }

    // -- Page navigation


    private void openSubCategories(Drill subDrill) {
        // Each level gets a new page whose parent is the chosen drill.
        ProductCategoryPage page = new ProductCategoryPage();
        page.setParentDrill(subDrill);

        getPageNavigator().pushPage(page);
    }

    private void openProductSearch(Drill subDrill) {
        ProductSearchPage.SearchInfo info = new ProductSearchPage.SearchInfo();
        info.setSearchDrill(subDrill.getId());
        info.setSearchDrillName(subDrill.getDescription());

        ProductSearchPage searchPage = new ProductSearchPage();
        searchPage.setSearchInfo(info);

        getPageNavigator().pushPage(searchPage);
    }
}
