/*
 * Edits an order's header values (PO, release, required date, status, ship via) in an
 * OrderOverrides object taken from the host activity's OrderEditSession. onActivityCreated gets
 * that object and populateFields fills the widgets from it. After that, focus loss, spinner
 * selections and date picks write back into it and recolor any field whose value differs from the
 * order. Save checks the user's PO/release rule, then commits through the session. startNavigation
 * traps back navigation so unsaved changes raise a discard dialog.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.BasePageFragment;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.adapter.LabeledListAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.ValidationManager;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Form for editing order ship info / header change fields
 */
public class ShipInfoFragment extends BasePageFragment
implements View.OnClickListener,
DatePickerFragment.DateSetListener,
OptionDialogFragment.ResultListener {
    // UI
    @UIOutlet(viewId = R.id.title_view)
    private TextView titleView;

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

    @UIOutlet(viewId = R.id.contact_heading)
    private TextView contactHeading;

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

    // State
    private OrderEditSession editState;
    /**
     * Comes from the session: created on the first pass, fetched back after recreation. Every
     * listener on this page writes into it, so it must be set before any of them fires.
     */
    private OrderOverrides orderOverrides;

    /**
     * Holds the PO and release requirements built in setupRequiredFields, and is checked only when
     * Save is pressed.
     */
    private ValidationManager requiredValidator;
    /**
     * While true, back navigation checks for unsaved changes. Save and discard clear it so their
     * own goBack call gets past startNavigation. Home sets it again.
     */
    private boolean allowExit = true;
    /**
     * Set while populateFields loads values so that updateFieldColors skips its work until every
     * widget has been filled.
     */
    private boolean suppressUpdates = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflatePage(inflater, container, R.layout.page_checkout_ship_info, R.id.content_host);

        // Reuse the ship info layout, hiding the items not needed for an update
        titleView.setText(R.string.title_upd_header);
        shipBranchPicker.setVisibility(View.GONE);
        contactHeading.setVisibility(View.GONE);
        contactNameSpinner.setVisibility(View.GONE);
        contactNameInput.setVisibility(View.GONE);
        contactPhoneInput.setVisibility(View.GONE);
        contactEmailInput.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        // Track field edits
        FieldFocusListener listener = new FieldFocusListener();
        // PO and release text is copied into the overrides when the field loses focus and on save.
        poInput.setOnFocusChangeListener(listener);
        releaseInput.setOnFocusChangeListener(listener);
        reqDateButton.setOnClickListener(this);

        // One listener serves both spinners and picks the override to write by the spinner's view
        // id.
        SpinnerSelectionListener pickerListener = new SpinnerSelectionListener();
        orderStatusPicker.setOnItemSelectedListener(pickerListener);
        shipViaPicker.setOnItemSelectedListener(pickerListener);

        // PO / REL validation rules
        setupRequiredFields();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get state
        OrderEditActivity host = (OrderEditActivity) getActivity();
        editState = host.createTaskTag();

        // Get or restore overrides
        if (savedInstanceState == null){
            // On a first pass the session is asked for overrides to edit. After recreation the
            // activity has already rebuilt the session from its bundle, so the existing overrides
            // are reused.
            orderOverrides = editState.createOverrides();
        }
        else{
            orderOverrides = editState.getOrderOverrides();
        }

        // The spinners get adapters only here, after orderOverrides is assigned.
        populateFields();
    }

    /**
     * Configures the navigation toolbar and options menu for this page
     */
    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_order_detail);
        config.setShowHomeIcon(true);
        config.setLogoRes(R.drawable.ic_action_close);
        config.setMenu(R.menu.order_edit_header);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;

        switch (item.getItemId()){
            case android.R.id.home:
                // Exit with a discard dialog as needed
                allowExit = true;
                getNavigator().goBack();
                isConsumed = true;
                break;
            case R.id.menu_edit_note:
                getNavigator().pushPage(new OrderEditNotesFragment());
                isConsumed = true;
                break;
            case R.id.menu_save:
                if (validateRequiredFields()){
                    // Save edit changes and exit
                    allowExit = false;
                    // The text is copied here as well as on focus loss, because the field still
                    // holding focus has not yet reported its last edit.
                    orderOverrides.setCustomerPo(poInput.getText().toString());
                    orderOverrides.setReleaseNumber(releaseInput.getText().toString());
                    // Committing before goBack, with allowExit already false, lets the dismissal
                    // pass without raising the discard dialog.
                    editState.commitOverrides();
                    getNavigator().goBack();
                }

                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return isConsumed;
    }

    @Override
    public void startNavigation(NavigationRequest request){

        // Traps back navigation requests to show a save warning
        if (request.getTransition() == NavigationRequest.NavigationType.DismissCurrent){
            // Only a DismissCurrent request is checked. Pushing a page such as the notes editor
            // always continues.
            if (allowExit && hasUnsavedChanges()){
                showDiscardDialog();
                // The page stays open. It is the dialog's result, handled in onOptionSelected,
                // that leaves the page.
                request.cancelNavigation();
            }
            else{
                request.continueNavigation();
            }
        }
        else {
            request.continueNavigation();
        }
    }

    /**
     * Receive button clicks from UI
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.reqdt_btn:
                showRequiredDatePicker();
                break;
        }
    }

    /**
     * Receive date picker results
     */
    @Override
    public void onDateChosen(String container, Calendar cal) {
        // Update the date
        orderOverrides.setRequiredDate(cal.getTime());
        // The button text is set from the override just stored, so what it shows matches the saved
        // value.
        reqDateButton.setText(NumberFormatter.formatDate(orderOverrides.getRequiredDate()));
        updateFieldColors();
    }

    /**
     * Process discard changes warning
     */
    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String optionsTag, OptionDialogFragment.ButtonOption selectedAction) {
        // Only the discard choice acts. Any other button closes the dialog and leaves the edits
        // and the page as they are.
        if (selectedAction == OptionDialogFragment.ButtonOption.DISCARD_CHANGES) {
            // Discard
            editState.discardOverrides();
            // Cleared before goBack so the discarded state does not raise the dialog a second
            // time.
            allowExit = false;
            getNavigator().goBack();
        }
    }

    private void setupRequiredFields(){
        // Evaluate the user's PO / REL requirements
        requiredValidator = new ValidationManager(getActivity(), R.string.msg_req_field);
        User user = SessionManager.getUser();
        // Only the first character of the user's setting counts. For example "B" requires both
        // fields, while a blank setting or any other letter requires neither.
        String required = user.getPoRelRequired();
        if (!StringUtils.isAnyBlank(required)){
            switch (required.charAt(0)){
                case 'P':
                    requiredValidator.addRequirement(poInput, R.string.ship_info_po);
                    break;
                case 'R':
                    requiredValidator.addRequirement(releaseInput, R.string.ship_info_rel);
                    break;
                case 'B':
                    requiredValidator.addRequirement(poInput, R.string.ship_info_po);
                    requiredValidator.addRequirement(releaseInput, R.string.ship_info_rel);
                    break;
                default:
                    // No enforcements
                    break;
            }
        }
    }

    private boolean validateRequiredFields(){
        boolean validated = true;

        // On failure an info dialog is shown and focus moves to the first invalid field so the
        // user lands on it.
        if (requiredValidator.hasErrors()){
            // Fail validation
            OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_req_info);
            EditText target = requiredValidator.firstInvalidField();
            if (target != null){
                target.requestFocus();
            }
            validated = false;
        }

        return validated;
    }

    private void populateFields(){
        // Populate from overrides
        if (orderOverrides != null){
            // Filling the widgets fires listeners, so color updates are held back until every
            // value is in place.
            suppressUpdates = true;

            User user = SessionManager.getUser();
            List<String> validOrderStatuses = user.getValidStatuses();

            // Use fallbacks if the user doesn't have defined their valid statuses or shipvias
            if (!CollectionUtils.isNotEmpty(validOrderStatuses)){
                // Default to Bid
                validOrderStatuses = new ArrayList<>();
                // The stored status is the first character, so an order status of "B" still
                // selects this entry in setStatusOptions.
                validOrderStatuses.add("B-Bid");
            }

            List<ShipVia> validShipVias = user.getValidShipVias();

            if (!CollectionUtils.isNotEmpty(validShipVias)){
                // Default to a placeholder shipvia
                ShipVia defShipVia = new ShipVia();
                // With no description set, ShipViaLabelFormatter falls back to the id, so the
                // spinner shows this id as its label.
                defShipVia.setId("Use Default");

                validShipVias = new ArrayList<>();
                validShipVias.add(defShipVia);
            }

            // Set inputs
            poInput.setText(orderOverrides.getCustomerPo());
            releaseInput.setText(orderOverrides.getReleaseNumber());
            reqDateButton.setText(NumberFormatter.formatDate(orderOverrides.getRequiredDate()));
            // The current value is matched inside each option list. When nothing matches, the
            // first option is selected.
            setStatusOptions(orderOverrides.getOrderStatus(), validOrderStatuses);
            setShipViaOptions(orderOverrides.getShipVia(), validShipVias);

            // Allow text listeners to operate
            suppressUpdates = false;

            // Update colors
            updateFieldColors();
        }
    }

    /**
     * Updates the view colors to reflect overridden fields
     */
    private void updateFieldColors(){
        if (!suppressUpdates && editState != null && orderOverrides != null){

            // Red marks a value that differs from the order, and black marks one that matches it.
            int overriddenColor = ContextCompat.getColor(getContext(), R.color.red_text);
            int standardColor = ContextCompat.getColor(getContext(), android.R.color.black);
            Order order = editState.getOrder();
            // Each check below takes the value being edited, falling back to an override saved by
            // an earlier edit, and compares it with the order's own value.
            OrderOverrides existingOverrides = getOverridesOrEmpty();

            // PO
            boolean isOverridden = isStringOverridden(orderOverrides.getCustomerPo(), existingOverrides.getCustomerPo(), order.getCustomerPo());
            poInput.setTextColor(isOverridden ? overriddenColor : standardColor);

            // REL
            isOverridden = isStringOverridden(orderOverrides.getReleaseNumber(), existingOverrides.getReleaseNumber(), order.getReleaseNumber());
            releaseInput.setTextColor(isOverridden ? overriddenColor : standardColor);

            // Required Date
            isOverridden = isDateOverridden(orderOverrides.getRequiredDate(), existingOverrides.getRequiredDate(), order.getRequestedDate());
            reqDateButton.setTextColor(isOverridden ? overriddenColor : standardColor);

            // Status
            isOverridden = isStringOverridden(orderOverrides.getOrderStatus(), existingOverrides.getOrderStatus(), order.getOrderStatus());
            // The spinner draws its value through its adapter, so the color is set on the adapter
            // rather than on the view.
            LabeledListAdapter statusOptions = (LabeledListAdapter)orderStatusPicker.getAdapter();
            statusOptions.setValueColor(isOverridden ? overriddenColor : standardColor);

            // Ship Via
            isOverridden = isStringOverridden(orderOverrides.getShipVia(), existingOverrides.getShipVia(), order.getShipVia());
            LabeledListAdapter shipViaOptions = (LabeledListAdapter)shipViaPicker.getAdapter();
            shipViaOptions.setValueColor(isOverridden ? overriddenColor : standardColor);
        }
    }

    /**
     * The current status is compared against each option and its first character. With no match the first option is
     * selected. A null current status or an empty list clears the picker.
     */
    private void setStatusOptions(String currentOption, List<String> options){
        if (currentOption != null && CollectionUtils.isNotEmpty(options)){
            int size = options.size();
            int selectedIndex = 0;
            for (int i = 0; i < size; i++){
                String option = options.get(i);
                // Stored statuses are the option whole or its first character
                if (currentOption.equals(option) || (!StringUtils.isAnyBlank(option) && currentOption.equals(option.substring(0, 1)))){
                    // For example, with options ["A-Active", "B-Bid"] and a current status of "B",
                    // the first-character test selects index 1.
                    selectedIndex = i;
                    break;
                }
            }

            // Build an adapter to label the order statuses
            LabeledListAdapter<String> adapter = new LabeledListAdapter<>(getActivity(), R.string.ship_info_stat, options);
            orderStatusPicker.setAdapter(adapter);
            // The adapter is replaced on each call, and the selection is then restored to the
            // matched index.
            orderStatusPicker.setSelection(selectedIndex);
        }
        else{
            orderStatusPicker.setAdapter(null);
        }
    }

    private void setShipViaOptions(String currentOption, List<ShipVia> options){
        if (currentOption != null && CollectionUtils.isNotEmpty(options)){
            int size = options.size();
            int selectedIndex = 0;
            for (int i = 0; i < size; i++){
                ShipVia option = options.get(i);

                // Ship vias are matched by id only. Descriptions play no part in the match.
                if (currentOption.equals(option.getId())){
                    selectedIndex = i;
                    break;
                }
            }

            // Build an adapter that shows the more friendly display text instead of the shipvia ID
            LabeledListAdapter<ShipVia> adapter = new LabeledListAdapter<>(getActivity(), R.string.ship_info_method, options);
            // The formatter labels each entry with its description, or with its id when the
            // description is blank.
            adapter.setFormatter(new ShipViaLabelFormatter());
            shipViaPicker.setAdapter(adapter);
            shipViaPicker.setSelection(selectedIndex);
        }
        else{
            shipViaPicker.setAdapter(null);
        }
    }

    private void showDiscardDialog(){
        // The "DISCARD" tag names the dialog. Its button result comes back to onOptionSelected.
        OptionDialogFragment dialog = OptionDialogFragment.newDiscardChangesDialog(getFragmentManager(), "DISCARD");
        dialog.setResultListener(this);
    }

    private void showRequiredDatePicker(){
        if (orderOverrides != null){
            Date currentDate = orderOverrides.getRequiredDate();
            if (currentDate == null){
                currentDate = orderOverrides.getRequiredDate();
            }

            // The picker's result comes back through onDateChosen, which stores it and recolors
            // the button.
            DatePickerFragment.showDate(getFragmentManager(), currentDate, "REQ_DATE", this);
        }
    }

    private OrderOverrides getOverridesOrEmpty(){
        Order order = editState.getOrder();
        OrderOverrides existingOverrides = order != null ? order.getOrderOverrides() : null;
        // An empty object stands in when the order or its saved overrides are absent, so callers
        // can read fields without null checks.
        return existingOverrides == null ? new OrderOverrides() : existingOverrides;
    }

    private boolean hasUnsavedChanges(){
        // Look for changes between the current overrides and the values that may already exist from an earlier edit save
        boolean isDirty = false;
        Order currentOrder = editState.getOrder();

        // With no order there is nothing to compare against, so back navigation is never blocked.
        if (currentOrder == null){
            // Can't check for changes without an order
            isDirty = false;
        }
        else {
            // Overrides
            OrderOverrides existingOverrides = getOverridesOrEmpty();
            // Each field is ORed in, so one changed field is enough to make the page dirty.
            isDirty |= isStringChanged(orderOverrides.getCustomerPo(), existingOverrides.getCustomerPo(), currentOrder.getCustomerPo());
            isDirty |= isStringChanged(orderOverrides.getReleaseNumber(), existingOverrides.getReleaseNumber(), currentOrder.getReleaseNumber());
            isDirty |= isDateChanged(orderOverrides.getRequiredDate(), existingOverrides.getRequiredDate(), currentOrder.getRequestedDate());
            isDirty |= isStringChanged(orderOverrides.getOrderStatus(), existingOverrides.getOrderStatus(), currentOrder.getOrderStatus());
            isDirty |= isStringChanged(orderOverrides.getShipVia(), existingOverrides.getShipVia(), currentOrder.getShipVia());
            // Shipping instructions and internal notes have no inputs on this form but are still
            // compared, so edits to them also count as unsaved.
            isDirty |= isStringChanged(orderOverrides.getShippingInstructions(), existingOverrides.getShippingInstructions(), currentOrder.getShippingInstructions());
            isDirty |= isStringChanged(orderOverrides.getInternalNotes(), existingOverrides.getInternalNotes(), currentOrder.getInternalNotes());
        }

        return isDirty;
    }

    private boolean isStringChanged(String newValue, String existingValue, String orderValue){
        boolean hasChanged = true;

        // A value saved by an earlier edit takes precedence over the order's own value as the
        // baseline.
        if (existingValue != null){
            orderValue = existingValue;
        }

        // For example, a new value "PO2" against a baseline of "PO1" is a change, and null against
        // null is not. A null new value against a non-null baseline stays a change.
        if (newValue == null && orderValue == null){
            // Both values are cleared. So whether we use the order or the existing value, we aren't changing anything, so report no change
            hasChanged = false;
        }
        else if (orderValue!= null && orderValue.equals(newValue)){
            hasChanged = false;
        }

        return hasChanged;
    }

    private boolean isDateChanged(Date newDate, Date existingDate, Date orderDate){
        boolean hasChanged = true;

        // The baseline is the earlier saved date, or the order's requested date when none was
        // saved.
        Date priorDate = existingDate;
        if (priorDate == null){
            priorDate = orderDate;
        }

        if (newDate == null && priorDate == null){
            // Both values are cleared. So whether we use the order or the existing value, we aren't changing anything, so report no change
            hasChanged = false;
        }
        else if (priorDate != null && newDate != null){
            // Only the calendar day is compared, so a time-of-day difference alone does not count.
            // One null date against a non-null one stays a change.
            hasChanged = areDatesDifferent(priorDate, newDate);
        }

        return hasChanged;
    }

    private boolean isStringOverridden(String newValue, String existingValue, String orderValue){
        boolean overridden = false;

        // The value being edited comes first, and an earlier saved override is used only when it
        // is null.
        String primaryCheck = newValue;
        if (primaryCheck == null){
            primaryCheck = existingValue;
        }

        // Overridden if a value is set and not equal to the order value
        if (primaryCheck != null && !primaryCheck.equals(orderValue)){
            // For example, with a null new value, a saved "A" and an order value of "B", the field
            // counts as overridden. When both new and saved values are null it does not.
            overridden = true;
        }

        return overridden;
    }

    private boolean isDateOverridden(Date newValue, Date existingValue, Date orderValue){
        boolean overridden = false;

        Date primaryCheck = newValue;
        if (primaryCheck == null){
            primaryCheck = existingValue;
        }

        // Overridden if a value is set and the order has a blank value, or it differs from the set value
        if (primaryCheck != null){
            // Dates are compared by calendar day, and any set date counts as overridden when the
            // order has none.
            if (orderValue != null){
                overridden = areDatesDifferent(primaryCheck, orderValue);
            }
            else{
                overridden = true;
            }
        }

        return overridden;
    }

    private boolean areDatesDifferent(Date one, Date two){
        // Both dates are read in the default time zone's calendar, and only year, month and day of
        // month are compared.
        Calendar oldCal = Calendar.getInstance();
        oldCal.setTime(one);
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(two);

        return (oldCal.get(Calendar.YEAR) != newCal.get(Calendar.YEAR) ||
                oldCal.get(Calendar.MONTH) != newCal.get(Calendar.MONTH) ||
                oldCal.get(Calendar.DAY_OF_MONTH) != newCal.get(Calendar.DAY_OF_MONTH));
    }

    private class FieldFocusListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focus loss is one point where typed PO or release text reaches the overrides.
            if (!hasFocus){
                // Save text changes made to the tracking information
                @IdRes int id = view.getId();
                // The cast works because the listener is attached only to the two EditText fields.
                String text = ((TextView)view).getText().toString();
                saveTextField(id, text);
            }
        }

        private void saveTextField(@IdRes int id, String text){
            if (orderOverrides != null){
                // Ids other than the PO and release fields change nothing here, but the colors are
                // still refreshed.
                switch(id) {
                    case R.id.po_input:
                        orderOverrides.setCustomerPo(text);
                        break;
                    case R.id.rel_input:
                        orderOverrides.setReleaseNumber(text);
                        break;
                }

                updateFieldColors();
            }
        }
    }

    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()){
                case R.id.order_stat_picker:
                    String selectedStatus = (String)parent.getItemAtPosition(position);
                    // Only the first character of the label is stored, for example "B-Bid" becomes
                    // "B". A blank entry stores an empty string.
                    orderOverrides.setOrderStatus(StringUtils.isAnyBlank(selectedStatus) ? "" : selectedStatus.substring(0, 1));
                    break;
                case R.id.ship_via_picker:
                    ShipVia selectedShipVia = (ShipVia)parent.getItemAtPosition(position);
                    // The override holds the ship via id, not the label shown in the spinner.
                    orderOverrides.setShipVia(selectedShipVia.getId());
                    break;
            }

            updateFieldColors();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    private static class ShipViaLabelFormatter implements LabeledListAdapter.LabelFormatter<ShipVia>{
        @Override
        public String format(ShipVia item) {

            String label = item.getDescription();

            // A blank description falls back to the id, so every entry gets a label.
            if (StringUtils.isAnyBlank(label)){
                label = item.getId();
            }
            return label;
        }
    }
}
