package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.ui.intents.MainActivityIntents;

/**
 * The searchable activity for order searches: SearchHandler starts it with the query and the
 * page's app data, and it hands both to MainActivity as a SearchForOrders command. The "Advanced
 * Search" suggestion starts it with its own action, which becomes a SearchForOrdersAdv command; the
 * "Scan Using Camera" one with another, whose search opens the camera first.
 */
public class OrderSearchActivity extends Activity {

    static final String ACTION_ADVANCED_SEARCH = "com.welviro.oetouch.actions.advanced_search";
    static final String ACTION_SCAN_BARCODE = "com.welviro.oetouch.actions.scan_barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent search = getIntent();
        // The search info of the page searched from (OrderSearchFragment's app data) keeps its
        // order type and filters; without one, all orders are searched.
        Bundle appData = search.getBundleExtra(SearchManager.APP_DATA);
        OrderManager.OrderSearchInfo info = null;
        if (appData != null) {
            appData.setClassLoader(OrderManager.OrderSearchInfo.class.getClassLoader());
            info = appData.getParcelable("order_search_info");
        }
        if (info == null) {
            info = new OrderManager.OrderSearchInfo();
        }
        boolean advanced = ACTION_ADVANCED_SEARCH.equals(search.getAction());
        if (!advanced) {
            info.searchText = search.getStringExtra(SearchManager.QUERY);
            info.browseByType = false;
            info.scanBarcode = ACTION_SCAN_BARCODE.equals(search.getAction());
        }
        Intent command = MainActivityIntents.createIntent(advanced
                ? MainActivityIntents.MainActivityCommand.SearchForOrdersAdv
                : MainActivityIntents.MainActivityCommand.SearchForOrders, this);
        MainActivityIntents.setSearchInfo(command, info);
        startActivity(command);
        finish();
    }
}
