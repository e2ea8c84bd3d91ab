/*
 * Lets the user pick a customer and returns the choice to the caller as a RESULT_OK pick intent.
 * It runs in one of two modes, set by the starting intent. With no ship-to list it searches the
 * salesperson's customers on the backend through a loader keyed on the search text. With a ship-to
 * list it filters that list locally and checks the currently selected entry. Search text comes
 * from typing, the editor done action or a scanned barcode, and each of these paths ends in
 * refreshResults. In search mode, picking a different customer while the cart has items asks for
 * confirmation first.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.ui.branchviews.CustomerHolder;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.ModelRequest;
import com.welviro.sdk.rest.RestLoaders;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An {@code Activity} for browsing available customers and, when a customer is picked, for fetching
 * a valid customer ID.
 *
 */
public class CustomerSearchActivity extends OETActivity implements
        LoaderManager.LoaderCallbacks<List<Customer>>,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        ClearableEditText.OnTextClearedListener,
        OptionDialogFragment.ResultListener {

    /**
     * These are the result extras: the chosen customer ID, absent when none was picked or the
     * current customer was tapped, and whether a ship-to selection existed on entry.
     */
    static final String EXTRA_CUST_ID = "cust_search.custId";
    static final String EXTRA_HAD_PREV_CUST_ID = "cust_search.had_prev";
    /**
     * The presence of this list in the intent switches the activity into local pick mode.
     */
    private static final String EXTRA_PICKABLE_LIST = "cust_search.ship_addrs";
    private static final String EXTRA_SEL_SHIP_ADDR = "cust_search.sel_ship_addr";

    private static final int REQUEST_BARCODE_SCANNER = 1;

    private static final int ID_LOADER_CUSTOMERS = 1;

    @UIOutlet(viewId = R.id.search_text_input)
    private ClearableEditText searchInput;
    @UIOutlet(viewId = R.id.scan_button)
    private ImageButton scanButton;
    @UIOutlet(viewId = R.id.list_view)
    private ListView listView;
    @UIOutlet(viewId = R.id.content_host)
    private ContentHost contentHost;

    private CustomerAdapter adapter;
    /**
     * When false, the home button is disabled and the back key is swallowed, so the user must pick
     * a customer.
     */
    private boolean backAllowed;
    private ArrayList<Customer> shipAddresses;
    private String selectedShipAddress;

    /**
     * Browses the salesperson's customers, or with shipTos picks one of them with selectedShipTo
     * checked.
     */
    static Intent createIntent(Context context, boolean backAllowed, List<Customer> shipTos, String selectedShipTo) {
        Intent intent = new Intent(context, CustomerSearchActivity.class);
        intent.putExtra("cust_search.backAllowed", backAllowed);
        // The selected ship-to is stored only when a list is given; without one the activity
        // searches the backend.
        if (shipTos != null) {
            intent.putParcelableArrayListExtra(EXTRA_PICKABLE_LIST, CollectionUtils.toArrayList(shipTos));
            intent.putExtra(EXTRA_SEL_SHIP_ADDR, selectedShipTo);
        }
        return intent;
    }

    /**
     * A blank search text yields an idle loader that never delivers. No request is made and the
     * host is not switched to loading. The first initLoader call runs with empty text, so it also
     * takes this path.
     */
    @Override
    public Loader<List<Customer>> onCreateLoader(int id, Bundle args) {
        Loader<List<Customer>> loader = new Loader<>(this);
        String keywords = searchInput.getText().toString();

        if (!StringUtils.isAnyBlank(keywords)) {
            // The request path uses the user's alias, or the identity when the alias is blank.
            String alias = NovoUser.getCurrentUser().getAlias();
            if (StringUtils.isAnyBlank(alias)) {
                alias = NovoUser.getCurrentUser().getIdentity();
            }

            // Builds the customer list request under /salesperson/ with the alias and /customers
            // appended, and with the search text as the keywords query parameter.
            ModelRequest request = ModelRequest.getModel("/salesperson/", Customer.class, Customer.CustomerList.class);
            request.withAppendedPath(alias);
            request.withAppendedPath("/customers");
            request.withQueryParameter("keywords", keywords);

            loader = RestLoaders.createListLoader(this, request);
            contentHost.showLoading();
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Customer>> loader, List<Customer> results) {
        onCustomersLoaded(loader, results);
    }

    public void onCustomersLoaded(Loader<List<Customer>> loader, List<Customer> results) {
        // Any loader error shows the error caption and leaves the previous list in the adapter.
        if (RestLoaders.getError(loader) == null) {
            adapter.setItems(results);
            contentHost.showContent();
        } else {
            contentHost.showError();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Customer>> loader) {
        contentHost.showContent();
        adapter.setItems((List<Customer>) null);
    }

    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String extra, OptionDialogFragment.ButtonOption option) {
        // Only a YES on the clear-cart dialog opened by confirmClearCart returns the customer; NO
        // leaves the activity open.
        if ("confirm-clear".equals(extra) && option == OptionDialogFragment.ButtonOption.YES) {
            String custId = dialog.getExtras().getString(EXTRA_CUST_ID);
            returnSelection(custId);
        }
    }

    @Override
    public boolean onQuerySubmit(String query) {
        UIUtils.hideKeyboard(searchInput, this);

        // The query is put into the input first because both the loader and the local filter read
        // the text from searchInput.
        searchInput.setText(query);
        refreshResults();
        return true;
    }

    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);
        setContentView(R.layout.simple_list_with_search);

        // Wire up UI
        UIUtils.injectViews(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.setOnTextClearedListener(this);
        searchInput.setHint(R.string.cust_search_hint);
        scanButton.setOnClickListener(this);

        // read any special parameters
        backAllowed = false;
        shipAddresses = null;
        selectedShipAddress = null;
        Intent data = getIntent();
        if (data != null) {
            backAllowed = data.getBooleanExtra("cust_search.backAllowed",false);
            shipAddresses = data.getParcelableArrayListExtra(EXTRA_PICKABLE_LIST);
            selectedShipAddress = data.getStringExtra(EXTRA_SEL_SHIP_ADDR);
        }

        //Set up the actionbar
        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            bar.setDisplayShowTitleEnabled(true);
            bar.setHomeButtonEnabled(backAllowed);
        }


        // Creates the adapter, so it must run before the adapter is handed to listView and
        // contentHost below.
        createTaskTag();

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        contentHost.setEmptyCaption(R.string.no_customers_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setErrorCaption(R.string.msg_cust_search_error);
        contentHost.setContentSource(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            // return without a selected customer
            returnSelection(null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Without backAllowed, back does nothing, because super.onBackPressed is not called.
        if(backAllowed){
            // return without a selected customer
            returnSelection(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans are ignored and the search text is kept.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // the intent returned from BarcodeCaptureActivity holds the scanned barcode
                case REQUEST_BARCODE_SCANNER:
                    handleBarcodeResult(data);
                    break;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result;

        // Other editor actions return false, so the text view handles them as usual.
        if (UIUtils.isEditorDoneAction(actionId, event)) {
            refreshResults();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onTextCleared(ClearableEditText sender) {
        // live filter if list is local; otherwise, let user refresh manually
        if (shipAddresses != null) {
            // Passing null restores the full ship-to list.
            filterCustomers(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_button:
                startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), REQUEST_BARCODE_SCANNER);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id >= 0) {
            Customer customer = (Customer) listView.getItemAtPosition(position);

            if (customer != null) {
                // Tapping the session's current customer returns with no customer ID. A different
                // customer is returned directly in pick mode or when the cart is empty; otherwise
                // confirmClearCart asks first and onOptionSelected finishes the pick.
                if (!customer.getCustomerId().equals(SessionManager.getCustomerId())) {
                    if (CollectionUtils.isEmpty(shipAddresses) && CartManager.getItemCount() > 0) {
                        confirmClearCart(customer.getCustomerId());
                    } else {
                        returnSelection(customer.getCustomerId());
                    }
                } else {
                    returnSelection(null);
                }
            }
        }
    }

    private void handleBarcodeResult(Intent extras) {
        BarcodeResult result = BarcodeResult.fromIntent(extras);
        if (result != null) {
            String text = result.getText();

            // A blank scan result is ignored; otherwise the scanned text replaces the search text
            // and runs a search, just like typing it and pressing done.
            if (!StringUtils.isAnyBlank(text)) {
                // set search input text
                searchInput.setText(text);
                // refresh
                refreshResults();
            }
        }
    }

    private void createTaskTag() {
        if (shipAddresses != null) {
            // running in SelectShipToAddr mode
            setTitle(R.string.title_sel_shipto);
            // In pick mode, names are not underlined, rows are single-choice, and the ship-to list
            // is shown at once without a loader.
            adapter = new CustomerAdapter(this, false, true);

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // start displaying shipAddresses
            showCustomers(shipAddresses);
        } else {
            // running in BrowseCustomers mode
            setTitle(R.string.title_cust_search);
            // In search mode, names are underlined and rows have no choice; the list starts empty
            // until a search is run.
            adapter = new CustomerAdapter(this, true, false);

            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

            // show the keyboard and start the loader
            searchInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, getResources().getInteger(android.R.integer.config_longAnimTime));
            // The keyboard is shown after a delay equal to the system long animation time;
            // initLoader here runs onCreateLoader with empty text.
            getSupportLoaderManager().initLoader(ID_LOADER_CUSTOMERS, null, this);
        }
    }

    private void showCustomers(List<Customer> custAddresses) {
        adapter.setItems(custAddresses);
        // The checked position is searched in the adapter after it has sorted the items, not in
        // custAddresses. For example, input [Beta, Alpha] with Alpha selected sorts to [Alpha,
        // Beta] and checks position 0. The position stays -1 when the selected ID is absent, for
        // instance filtered out, and then nothing is checked.
        int selPosition = -1;

        // find the item to check, if any
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            if (((Customer) adapter.getItem(i)).getCustomerId().equals(selectedShipAddress)) {
                selPosition = i;
                break;
            }
        }

        if (selPosition >= 0) {
            // check the row once the list has been laid out
            final int position = selPosition;
            listView.post(new Runnable() {

                @Override
                public void run() {
                    listView.setItemChecked(position, true);
                }
            });
        }
    }

    private void refreshResults() {
        UIUtils.hideKeyboard(searchInput, this);

        if (shipAddresses != null) {
            // refresh from local list
            filterCustomers(searchInput.getText().toString());
        } else {
            // refresh from backend
            getSupportLoaderManager().destroyLoader(ID_LOADER_CUSTOMERS);
            // destroyLoader is needed first because initLoader reuses an existing loader with the
            // same id and would not call onCreateLoader with the new text.
            getSupportLoaderManager().initLoader(ID_LOADER_CUSTOMERS, null, this);
        }
    }

    private void filterCustomers(String keywords) {
        List<Customer> result;

        // keywords is null when the text was cleared; Customer.matches decides which entries fit.
        if (StringUtils.isAnyBlank(keywords)) {
            // return original list
            result = shipAddresses;
        } else {
            // filter shipAddresses into results
            result = new ArrayList<Customer>();

            for (Customer ca : shipAddresses) {
                if (ca.matches(keywords)) {
                    result.add(ca);
                }
            }
        }

        showCustomers(result);
    }

    private void returnSelection(String custId) {
        // pack extras
        Intent data = new Intent(Intent.ACTION_PICK);
        // A blank custId, as after back, home or reselecting the current customer, leaves the ID
        // extra out; the result code is RESULT_OK in every case.
        if (!StringUtils.isAnyBlank(custId)) {
            data.putExtra(EXTRA_CUST_ID, custId);
        }
        // True when the activity was opened with a non-blank selected ship-to.
        data.putExtra(EXTRA_HAD_PREV_CUST_ID, !StringUtils.isAnyBlank(selectedShipAddress));

        setResult(RESULT_OK, data);

        finish();
    }

    private void confirmClearCart(String custId) {
        // onOptionSelected checks the confirm-clear tag, and the customer ID is kept in the
        // dialog's extras until the answer arrives.
        OptionDialogFragment dlg = OptionDialogFragment.newYesNoDialog(getSupportFragmentManager(),
                -1, R.string.message_confirm_clear_cart, "confirm-clear");
        dlg.getExtras().putString(EXTRA_CUST_ID, custId);
        dlg.setResultListener(this);
    }

    private class CustomerAdapter extends BindingAdapter<Customer> implements BindingAdapter.ViewBinder<Customer> {

        private final boolean underlineName;

        public CustomerAdapter(Context context, boolean underlineName, boolean singleChoice) {
            // Picks the single-choice row layout in pick mode so ListView can show the checked
            // ship-to.
            super(context, singleChoice ? R.layout.list_item_customer_single_choice : R.layout.list_item_customer, null);

            setViewBinder(this);

            this.underlineName = underlineName;
        }

        @Override
        public void setItems(List<Customer> items) {
            // Every list is sorted as a copy, so the caller's list, such as shipAddresses, keeps
            // its order; null stays null.
            super.setItems(sortedCopy(items));
        }

        @Override
        public void bindView(View view, Customer item, boolean selected) {
            CustomerHolder holder = CustomerHolder.from(view);

            holder.setOptions(CustomerHolder.NameStyle.Highlight, true, underlineName, false);
            holder.bind(item);
        }

        private List<Customer> sortedCopy(List<Customer> list) {
            List<Customer> result;

            if (list == null) {
                result = null;
            } else {
                // sort by sortable key
                result = new ArrayList<Customer>(list);

                Collections.sort(result, new Comparator<Customer>() {

                    @Override
                    @SuppressLint("DefaultLocale")
                    public int compare(Customer lhs, Customer rhs) {
                        // Compares lower-cased keys; e.g. index "alpha" sorts before a customer
                        // with no index and name "Zeta".
                        return getSortKey(lhs).toLowerCase().compareTo(getSortKey(rhs).toLowerCase());
                    }
                });
            }

            return result;
        }

        private String getSortKey(Customer element) {
            // sort by index, falling back to the name
            String index = element.getIndex();

            if (index == null) {
                index = element.getName();
            }

            // An element with neither index nor name sorts as an empty string, ahead of any
            // non-empty key.
            return index != null ? index : "";
        }
    }

}
