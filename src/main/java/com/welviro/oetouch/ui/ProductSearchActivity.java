package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.welviro.oetouch.ui.intents.MainActivityIntents;

/**
 * The searchable activity for product searches: SearchHandler starts it with the query and the
 * page's app data, and it hands both to MainActivity as a SearchForProducts command, with the
 * search info of the query. The "Scan Using Camera" suggestion starts it with its own action: that
 * search opens the camera first.
 */
public class ProductSearchActivity extends Activity {

    static final String ACTION_SCAN_BARCODE = "com.welviro.actions.scan_barcode";
    static final String ACTION_ADD_AS_COMMENT = "com.welviro.actions.add_as_cmt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "Add as Comment" row carries the typed text as its data: an AddOrderComment command.
        boolean comment = ACTION_ADD_AS_COMMENT.equals(getIntent().getAction());
        Intent command = MainActivityIntents.createIntent(comment ? MainActivityIntents.MainActivityCommand.AddOrderComment
                : MainActivityIntents.MainActivityCommand.SearchForProducts, this);
        command.putExtras(getIntent());
        command.setData(getIntent().getData());
        ProductSearchPage.SearchInfo info = new ProductSearchPage.SearchInfo();
        info.setSearchString(getIntent().getStringExtra(SearchManager.QUERY));
        info.setCaptureBarcode(ACTION_SCAN_BARCODE.equals(getIntent().getAction()));
        MainActivityIntents.setSearchInfo(command, info);
        startActivity(command);
        finish();
    }
}
