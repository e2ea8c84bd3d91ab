/*
 * Edits the filters of an advanced order search and opens the result list. A single
 * OrderManager.OrderSearchInfo object holds all filter state. Lifecycle setup fills in its
 * defaults, updateViews copies it into the spinners, text fields and date buttons, and the
 * spinner, text and date callbacks write the user's choices back into it. Spinner positions are
 * turned into enum values in both directions, so each choice array, updateViews and the matching
 * on...Selected handler must list items in the same order. The product field switches between a
 * tap-to-pick mode, which opens ProductSearchFragment and gets its answer through
 * onProductSelected, and free text entry.
 */
package com.welviro.oetouch.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.adapter.LabeledListAdapter;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as the listener for every spinner, both date buttons, the search button and date picker
 * results, and dispatches on view id or tag.
 */
public class OrderSearchFragment2 extends BasePageFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
                DatePickerFragment.DateSetListener {


   @UIOutlet(viewId = R.id.ord_type_picker)
   private Spinner orderTypePicker;
   @UIOutlet(viewId = R.id.ord_search_type_picker)
   private Spinner ordSearchTypePicker;
   @UIOutlet(viewId = R.id.ord_search_input)
   private EditText ordSearchInput;

   @UIOutlet(viewId = R.id.prd_search_type_picker)
   private Spinner prdSearchTypePicker;
   @UIOutlet(viewId = R.id.prd_search_input)
   private EditText prdSearchInput;

   @UIOutlet(viewId = R.id.st_dt_btn)
   private Button stDtBtn;
   @UIOutlet(viewId = R.id.end_dt_btn)
   private Button endDtBtn;
   @UIOutlet(viewId = R.id.st_picker)
   private Spinner stPicker;

   @UIOutlet(viewId = R.id.start_search_btn)
   private FloatingActionButton startSearchBtn;

   /**
    * Shared filter state that every UI callback reads or writes; it is saved to and restored from
    * the instance state under "search_info".
    */
   private OrderManager.OrderSearchInfo searchInfo;

   /**
    * Ship-to choices shown in stPicker, built by loadShipTos; index 0 is an added all-ship-tos
    * entry, so list indexes match spinner positions.
    */
   private List<Customer> customers;


   /**
    * May be called before or after the view exists; before onCreateView the outlets are null, so
    * filling the views is left to onCreateView.
    */
   public void setSearchInfo(OrderManager.OrderSearchInfo info) {
      this.searchInfo = info;
      if (orderTypePicker != null) { updateViews(); }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A saved copy takes precedence over one passed in through setSearchInfo; any fields still
      // missing then get the defaults below.
      if (savedInstanceState != null) {
         searchInfo = savedInstanceState.getParcelable("search_info");
      }
      if (searchInfo == null) {
         searchInfo = new OrderManager.OrderSearchInfo();
      }
      // Neither picker on this screen offers an All choice, so All is narrowed to Invoices and to
      // OrderId respectively.
      if (searchInfo.orderType == OrderManager.OrderType.All) {
         searchInfo.orderType = OrderManager.OrderType.Invoices;
      }
      if (searchInfo.searchType == OrderManager.SearchFieldType.All) {
         searchInfo.searchType = OrderManager.SearchFieldType.OrderId;
      }
      // The default range runs from now to one month ahead; for example, opened on the 5th of a
      // month, the end date is the 5th of the next month.
      if (searchInfo.startDate == null) {
         Calendar now = Calendar.getInstance();
         searchInfo.startDate = now.getTime();
      }
      if (searchInfo.endDate == null) {
         Calendar then = Calendar.getInstance();
         then.add(Calendar.MONTH, 1);
         searchInfo.endDate = then.getTime();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (searchInfo != null) {
         outState.putParcelable("search_info", searchInfo);
      }
   }

   @Override
   public View onCreateView(
         LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Outlets must be injected before the spinners are set up, and loadShipTos must run before
      // updateViews, which searches customers for the selected ship-to.
      View view = inflater.inflate(R.layout.page_order_search_adv, container, false);
      UIUtils.injectViews(view, this);
      setupSpinner(orderTypePicker, R.string.adv_order_type_label, R.array.adv_order_type_choice);
      setupSpinner(
         ordSearchTypePicker, R.string.adv_ord_search_title, R.array.adv_ord_search_type_choice);
      setupSpinner(
            prdSearchTypePicker, R.string.adv_prd_search_title,
            R.array.adv_prd_search_type_choice);
      loadShipTos();
      stDtBtn.setOnClickListener(this);
      endDtBtn.setOnClickListener(this);
      startSearchBtn.setOnClickListener(this);
      // Each watcher is bound to one field by its view id, so one class serves both inputs.
      ordSearchInput.addTextChangedListener(new SearchTextWatcher(R.id.ord_search_input));
      prdSearchInput.addTextChangedListener(new SearchTextWatcher(R.id.prd_search_input));
      updateViews();
      return view;
   }

   @Override
   protected void configureToolbar(ToolbarConfig toolbarConfig) {
      toolbarConfig.setTitle(R.string.title_order_search_adv);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Refreshing on return shows changes made while away, such as a product picked in
      // ProductSearchFragment.
      updateViews();
   }

   @Override
   public void onVisibilityChanged(boolean visible) {
      // Keeps the floating search button shown only while this page is visible.
      if (visible) {
        startSearchBtn.show();
      }
      else {
         startSearchBtn.hide();
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.start_search_btn:
            showOrderResults();
            break;
         case R.id.st_dt_btn:
            showDatePicker("st_dt");
            break;
         case R.id.end_dt_btn:
            showDatePicker("end_dt");
            break;
         case R.id.prd_search_input:
            // Opens product picking only in ProdId mode; in the other modes the field takes typed
            // text.
            if (searchInfo.itemType == OrderManager.ItemSearchType.ProdId) {
               showProductSearch();
            }
            break;
      }
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // One listener serves all four spinners, so the spinner's view id chooses which field of
      // searchInfo changes.
      if (parent != null) {
         switch (parent.getId()) {
            case R.id.ord_type_picker:
               onOrderTypeSelected(position);
               break;
            case R.id.ord_search_type_picker:
               onOrderIdTypeSelected(position);
               break;
            case R.id.prd_search_type_picker:
               onProductTypeSelected(position);
               break;
            case R.id.st_picker:
               onShipToSelected(position);
               break;
         }
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }

   @Override
   public void onDateChosen(String tag, Calendar date) {
      // The tag given to showDatePicker tells setDate whether the start or the end date was
      // picked.
      setDate(tag, date.getTime());
   }


   private void updateViews() {
      // Does nothing until both the search state and the injected views exist.
      if (searchInfo != null && orderTypePicker != null) {
         int orderTypePos = 0, searchTypePos = 0, hintRes = R.string.adv_oid_hint;
         int productTypePos = 0;
         int prdHintRes = R.string.adv_product_hint;
         // Positions must mirror onOrderTypeSelected and the order of the choice array; any other
         // order type falls back to the Invoices position 2.
         switch (searchInfo.orderType) {
            case Open: orderTypePos = 0; break;
            case Bids: orderTypePos = 1; break;
            case Invoices: orderTypePos = 2; break;
            default: orderTypePos = 2; break;
         }
         orderTypePicker.setSelection(orderTypePos);
         // Each search field type also picks the hint for the order input; unknown types get the
         // order id position and hint.
         switch (searchInfo.searchType) {
            case OrderId: searchTypePos = 0; hintRes = R.string.adv_oid_hint; break;
            case CustPO: searchTypePos = 1; hintRes = R.string.adv_cust_po_hint; break;
            case RelNum: searchTypePos = 2; hintRes = R.string.adv_rel_num_hint; break;
            default: searchTypePos = 0; hintRes = R.string.adv_oid_hint; break;
         }
         ordSearchTypePicker.setSelection(searchTypePos);
         // Setting the text fires the SearchTextWatcher, which writes the same value back into
         // searchText.
         ordSearchInput.setText(searchInfo.searchText);
         ordSearchInput.setHint(hintRes);

         switch (searchInfo.itemType) {
            case ProdId: productTypePos = 0; prdHintRes = R.string.adv_product_hint; break;
            case Keyword: productTypePos = 1; prdHintRes = R.string.adv_keyword_hint; break;
            case CatNum: productTypePos = 2; prdHintRes = R.string.adv_cat_num_hint; break;
            case CustPN: productTypePos = 3; prdHintRes = R.string.adv_custpn_hint; break;
            default: productTypePos = 0; prdHintRes = R.string.adv_product_hint; break;
         }
         prdSearchTypePicker.setSelection(productTypePos);
         prdSearchInput.setHint(prdHintRes);
         // In ProdId mode the watcher ignores this text, so itemText keeps the product id while
         // the field shows searchProduct, the description.
         prdSearchInput.setText(searchInfo.searchProduct);
         // In ProdId mode the field can't be typed in or focused; a tap goes to onClick, which
         // opens product search.
         if (searchInfo.itemType == OrderManager.ItemSearchType.ProdId) {
            prdSearchInput.setOnClickListener(this);
            prdSearchInput.setInputType(InputType.TYPE_NULL);
            prdSearchInput.setFocusable(false);
            prdSearchInput.setFocusableInTouchMode(false);
         }
         else {
            // Changing the input type may swap the typeface, so restore the current one
            Typeface hackedFont = prdSearchInput.getTypeface();
            prdSearchInput.setOnClickListener(null);
            // The other modes restore typed entry with a text input type that carries the
            // no-suggestions flag.
            prdSearchInput.setInputType(
                  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                  | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            prdSearchInput.setFocusable(true);
            prdSearchInput.setFocusableInTouchMode(true);
            prdSearchInput.setTypeface(hackedFont);
         }

         stDtBtn.setText(NumberFormatter.formatDate(searchInfo.startDate));
         endDtBtn.setText(NumberFormatter.formatDate(searchInfo.endDate));
         // Position 0, the all-ship-tos entry, is kept when customerId is null or matches no
         // loaded ship-to; for example, an id equal to the second ship-to's selects position 2,
         // because the added entry sits at 0.
         int selPos = 0;
         if (searchInfo.customerId != null) {
            int i = 0;
            for (Customer customer: customers) {
               if (customer.getCustomerId().equals(searchInfo.customerId)) {
                  selPos = i;
                  break;
               }
               ++i;
            }
         }
         stPicker.setSelection(selPos);
      }
   }

   private void setupSpinner(
         Spinner spinner, @StringRes int titleRes, @ArrayRes int arrayRes) {
      // The adapter takes its title from titleRes and its items from the array resource, and this
      // fragment handles their selections.
      spinner.setAdapter(LabeledListAdapter.createFromArrayResource(getActivity(), titleRes, arrayRes));
      spinner.setOnItemSelectedListener(this);
   }

   private void loadShipTos() {
      // The leading entry stands for every ship-to; its id is never stored because
      // onShipToSelected maps position 0 to a null customerId.
      Customer all = new Customer();
      all.setCustomerId("-1");
      all.setName(getResources().getString(R.string.adv_include_all_st));
      customers = new ArrayList<Customer>();
      customers.add(all);
      // The user's ship-tos follow at positions 1 and up, in the same order as customers.
      customers.addAll(SessionManager.getUser().getShipTos());
      LabeledListAdapter<Customer> adapter =
            new LabeledListAdapter<Customer>(getActivity(), R.string.adv_shipto_label, customers);
      adapter.setFormatter(
            new LabeledListAdapter.LabelFormatter<Customer>() {
               @Override
               public String format(Customer item) {
                  return (item != null) ? item.getName() : "";
               }
            });
      stPicker.setAdapter(adapter);
      stPicker.setOnItemSelectedListener(this);
   }

   private void showDatePicker(String tag) {
      // Tag "st_dt" opens the picker on the start date and any other tag on the end date; no
      // picker opens if that date is null.
      Date startDate = (tag.equals("st_dt")) ? searchInfo.startDate : searchInfo.endDate;
      if (startDate != null) {
         DatePickerFragment.showDate(getFragmentManager(), startDate, tag, this);
      }
   }

   private void onOrderTypeSelected(int position) {
      if (searchInfo != null) {
         // Positions outside 0..2 leave orderType unchanged.
         switch (position) {
            case 0: searchInfo.orderType = OrderManager.OrderType.Open; break;
            case 1: searchInfo.orderType = OrderManager.OrderType.Bids; break;
            case 2: searchInfo.orderType = OrderManager.OrderType.Invoices; break;
         }
      }
   }

   private void onOrderIdTypeSelected(int position) {
      if (searchInfo != null) {
         switch (position) {
            case 0: searchInfo.searchType = OrderManager.SearchFieldType.OrderId; break;
            case 1: searchInfo.searchType = OrderManager.SearchFieldType.CustPO; break;
            case 2: searchInfo.searchType = OrderManager.SearchFieldType.RelNum; break;
         }
      }
   }

   private void onProductTypeSelected(int position) {
      if (searchInfo != null) {
         boolean typeChanged = false;
         // Only a switch into or out of ProdId clears the product text, because ProdId stores a
         // picked id and description while the other modes store typed text; for example, Keyword
         // to CatNum keeps the text, but Keyword to ProdId clears it.
         boolean wasProdId = searchInfo.itemType == OrderManager.ItemSearchType.ProdId;
         switch (position) {
            case 0: searchInfo.itemType = OrderManager.ItemSearchType.ProdId; break;
            case 1: searchInfo.itemType = OrderManager.ItemSearchType.Keyword; break;
            case 2: searchInfo.itemType = OrderManager.ItemSearchType.CatNum; break;
            case 3: searchInfo.itemType = OrderManager.ItemSearchType.CustPN; break;
         }
         boolean isProdId = searchInfo.itemType == OrderManager.ItemSearchType.ProdId;
         typeChanged = wasProdId != isProdId;
         if (typeChanged) {
            searchInfo.itemText = null;
            searchInfo.searchProduct = null;
            // updateViews also switches the field between tap-to-pick and editable mode.
            updateViews();
         }
      }
   }

   /**
    * Keeps startDate no later than endDate by moving the other bound when a pick crosses it; for
    * example, with start at day 1 and end at day 30, choosing day 40 as the start makes both dates
    * day 40.
    */
   private void setDate(String tag, Date date) {
      if (searchInfo != null) {
         if (tag.equals("st_dt")) {
            searchInfo.startDate = date;
            if (date.getTime() > searchInfo.endDate.getTime()) {
               searchInfo.endDate = date;
            }
         }
         else {
            searchInfo.endDate = date;
            if (date.getTime() < searchInfo.startDate.getTime()) {
               searchInfo.startDate = date;
            }
         }
         updateViews();
      }
   }

   private void onShipToSelected(int position) {
      if (searchInfo != null) {
         // Position 0 is the all-ship-tos entry, so no customer filter is kept.
         if (position == 0) { searchInfo.customerId = null; }
         else {
            Customer customer = (Customer)stPicker.getItemAtPosition(position);
            searchInfo.customerId = customer.getCustomerId();
         }
      }
   }

   /**
    * Hands searchInfo to OrderSearchFragment and navigates there to run the search.
    */
   void showOrderResults() {
      OrderSearchFragment fragment = new OrderSearchFragment();
      fragment.setSearchInfo(searchInfo);
      getNavigator().navigateTo(fragment);
   }

   /**
    * Seeds the product search with the description currently shown; the chosen product comes back
    * through onProductSelected.
    */
   void showProductSearch() {
      ProductSearchFragment fragment = new ProductSearchFragment();
      fragment.setSearchText(searchInfo.searchProduct);
      getNavigator().navigateTo(fragment);
   }

   /**
    * Called by ProductSearchFragment after it navigates back: itemText gets the product id and
    * searchProduct gets the description shown in the field.
    */
   void onProductSelected(Product product) {
      searchInfo.itemText = product.getProductId();
      searchInfo.searchProduct = product.getDescription();
      updateViews();
   }

   /**
    * Copies typed text into searchInfo for the field named by viewId.
    */
   private class SearchTextWatcher
         implements TextWatcher {

      private int viewId;

      public SearchTextWatcher(int viewId) {
         this.viewId = viewId;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         if (searchInfo != null) {
            switch (viewId) {
               case R.id.ord_search_input:
                  searchInfo.searchText = s.toString();
                  break;
               case R.id.prd_search_input:
                  // In ProdId mode the field holds the description set by updateViews, so it must
                  // not overwrite itemText, which holds the product id.
                  if (searchInfo.itemType != OrderManager.ItemSearchType.ProdId) {
                     searchInfo.itemText = s.toString();
                     searchInfo.searchProduct = searchInfo.itemText;
                  }
                  break;
            }
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
   }
}
