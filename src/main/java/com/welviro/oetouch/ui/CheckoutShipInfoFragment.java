/*
 * Edits the order submittal loaded for checkout: a loader delivers it, populateFields copies it
 * into the fields and pickers, picker selections and dialogs write into it at once, and readFields
 * copies the typed text back before any save, check or move on. Until the loader delivers,
 * submittal is null and clicks, selections and navigation leave it alone. The pick lists come from
 * the session user and are fixed at load; picker positions index straight into them, so a list and
 * its picker's adapter must stay built from the same data.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.AuthorizedBuyer;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.adapter.LabeledListAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.dialogs.FollowupDialog;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.welviro.sdk.util.ValidationManager;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * First checkout step, pushed by the cart once it has been repriced: PO, release, required date,
 * order status, ship via (and the branch it ships from, when the ship via allows another one) and
 * who ordered, for the order built from the cart. The values are kept in order_addl whenever the
 * page is left; the menu opens the shipping instructions and notes, and next goes on to the
 * review, asking first about a follow-up when the order is a bid and the salesperson's settings
 * ask for it.
 */
public class CheckoutShipInfoFragment extends BasePageFragment
        implements LoaderManager.LoaderCallbacks<OrderSubmittal>, View.OnClickListener,
        AdapterView.OnItemSelectedListener, DatePickerFragment.DateSetListener,
        FollowupDialog.FollowupListener {

    @UIOutlet(viewId = R.id.po_input)
    private EditText poInput;
    @UIOutlet(viewId = R.id.rel_input)
    private EditText releaseInput;
    @UIOutlet(viewId = R.id.reqdt_btn)
    private Button reqDateButton;
    @UIOutlet(viewId = R.id.order_stat_picker)
    private Spinner orderStatusPicker;
    @UIOutlet(viewId = R.id.ship_via_picker)
    private Spinner shipViaPicker;
    @UIOutlet(viewId = R.id.ship_br_picker)
    private Spinner shipBranchPicker;
    @UIOutlet(viewId = R.id.cnt_name_spinner)
    private Spinner contactNameSpinner;
    @UIOutlet(viewId = R.id.cnt_name_input)
    private EditText contactNameInput;
    @UIOutlet(viewId = R.id.cnt_phone_input)
    private EditText contactPhoneInput;
    @UIOutlet(viewId = R.id.cnt_email_input)
    private EditText contactEmailInput;
    @UIOutlet(viewId = R.id.next_btn)
    private FloatingActionButton nextButton;

    /**
     * Null before onLoadFinished and after onLoaderReset.
     */
    private OrderSubmittal submittal;
    /**
     * Checks the PO and release inputs named by the user's rule; built in onCreateView so it
     * exists before any click.
     */
    private ValidationManager requiredValidator;
    /**
     * Parallel to the items of its picker, so position n is element n.
     */
    private List<String> statuses = new ArrayList<>();
    private List<ShipVia> shipVias = new ArrayList<>();
    /**
     * Ids of the user's authorized branches, in the user's order.
     */
    private List<String> branches = new ArrayList<>();
    private List<AuthorizedBuyer> buyers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_checkout_ship_info, R.id.content_host);

        reqDateButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        orderStatusPicker.setOnItemSelectedListener(this);
        shipViaPicker.setOnItemSelectedListener(this);
        shipBranchPicker.setOnItemSelectedListener(this);
        contactNameSpinner.setOnItemSelectedListener(this);

        // The user's rule names the required fields by its first letter: P, R or B (both).
        requiredValidator = new ValidationManager(getActivity(), R.string.msg_req_field);
        User user = SessionManager.getUser();
        String required = (user == null) ? null : user.getPoRelRequired();
        // A null user or blank rule becomes 'N', requiring nothing; e.g. "Release" requires only
        // the release field.
        char rule = StringUtils.isAnyBlank(required) ? 'N' : required.charAt(0);
        if (rule == 'P' || rule == 'B') {
            requiredValidator.addRequirement(poInput, R.string.ship_info_po);
        }
        if (rule == 'R' || rule == 'B') {
            requiredValidator.addRequirement(releaseInput, R.string.ship_info_rel);
        }

        // Loading stays shown until onLoadFinished switches to the content.
        getContentHost().showLoading();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses loader id 0 after recreation, so a rotation gets the loaded submittal
        // again instead of reloading.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_ship_info);
        config.setMenu(R.menu.checkout_ship_info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit_note) {
            getNavigator().pushPage(new CheckoutNotesFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every move away from the page (on to the notes or the review, or back to the cart) first
     * keeps what was entered.
     */
    @Override
    public void startNavigation(NavigationRequest request) {
        UIUtils.hideKeyboard(this);
        // Before the submittal loads there is nothing to save and navigation goes on at once.
        if (submittal != null) {
            // Text fields are copied in first so the save holds what is on screen; the save then
            // runs as part of the navigation request, with msg_addl_upd_error passed along.
            readFields();
            request.runTaskWithIds(OrderManager.saveOrderOffline(submittal), false, -1, R.string.msg_addl_upd_error);
        } else {
            request.continueNavigation();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks before the load are dropped.
        if (submittal == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.reqdt_btn:
                // Opens on the current required date; the "req_date" tag comes back to
                // onDateChosen, which ignores it as this is the page's only date picker.
                DatePickerFragment.showDate(getFragmentManager(), submittal.getRequiredDate(), "req_date", this);
                break;
            case R.id.next_btn:
                // Copied before branching so the submittal holds the typed text whichever way the
                // click goes.
                readFields();
                if (requiredValidator.hasErrors()) {
                    OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_req_info);
                    // Focus moves to the first missing required field after the info dialog is
                    // shown.
                    requiredValidator.firstInvalidField().requestFocus();
                } else if (submittal.isBid() && SalespersonPrefs.loadSettings(getActivity()).isPromptForFollowup()) {
                    // The dialog is primed with any follow-up already on the order; either answer
                    // leads on to the review.
                    FollowupDialog.show(getFragmentManager(), submittal.getBidFollowupDate(), submittal.getBidFollowupNotes(), this);
                } else {
                    showReview();
                }
                break;
        }
    }

    @Override
    public void onDateChosen(String tag, Calendar calendar) {
        submittal.setRequiredDate(calendar.getTime());
        reqDateButton.setText(NumberFormatter.formatDate(submittal.getRequiredDate()));
    }

    @Override
    public void onSchedule(Date date, String notes) {
        submittal.setBidFollowupDate(date);
        submittal.setBidFollowupNotes(notes);
        showReview();
    }

    @Override
    public void onDontSchedule() {
        // Declining clears any follow-up kept from before, so the order goes on without one.
        submittal.setBidFollowupDate(null);
        submittal.setBidFollowupNotes(null);
        showReview();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Also reached for the selections populateFields sets, so a loaded value missing from its
        // list is replaced here by the first item, e.g. an order status not in statuses becomes
        // statuses.get(0).
        if (submittal == null) {
            return;
        }
        switch (parent.getId()) {
            case R.id.order_stat_picker:
                submittal.setOrderStatus(statuses.get(position));
                break;
            case R.id.ship_via_picker:
                ShipVia shipVia = shipVias.get(position);
                submittal.setShipVia(shipVia.getId());
                // Only a ship via that may ship from another branch offers the branch picker;
                // otherwise the order ships from the account's branch.
                boolean branchAllowed = shipVia.getCanOverrideShipBranch() && !branches.isEmpty();
                shipBranchPicker.setVisibility(branchAllowed ? View.VISIBLE : View.GONE);
                // With the picker shown, the branch is whatever it currently selects, set from the
                // loaded branch or the first one; hidden, the branch is cleared to null.
                submittal.setShipBranch(branchAllowed ? branches.get(shipBranchPicker.getSelectedItemPosition()) : null);
                break;
            case R.id.ship_br_picker:
                submittal.setShipBranch(branches.get(position));
                break;
            case R.id.cnt_name_spinner:
                AuthorizedBuyer buyer = buyers.get(position);
                // Showing the buyer already on the order keeps its phone and e-mail as entered.
                if (buyer.getBuyer().equals(submittal.getOrderByOverride())) {
                    break;
                }
                // E.g. when the loaded order-by name matches no buyer, the first buyer is
                // preselected and its phone and e-mail overwrite the loaded ones.
                submittal.setOrderByOverride(buyer.getBuyer());
                submittal.setOrderByContact(buyer.getContactId());
                submittal.setOrderByPhone(buyer.getPhone());
                submittal.setOrderByEmail(buyer.getEmail());
                contactPhoneInput.setText(buyer.getPhone());
                contactEmailInput.setText(buyer.getEmail());
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public Loader<OrderSubmittal> onCreateLoader(int id, Bundle args) {
        return OrderManager.getOrderSubmittal(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<OrderSubmittal> loader, OrderSubmittal data) {
        submittal = data;
        populateFields();
        getContentHost().showContent();
    }

    @Override
    public void onLoaderReset(Loader<OrderSubmittal> loader) {
        // After a reset the page stops writing to the old submittal; the fields keep their text.
        submittal = null;
    }

    private void showReview() {
        getNavigator().pushPage(new CheckoutReviewFragment());
    }

    private void readFields() {
        submittal.setCustomerPo(poInput.getText().toString());
        submittal.setReleaseNumber(releaseInput.getText().toString());
        // The typed name counts only when there are no buyers to pick from; otherwise the hidden
        // text field is ignored and the spinner's choice stands.
        if (buyers.isEmpty()) {
            submittal.setOrderByOverride(contactNameInput.getText().toString());
        }
        // Phone and e-mail always come from the fields, so edits made after picking a buyer are
        // kept.
        submittal.setOrderByPhone(contactPhoneInput.getText().toString());
        submittal.setOrderByEmail(contactEmailInput.getText().toString());
    }

    private void populateFields() {
        // Every pick list comes from the session user, read once per load.
        User user = SessionManager.getUser();
        poInput.setText(submittal.getCustomerPo());
        releaseInput.setText(submittal.getReleaseNumber());
        reqDateButton.setText(NumberFormatter.formatDate(submittal.getRequiredDate()));

        // A null or empty list from the user becomes an empty one, which setOptions hides.
        statuses = CollectionUtils.isNotEmpty(user.getValidStatuses()) ? user.getValidStatuses() : new ArrayList<String>();
        shipVias = CollectionUtils.isNotEmpty(user.getValidShipVias()) ? user.getValidShipVias() : new ArrayList<ShipVia>();
        branches = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(user.getAuthorizedBranches())) {
            for (AuthBranch branch : user.getAuthorizedBranches()) {
                branches.add(branch.getId());
            }
        }
        List<String> shipViaNames = new ArrayList<>();
        int shipViaIndex = 0;
        for (ShipVia shipVia : shipVias) {
            // Keeps the position of the ship via whose id matches the order, else 0; e.g. vias A
            // "Truck" and B with blank description, order on B: names become Truck and B, index 1.
            shipViaIndex = shipVia.getId().equals(submittal.getShipVia()) ? shipViaNames.size() : shipViaIndex;
            shipViaNames.add(StringUtils.isAnyBlank(shipVia.getDescription()) ? shipVia.getId() : shipVia.getDescription());
        }
        setOptions(orderStatusPicker, R.string.ship_info_stat, statuses, statuses.indexOf(submittal.getOrderStatus()));
        // A branch not in the list gives -1, which setOptions turns into the first branch.
        setOptions(shipBranchPicker, R.string.ship_info_branch, branches, branches.indexOf(submittal.getShipBranch()));
        setOptions(shipViaPicker, R.string.ship_info_method, shipViaNames, shipViaIndex);
        // Hidden until a ship-via selection reaches onItemSelected, which shows it only when that
        // ship via may override the branch.
        shipBranchPicker.setVisibility(View.GONE);

        // Accounts with authorized buyers pick one of them; others type who ordered.
        buyers = SessionManager.hasAuthorizedBuyers() ? user.getAuthorizedBuyers() : new ArrayList<AuthorizedBuyer>();
        List<String> buyerNames = new ArrayList<>();
        int buyerIndex = 0;
        for (AuthorizedBuyer buyer : buyers) {
            // Same matching as for ship vias: the buyer named on the order, else the first.
            buyerIndex = buyer.getBuyer().equals(submittal.getOrderByOverride()) ? buyerNames.size() : buyerIndex;
            buyerNames.add(buyer.getBuyer());
        }
        setOptions(contactNameSpinner, R.string.ship_info_contact, buyerNames, buyerIndex);
        contactNameSpinner.setVisibility(buyers.isEmpty() ? View.GONE : View.VISIBLE);
        contactNameInput.setVisibility(buyers.isEmpty() ? View.VISIBLE : View.GONE);
        contactNameInput.setText(submittal.getOrderByOverride());
        contactPhoneInput.setText(submittal.getOrderByPhone());
        contactEmailInput.setText(submittal.getOrderByEmail());
    }

    private void setOptions(Spinner picker, int titleRes, List<String> options, int selection) {
        picker.setAdapter(new LabeledListAdapter<>(getActivity(), titleRes, options));
        // An empty list hides the picker and leaves it with nothing selected, so no selection from
        // it writes into the submittal.
        picker.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
        if (!options.isEmpty()) {
            // A -1 index from a missing value falls back to the first option.
            picker.setSelection(Math.max(selection, 0));
        }
    }
}
