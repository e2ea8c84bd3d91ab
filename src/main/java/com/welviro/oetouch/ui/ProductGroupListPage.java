/*
 * Lists the user's product groups with a product count on each row, filters them by name from the
 * search field, and lets the user create, rename or delete groups or open one in the group detail
 * page. The group list comes from a support-library loader. Create, delete and rename requests run
 * as fragment loaders whose results arrive in onLoaded, where they show a toast or an error. Names
 * are entered in a text-input dialog; a name containing a rejected character opens an error
 * dialog, and that dialog's button reopens the name dialog filled with the rejected text. The page
 * also acts as the adapter's row binder.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.FabSpacerView;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.adapter.EditTextFilter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View that displays the current product groups and allows the user to create
 * and manage groups.
 */
public class ProductGroupListPage extends BasePageFragment
        implements LoaderManager.LoaderCallbacks,
            View.OnClickListener,
            AdapterView.OnItemClickListener,
            TextInputDialog.OnTextEnteredListener,
            CheckableActionListView.OnCheckableActionListener,
            FragmentLoaderManager.LoaderListener,
            BindingAdapter.ViewBinder<ProductGroup>,
            OptionDialogFragment.ResultListener {

    /**
     * Ids for fragment-loader requests, told apart in onLoaded. They are separate from the
     * LoaderManager id 0 used for the group list.
     */
    private static final int LOADER_ID_ADD = 1;
    private static final int LOADER_ID_DELETE = 2;
    private static final int LOADER_ID_RENAME = 3;

    /**
     * Characters rejected in group names. hasInvalidChars sorts this array before each binary
     * search.
     */
    private static final char[] invalidChars = {'_', '~'};

    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;
    @UIOutlet(R.id.search_text_input)
    private EditText searchInput;
    @UIOutlet(R.id.search_count_label)
    private TextView countLabel;
    @UIOutlet(R.id.add_grp_btn)
    private FloatingActionButton addButton;


    private BindingAdapter<ProductGroup> adapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The group list is the only loader created through the LoaderManager, so every result is
        // cast and handled as a list of groups.
        onGroupsLoaded((Loader<List<ProductGroup>>) loader,
                (List<ProductGroup>) data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_group_list, R.id.content_host);
        GroupFilter groupFilter = new GroupFilter(searchInput);
        adapter = new BindingAdapter<ProductGroup>(
                getActivity(), R.layout.list_item_prd_group, this);
        adapter.setFilter(groupFilter);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.configureCheckableActions(R.menu.group_list_context, this);
        // Adds a spacer row at the end of the list.
        listView.addFooterView(new FabSpacerView(getContext()));
        addButton.setOnClickListener(this);
        getContentHost().setContentSource(adapter);
        // Shows the zero-groups label until the first load reports a count.
        showGroupCount(0);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the group-list loader, which initLoader reuses after recreation.
        getLoaderManager().initLoader(0, null, this);
        getFragmentLoaderManager().setListener(this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig toolbar) {
        toolbar.setTitle(R.string.title_groups);
        toolbar.setMenu(R.menu.cart_only);
        toolbar.setSearchScope(SearchHandler.SearchScope.Products);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_cart:
                UIUtils.hideKeyboard(searchInput, getActivity());
                // Returning false leaves the cart item unconsumed so it can be handled elsewhere;
                // only the keyboard is hidden here.
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // ViewBinder of the adapter
    public void bindView(View view, ProductGroup item, boolean selected) {
        TwoLineViewHolder holder = (TwoLineViewHolder)view.getTag();
        if (holder == null) {
            holder = new TwoLineViewHolder(view);
            view.setTag(holder);
        }
        Integer productCount = item.getProductCount();
        holder.title.setText(item.getName());
        holder.subtitle.setText(DisplayUtil.formatCount(getResources(),
                R.plurals.products_in_grp, R.string.no_products_in_grp,
                productCount,
                productCount));
    }

    public void onAddGroupRequested() {
        showGroupNameDialog(null);
    }

    private void showGroupNameDialog(String defaultName) {
        // defaultName fills in the field: null for a new group, or the rejected text after a
        // bad-name error. The new_group tag routes the answer to createGroup.
        TextInputDialog.show(getFragmentManager(), R.string.title_new_group,
                TextInputDialog.InputMode.SINGLE_LINE,
                defaultName, "new_group", this);
    }

    private void showRenameDialog(int position) {
        ProductGroup grpInfo = (ProductGroup) adapter.getItem(position);
        TextInputDialog renameDialog = TextInputDialog.show(getFragmentManager(),
                R.string.title_rename_group,
                TextInputDialog.InputMode.SINGLE_LINE,
                grpInfo.getName(),
                "ren_group",
                this);
        // The group id goes into the dialog's extras so that onTextEntered can tell which group to
        // rename.
        Bundle extras = renameDialog.getExtras();
        extras.putString("group_id", grpInfo.getId());

    }

    @Override
    public void onTextEntered(TextInputDialog source, String textTag, String inputText) {
        // Blank input is ignored for both tags. The character check runs before either creating or
        // renaming.
        if (!StringUtils.isAnyBlank(inputText)) {
            if (hasInvalidChars(inputText)) {
                showBadNameDialog(inputText);
            } else if (textTag.equals("new_group")) {
                createGroup(inputText);
            } else if (textTag.equals("ren_group")) {
                Bundle extras = source.getExtras();
                String groupID = extras.getString("group_id");
                renameGroup(groupID, inputText);
            }
        }
    }

    private boolean hasInvalidChars(String name) {
        boolean hasInvalids = false;
        // Arrays.binarySearch needs a sorted array. A non-negative result means the character is
        // in the set; for example, "A_B" stops at '_'.
        Arrays.sort(invalidChars);
        for (char c: name.toCharArray()) {
            if (Arrays.binarySearch(invalidChars, c) >= 0) {
                hasInvalids = true;
                break;
            }
        }
        return hasInvalids;
    }

    private void showBadNameDialog(String badName) {
        OptionDialogFragment dialog = OptionDialogFragment.newDialog(
                getFragmentManager(), R.string.title_bad_group_name,
                R.string.msg_bad_group_name,
                OptionDialogFragment.ButtonOption.OK,
                OptionDialogFragment.ButtonOption.NO_OPTION,
                "bad_group");
        dialog.setResultListener(this);
        // The rejected text goes into the dialog's extras under the bad_group key, so
        // onOptionSelected can fill the name dialog with it.
        Bundle extras = dialog.getExtras();
        extras.putString("bad_group", badName);
    }

    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String tag, OptionDialogFragment.ButtonOption selection) {
        // Any button on the bad-name dialog reopens the name dialog; the selection itself is not
        // checked.
        if ("bad_group".equals(tag)) {
            String badName = dialog.getExtras().getString("bad_group");
            showGroupNameDialog(badName);
        }
    }

    // loads the group collection
    @Override
    public Loader<List<ProductGroup>> onCreateLoader(int id, Bundle args) {
        getContentHost().setContentLoading();
        return ProductGroupManager.loadProductGroups(getActivity());
    }

    // called to handle the loaded group collection
    public void onGroupsLoaded(Loader<List<ProductGroup>> loader, List<ProductGroup> groups) {
        // On failure the adapter keeps its old items and the host shows an error state. The count
        // label is updated in both cases.
        if (RestLoaders.isSuccessful(loader)) {
            adapter.setItems(groups);
            getContentHost().setContentLoaded();
        } else {
            getContentHost().setContentError();
        }
        showGroupCount(adapter.getCount());
    }

    // required by LoaderManager.LoaderCallbacks
    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the rows and resets the label to zero groups.
        getContentHost().setContentLoaded();
        adapter.setItems((List<ProductGroup>)null);
        showGroupCount(0);
    }

    @Override
    public void onLoaded(int loaderId, LoadResult result) {
        // Result ids other than add, delete and rename are ignored.
        switch (loaderId) {
            case LOADER_ID_ADD:
                handleAddResult(result);
                break;
            case LOADER_ID_DELETE:
                handleDeleteResult(result);
                break;
            case LOADER_ID_RENAME:
                handleRenameResult(result);
                break;
        }
    }

    private void handleAddResult(LoadResult result) {
        // A failure shows the add error in the content host; success only shows a toast.
        if (result.isFailure()) {
            getContentHost().setContentLoadingFailed(R.string.title_group_add_error);
        } else {
            showToast(R.string.toast_group_created);
        }
    }

    private void handleDeleteResult(LoadResult result) {
        if (result.isFailure()) {
            getContentHost().setContentLoadingFailed(R.string.title_group_delete_error);
        } else {
            showToast(R.string.toast_groups_deleted);
        }
    }

    private void handleRenameResult(LoadResult result) {
        if (result.isFailure()) {
            getContentHost().setContentLoadingFailed(R.string.title_group_rename_error);
        } else {
            showToast(R.string.toast_group_renamed);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UIUtils.hideKeyboard(searchInput, getActivity());
        ProductGroup group = (ProductGroup) adapter.getItem(position);
        if (group != null) {
            ProductGroupDetailPage detailPage = new ProductGroupDetailPage();
            detailPage.setGroup(group);
            getNavigator().pushPage(detailPage);
        }
    }

    @Override
    public void onClick(View v) {
        UIUtils.hideKeyboard(searchInput, getActivity());
        onAddGroupRequested();
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId, List<Integer> selected) {
        final boolean result;
        switch(menuId) {
            case R.id.menu_edit:
                if (selected.size() > 0) {
                    // Renaming uses only the first checked position, while delete takes all of
                    // them. Both cases report the click as handled, even with an empty selection.
                    showRenameDialog(selected.get(0));
                }
                result = true;
                break;
            case R.id.menu_delete:
                deleteGroups(selected);
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public boolean onPrepareCheckableAction(Menu actionMenu, List<Integer> selected) {
        boolean result = false;
        MenuItem editItem = actionMenu.findItem(R.id.menu_edit);
        if (editItem != null) {
            // Edit is visible only when zero or one rows are checked; for example, it is hidden
            // with 2 checked. The method returns true only if the edit item exists, meaning the
            // menu was changed.
            boolean visible = selected.size() < 2;
            editItem.setVisible(visible);
            result = true;
        }
        return result;
    }

    private void showGroupCount(int items) {
        // Formats the given number through the plural, or through the alternative string resource,
        // both passed to formatCount.
        String countLabelValue = DisplayUtil.formatCount(getResources(),
                R.plurals.groups_found, R.string.no_groups_found, items, items);
        countLabel.setText(countLabelValue);
    }

    private void createGroup(String name) {
        if (!StringUtils.isAnyBlank(name)) {
            getContentHost().setContentLoading();
            getFragmentLoaderManager().addLoader(ProductGroupManager.createProductGroup(name), LOADER_ID_ADD);
        }
    }

    private void deleteGroups(List<Integer> positions) {
        // Positions whose adapter item is null are skipped. All remaining ids go in one delete
        // request, and none is sent if the list ends up empty.
        List<String> grpIDs = new ArrayList<String>();
        for(Integer pos : positions) {
            ProductGroup group = (ProductGroup) adapter.getItem(pos);
            if (group != null) {
                grpIDs.add(group.getId());
            }
        }
        if (CollectionUtils.isNotEmpty(grpIDs)) {
            getContentHost().setContentLoading();
            getFragmentLoaderManager().addLoader(ProductGroupManager.deleteProductGroups(grpIDs), LOADER_ID_DELETE);
        }
    }

    private void renameGroup(String groupID, String newName) {
        // Both the id from the dialog's extras and the new name must be non-blank; otherwise no
        // request starts.
        if (!StringUtils.isAnyBlank(groupID, newName)) {
            getContentHost().setContentLoading();
            getFragmentLoaderManager().addLoader(ProductGroupManager.renameProductGroup(groupID, newName), LOADER_ID_RENAME);
        }
    }

    private static class GroupFilter extends EditTextFilter<ProductGroup> {
        public GroupFilter(EditText searchInput) {
            super(searchInput);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected boolean matches(String query, ProductGroup item) {
            // The group name is upper-cased in the default locale and tested for containing the
            // query as passed in.
            return item.getName().toUpperCase().contains(query);
        }
    }
}
