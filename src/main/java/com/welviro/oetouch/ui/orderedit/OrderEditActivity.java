/*
 * Hosts the order edit pages and holds the one OrderEditSession they share, handed out through
 * createTaskTag. onActivityReady sets up the toolbar and page navigator. On a first launch it
 * pushes the items page as root and seeds the session from the intent's "order_to_edit" release.
 * After recreation it rebuilds the session from the bundle that onSaveInstanceState wrote.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.ui.NavigationActivity;
import com.usgsainc.oetouch.R;

public class OrderEditActivity extends NavigationActivity {
    // State
    private OrderEditSession editState;


    @Override
    protected void onActivityReady(Bundle savedInstanceState){
        super.onActivityReady(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar)findViewById(R.id.app_toolbar);
        setupToolbar(toolbar);

        getPageNavigator().setContainerId(R.id.content_frame);
        // The session is created before either branch, so createTaskTag never returns null once
        // the activity is ready.
        editState = new OrderEditSession();

        if (savedInstanceState == null){
            // Push the first page onto our navigation stack
            getPageNavigator().setRootPage(new OrderEditItemsFragment());

            // Configure from intent
            OrderRelease release = getIntent().getParcelableExtra("order_to_edit");
            editState.setRelease(release);
        }
        else {
            editState.restoreFromBundle(savedInstanceState);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is written after the superclass state, and onActivityReady reads it back
        // from this same bundle.
        editState.saveToBundle(outState);
    }

    /**
     * Returns the current order edit session
     */
    public OrderEditSession createTaskTag(){
        return editState;
    }

    /**
     * Exits the activity, returning a "RESULT_OK" code to the launcher
     */
    public void finishWithResultOk(){
        setResult(RESULT_OK);
        finish();
    }
}
