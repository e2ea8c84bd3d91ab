/*
 * Lets the user pick an existing product group from a list loaded in the background, or ask for a
 * new one. onCreateDialog builds the list, adapter and ContentHost. onActivityCreated then fetches
 * the listener and starts loader 42; onCreateLoader shows a loading state, and onLoadFinished
 * fills the adapter and shows the content. Tapping a row dismisses the dialog and reports that
 * group, while the positive button reports a request for a new group.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.dialog.ListenerDialogFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

public class ProductGroupDialog extends ListenerDialogFragment
        implements LoaderManager.LoaderCallbacks<List<ProductGroup>>, AdapterView.OnItemClickListener, BindingAdapter.ViewBinder<ProductGroup> {
    @UIOutlet(viewId = R.id.content_host)
    private ContentHost contentHost;

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    private BindingAdapter<ProductGroup> adapter;
    private ProductGroupListener listener;

    public static void show(FragmentManager fragmentManager, ProductGroupListener listener) {
        ProductGroupDialog dialog = new ProductGroupDialog();
        dialog.setListener(listener);
        dialog.show(fragmentManager, "SEL_PRD_GRP");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_add_to_group)
                .setView(buildContentView(activity))
                .setPositiveButton(R.string.action_new_group, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNewGroupClicked();
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = getListener(ProductGroupListener.class);
        // The callbacks below use contentHost and adapter, so the loader starts only here, after
        // onCreateDialog has created them.
        getLoaderManager().initLoader(42, null, this);
    }

    @Override
    public void bindView(View view, ProductGroup prodGroup, boolean v) {
        ((TextView)view).setText(prodGroup.getName());
    }

    @Override
    public Loader<List<ProductGroup>> onCreateLoader(int id, Bundle args) {
        Loader<List<ProductGroup>> loader = null;
        // Any other id returns null, so 42 must match the id passed to initLoader.
        if(id==42) {
            contentHost.showLoading();
            loader = ProductGroupManager.loadProductGroups(getActivity());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<ProductGroup>> loader, List<ProductGroup> data) {
        contentHost.showContent();
        // Only the results of loader 42 go into the adapter; the loading state ends either way.
        if(loader.getId()==42) adapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ProductGroup>> loader) {
        contentHost.showContent();
        // Empties the list when the loader's data is no longer valid.
        adapter.setItems((List<ProductGroup>)null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes before the listener runs, whether or not a listener is set.
        dismiss();

        if(listener!=null) {
            // position indexes the adapter's current items, which is the list delivered by
            // onLoadFinished.
            ProductGroup prodGroup = (ProductGroup) adapter.getItem(position);
            listener.onGroupSelected(prodGroup);
        }
    }

    private void onNewGroupClicked() {
        if(listener!=null) listener.onNewGroupRequested();
    }

    private View buildContentView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.simple_list, null);
        // Keeps the dialog from collapsing while the list is empty or loading; DisplayUtil
        // converts 165 to pixels for this context.
        view.setMinimumHeight(DisplayUtil.toPixels(165, context));

        UIUtils.injectViews(view, this);

        adapter = new BindingAdapter<ProductGroup>(context, android.R.layout.simple_list_item_single_choice, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Sets the caption and image for ContentHost's empty state, and ties its content to the
        // adapter filled by the loader.
        contentHost.setEmptyCaption(R.string.no_groups_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setContentSource(adapter);

        return view;
    }

    public static interface ProductGroupListener {
        void onGroupSelected(ProductGroup group);
        void onNewGroupRequested();
    }
}
