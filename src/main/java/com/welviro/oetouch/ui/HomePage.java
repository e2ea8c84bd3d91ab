package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.NavigationItem;
import com.welviro.oetouch.ui.navigation.NavigationProvider;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

/**
 * The root page MainActivity shows: the navigation provider's items, each with its title and
 * description; picking one navigates to it.
 */
public class HomePage extends BasePageFragment implements AdapterView.OnItemClickListener {

    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;

    private ItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getContentHost().setContentSource(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    @Override
    protected void configureToolbar(ToolbarConfig toolbar) {
        toolbar.setTitle(R.string.nav_home);
    }

    /**
     * The provider's items follow the signed-in user, so they are read again on every refresh.
     */
    @Override
    public void refresh() {
        NavigationController navigator = getNavigationController();
        NavigationProvider provider = (navigator != null) ? navigator.getProvider() : null;
        adapter.clear();
        if (provider != null) {
            for (NavigationItem item : provider.getItems()) {
                if (item.getPage() != PageId.Home) {
                    adapter.add(item);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getNavigationController().navigateToItem(adapter.getItem(position));
    }

    private class ItemAdapter extends ArrayAdapter<NavigationItem> {
        ItemAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            NavigationItem item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitleId());
            TextView description = view.findViewById(android.R.id.text2);
            if (item.getDescriptionId() != 0) {
                description.setText(item.getDescriptionId());
            } else {
                description.setText(null);
            }
            return view;
        }
    }
}
