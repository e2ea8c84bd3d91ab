package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welviro.oetouch.ui.intents.MainActivityIntents;

/**
 * The searchable activity for product searches: SearchHandler starts it with the query and the
 * page's app data, and it hands both to MainActivity as a SearchForProducts command.
 */
public class ProductSearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent command = MainActivityIntents.createIntent(MainActivityIntents.MainActivityCommand.SearchForProducts, this);
        command.putExtras(getIntent());
        startActivity(command);
        finish();
    }
}
