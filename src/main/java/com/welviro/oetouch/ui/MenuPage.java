/*
 * Account menu page that shows a sectioned list. Profile and logout rows are always present.
 * Unless the user hides account review, rows for bids and open orders follow, plus invoices and AR
 * inquiry, each behind its own user flag. MenuAdapter builds the row lists once from the session
 * user and gives every row a fixed id. onItemClick dispatches on that id to push a profile page,
 * log out, open an order list or open AR inquiry through the navigation controller. A toolbar
 * search, scoped to orders, opens an order list across all order types filtered by the query.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.adapter.SectionedAdapter;
import com.welviro.oetouch.ui.branchviews.TwoLineViewHolder;
import com.welviro.oetouch.ui.search.SearchHandler;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPage extends BasePageFragment implements AdapterView.OnItemClickListener {

    /**
     * Filled by inflateContentView in onCreateView, which must run before listView is used.
     */
    @UIOutlet(viewId=R.id.list_view)
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContentView(inflater, container, R.layout.simple_list, R.id.content_host);
        // The adapter reads the session user only while it is being built, so the rows reflect the
        // user's flags at the moment the view is created.
        MenuAdapter adapter = new MenuAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void configureToolbar(ToolbarConfig bar) {
        // A missing user counts as not hiding account review, so the standard menu is shown. The
        // cart_only menu is used only when a user is present and has account review hidden.
        User user = SessionManager.getUser();
        boolean searchless = (user != null && user.getHideAccountReview());
        bar.setTitle(R.string.title_account);
        bar.setMenu(searchless ? R.menu.cart_only : R.menu.standard);
        bar.setSearchScope(SearchHandler.SearchScope.Orders);
    }

    @Override
    public boolean onSearchSubmitted(String query) {
        boolean consumed = true;
        // A blank query returns false and opens nothing. Any other query opens an order list of
        // all types filtered by the text.
        if (!StringUtils.isAnyBlank(query)) {
            openOrderList(OrderManager.OrderType.All, query);
        } else {
            consumed = false;
        }
        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // These ids come from MenuAdapter.getSectionItemId and must stay in step with it.
        switch ((int)id) {
            case 0: showProfile(); break;
            case 1: getMainActivity().logout(); break;
            case 2: openOrderList(OrderManager.OrderType.Bids, null); break;
            case 3: openOrderList(OrderManager.OrderType.Open, null); break;
            case 4: openOrderList(OrderManager.OrderType.Invoices, null); break;
            case 5: showArInquiry(); break;
        }
    }

    private void showProfile() {
        ProfilePage page = new ProfilePage();
        getNavigationController().pushFromCurrent(page);
    }

    /**
     * browseByType is always set, and searchText is null for menu rows, so only search submissions
     * filter by text.
     */
    private void openOrderList(OrderManager.OrderType orderType, String searchText) {
        OrderManager.OrderSearchInfo searchInfo = new OrderManager.OrderSearchInfo();
        searchInfo.orderType = orderType;
        searchInfo.browseByType = true;
        searchInfo.searchText = searchText;
        OrderSearchFragment page = new OrderSearchFragment();
        page.setSearchInfo(searchInfo);
        getNavigationController().pushFromCurrent(page);
    }

    private void showArInquiry() {
        getNavigationController().pushFromCurrent(new ARInquiryFragment());
    }

    private static class MenuAdapter extends SectionedAdapter {

        private Activity activity;
        private List<String> sectionTitles;
        private List<String> profileItems;
        private List<String> acctReviewItems;

        /**
         * Row of the invoices item within the account review section, or -1 when history is
         * hidden. It can only be 2, because Bids and Open always come first.
         */
        private int historyIndex = -1;
        /**
         * Row of the AR inquiry item, or -1 when hidden. It is 3 when invoices precede it,
         * otherwise 2.
         */
        private int arInquiryIndex = -1;

        public MenuAdapter(Activity act) {
            activity = act;
            Resources resources = activity.getResources();
            // Unlike configureToolbar, this reads the user's flags without a null check, so a
            // session user must exist when the adapter is built.
            User user = SessionManager.getUser();
            sectionTitles = new ArrayList<String>();
            profileItems = new ArrayList<String>();
            acctReviewItems = new ArrayList<String>();
            sectionTitles.add(resources.getString(R.string.section_profile));
            profileItems.add(resources.getString(R.string.acct_profile));
            profileItems.add(resources.getString(R.string.acct_logout));
            // When account review is hidden only one section exists, and getSectionItemCount and getSectionItem
            // never see section 1.
            if (!user.getHideAccountReview()) {
                sectionTitles.add(resources.getString(R.string.section_acct_review));
                acctReviewItems.add(resources.getString(R.string.order_type_bids));
                acctReviewItems.add(resources.getString(R.string.order_type_open));
                if (!user.getHideHistory()) {
                    acctReviewItems.add(resources.getString(R.string.order_type_inv));
                    historyIndex = 2;
                }
                if (!user.getHideARInquiry()) {
                    acctReviewItems.add(resources.getString(R.string.ar_inq));
                    // historyIndex > 0 holds only when invoices were added, so AR inquiry follows
                    // them at row 3; otherwise it takes row 2, right after Open.
                    arInquiryIndex = (historyIndex > 0) ? (historyIndex + 1) : 2;
                }
            }
        }

        @Override
        public int getSectionCount() {
            return sectionTitles.size();
        }

        @Override
        public int getSectionItemCount(int section) {
            // Any section other than 0 and 1 reports zero rows.
            int count = 0;
            switch (section) {
                case 0: count = profileItems.size(); break;
                case 1: count = acctReviewItems.size(); break;
            }
            return count;
        }

        @Override
        public Object getSectionHeader(int section) {
            return sectionTitles.get(section);
        }

        @Override
        public Object getSectionItem(SectionPosition position) {
            String menuItem = null;
            switch (position.section) {
                case 0: menuItem = profileItems.get(position.row); break;
                case 1: menuItem = acctReviewItems.get(position.row); break;
            }
            return menuItem;
        }

        // Maps each row to the fixed id handled by onItemClick
        @Override
        public long getSectionItemId(SectionPosition position) {
            // Section 0 rows keep their row number (Profile 0, Logout 1). With every account
            // review item shown, rows 0 to 3 give 2, 3, 4 (row equals historyIndex 2) and 5 (row
            // equals arInquiryIndex 3). With history hidden, AR inquiry sits at row 2 and matches
            // arInquiryIndex before the +2 rule is reached, so it still yields 5.
            return position.section == 0 ? position.row : (position.row == historyIndex ? 4 : (position.row == arInquiryIndex ? 5: position.row + 2));
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            String sectionTitle = (String)getSectionHeader(section);
            TwoLineViewHolder holder = null;
            // A recycled header view already carries its holder in its tag; only a freshly
            // inflated one gets a new holder.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.list_item_section_header, parent, false);
                holder = new TwoLineViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TwoLineViewHolder)convertView.getTag();
            }
            holder.title.setText(sectionTitle);
            return convertView;
        }

        @Override
        public View getItemView(SectionPosition position, View convertView, ViewGroup parent) {
            String itemName = (String)getSectionItem(position);
            // convertView is cast straight to TextView, relying on item rows always being the
            // simple_list_item layout inflated below.
            TextView view = (TextView)convertView;
            if (view == null) {
                view = (TextView)activity.getLayoutInflater().inflate(R.layout.simple_list_item, parent, false);
            }
            view.setText(itemName);
            return view;
        }
    }
}
