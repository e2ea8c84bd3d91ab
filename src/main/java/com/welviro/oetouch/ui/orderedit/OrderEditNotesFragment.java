/*
 * Edits the shipping instructions and internal notes of the order being edited, on two tabs that
 * each show one text field. onCreateView builds the tabs and restores the selected one.
 * onActivityCreated gets the header overrides from the activity's edit session and fills the
 * fields on first creation only. When the page is navigated away from, startNavigation copies both
 * fields back into those same overrides before letting navigation proceed. The overrides object is
 * shared with the session, so the text is written straight into the session's state.
 */
package com.welviro.oetouch.ui.orderedit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.ui.BasePageFragment;
import com.welviro.oetouch.ui.animation.SlideAnimationFactory;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

public class OrderEditNotesFragment extends BasePageFragment {

    private OrderOverrides overrides;

    @UIOutlet(viewId = R.id.tab_view)
    private TabHost tabHost;

    @UIOutlet(viewId = R.id.instrs_input)
    private EditText instructionsInput;

    @UIOutlet(viewId = R.id.notes_input)
    private EditText notesInput;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The outlet fields are read immediately after this call, so they must be populated by the
        // time it returns.
        View v = inflateLayout(inflater, container, R.layout.page_order_edit_notes);
        Context context = getContext();

        // A TabHost looked up from a layout needs setup() before any tab is added.
        tabHost.setup();

        TabHost.TabSpec ship = tabHost.newTabSpec("instrs");
        ship.setIndicator(TabViewFactory.newTabView(context, R.string.ship_info_instrs));
        // The tab's content is an existing child view found by id, so no content factory is
        // involved.
        ship.setContent(R.id.instrs_input);
        tabHost.addTab(ship);

        TabHost.TabSpec bill = tabHost.newTabSpec("notes");
        bill.setIndicator(TabViewFactory.newTabView(context, R.string.ship_info_notes));
        bill.setContent(R.id.notes_input);
        tabHost.addTab(bill);

        // Switching tabs slides the two text fields in opposite directions.
        tabHost.setOnTabChangedListener(new OrderEditNotesFragment.TabChangeHandler());

        // Restores the tab index saved in onSaveInstanceState: 0 is instructions and 1 is notes,
        // in the order the tabs were added.
        if (savedInstanceState != null) {
            tabHost.setCurrentTab(savedInstanceState.getInt("selected_tab"));
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The view may not exist when state is saved, so the tab index is only stored when the
        // TabHost is set.
        if (tabHost != null) {
            outState.putInt("selected_tab", tabHost.getCurrentTab());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        OrderEditActivity activity = (OrderEditActivity) getActivity();
        OrderEditSession session = activity.createTaskTag();
        // This may be the session's working copy or the order's committed overrides. It can be
        // null when the session has no release.
        overrides = session.getOrderOverrides();

        // On recreation the fields are not reloaded, so text restored with the views is not
        // overwritten by the stored values.
        if (savedInstanceState == null) {
            loadFields();
        }

    }

    @Override
    protected void configureToolbar(ToolbarConfig toolbarConfig) {
        toolbarConfig.setTitle(R.string.title_notes);
        toolbarConfig.setShowHomeIcon(true);
        toolbarConfig.setMenu(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar home icon acts as back navigation.
            case android.R.id.home:
                getNavigator().goBack();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void startNavigation(NavigationRequest request) {
        // Saving first means the overrides hold the edited text before the next page reads them.
        saveFields();
        request.continueNavigation();
    }

    private void loadFields() {

        // With no overrides there is nothing to read or write, and the fields keep whatever they
        // show.
        if (overrides == null) {
            return;
        }

        instructionsInput.setText(overrides.getShippingInstructions());
        notesInput.setText(overrides.getInternalNotes());
    }

    private void saveFields() {

        if (overrides == null) {
            return;
        }

        overrides.setShippingInstructions(instructionsInput.getText().toString());
        overrides.setInternalNotes(notesInput.getText().toString());
    }

    /**
     * Extends the slide helper only to reach its animation builders, which are created from the
     * fragment's activity.
     */
    private class TabChangeHandler extends SlideAnimationFactory implements TabHost.OnTabChangeListener {

        public TabChangeHandler() {
            super(OrderEditNotesFragment.this.getActivity());
        }

        @Override
        public void onTabChanged(String tabId) {

            // Moving to notes slides instructions out to the left and notes in from the right. Any
            // other tab id plays the reverse.
            if ("notes".equals(tabId)) {
                instructionsInput.setAnimation(slideOutLeft());
                notesInput.setAnimation(slideInFromRight());
            } else {
                instructionsInput.setAnimation(slideInFromLeft());
                notesInput.setAnimation(slideOutRight());
            }
        }
    }

}
