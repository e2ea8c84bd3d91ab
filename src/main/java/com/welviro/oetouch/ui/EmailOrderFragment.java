/*
 * Collects a recipient address and optional comments, then asks the server to email an order. The
 * order id comes from setOrderId or the saved state. The address can be typed or picked from
 * PeopleActivity, which returns it in the "people-email" extra. The send menu item checks the
 * input and shows progress. It then queues OrderManager.sendEmail on the fragment loader manager
 * under REQ_SEND_EMAIL. onLoaded routes that result to handleSendResult, which finishes the page
 * on success or shows an error dialog.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.ui.people.PeopleActivity;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public class EmailOrderFragment extends BasePageFragment implements View.OnClickListener, FragmentLoaderManager.LoaderListener {

  /**
   * Ties the send loader's result back to handleSendResult through onLoaded.
   */
  private static final int REQ_SEND_EMAIL = 1;

  @UIOutlet(viewId = R.id.title_view)
  private TextView titleView;
  @UIOutlet(viewId = R.id.email_addr_input)
  private EditText emailInput;
  @UIOutlet(viewId = R.id.comments_input)
  private EditText commentsInput;
  @UIOutlet(viewId = R.id.people_button)
  private ImageButton peopleButton;

  /**
   * Only a non-blank id is saved, so after restore it may be null, which the title shows as empty
   * and sendEmail treats as nothing to send.
   */
  private String orderId;

  public void setOrderId(String id) {
    this.orderId = id;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      orderId = savedInstanceState.getString("order_id");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View content = inflatePage(inflater, container, R.layout.page_email_order);

    titleView.setText(getResources().getString(R.string.section_email_order, orderId == null ? "" : orderId));
    peopleButton.setOnClickListener(this);

    focusAndShowKeyboard(emailInput);
    return content;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (!StringUtils.isAnyBlank(orderId)) {
      outState.putString("order_id", orderId);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Registers this fragment as the listener that receives loader results in onLoaded.
    getFragmentLoaderManager().setListener(this);
  }

  @Override
  protected void configureToolbar(ToolbarConfig toolbar) {
    toolbar.setTitle(R.string.title_email_order);
    toolbar.setMenu(R.menu.email_order);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.menu_send_now:
        sendEmail();
        handled = true;
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any OK result is read for a picked address; the people picker is the only activity this
    // class starts for a result. A non-blank address fills the field and moves focus to the
    // comments.
    if (resultCode == Activity.RESULT_OK) {
      String email = data.getStringExtra("people-email");
      if (!StringUtils.isAnyBlank(email)) {
        emailInput.setText(email);
        focusAndShowKeyboard(commentsInput);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.people_button:
        openPeoplePicker();
        break;
    }
  }

  @Override
  public void onLoaded(int requestCode, LoadResult result) {
    switch (requestCode) {
      case REQ_SEND_EMAIL:
        handleSendResult(result);
        break;
    }
  }

  private void handleSendResult(LoadResult result) {
    // The progress shown in sendEmail is hidden on both outcomes; on failure the page stays open
    // with the user's input intact.
    hideProgress();

    if (result.isSuccess()) {
      showToast(R.string.toast_email_sent, false);
      getNavigator().finish();
    }
    else {
      OptionDialogFragment.newErrorDialog(getFragmentManager(), -1, result.getError());
    }
  }

  private void sendEmail() {
    // Without an order id the send does nothing and shows no message.
    if (StringUtils.isAnyBlank(orderId)) {
      return;
    }

    // The keyboard is hidden for both fields before any dialog or progress indicator appears.
    UIUtils.hideKeyboard(emailInput, getActivity());
    UIUtils.hideKeyboard(commentsInput, getActivity());

    String email = emailInput.getText().toString();
    String comments = commentsInput.getText().toString();

    // Comments may be empty; only the address is required.
    if (StringUtils.isAnyBlank(email)) {
      OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, R.string.msg_email_req);
    }
    else {
      showProgress(R.string.message_sending_email);
      getFragmentLoaderManager().addLoader(OrderManager.sendEmail(orderId, email, comments), REQ_SEND_EMAIL);
    }
  }

  private void openPeoplePicker() {
    startActivityForResult(new Intent(getActivity(), PeopleActivity.class), 0);
  }

  private void focusAndShowKeyboard(final EditText input) {
    input.requestFocus();
    // Waits the platform's long animation duration before asking for the soft keyboard; the
    // activity check skips it if the fragment was detached meanwhile.
    input.postDelayed(new Runnable() {
      @Override
      public void run() {
        Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
      }
    }, getResources().getInteger(android.R.integer.config_longAnimTime));

  }
}
