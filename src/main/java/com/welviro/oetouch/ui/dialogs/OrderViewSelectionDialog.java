/*
 * Lists order views by name as single-choice items, with the current view pre-checked, and passes
 * the tapped view to a listener. show copies the list into an ArrayList so it can go into the
 * saved bundle as parcelables. onCreateDialog restores the list and selection before building the
 * names, and onClick looks up the pick in that same list by index.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.oetouch.model.OrderView;
import com.welviro.sdk.ui.dialog.ListenerDialogFragment;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class OrderViewSelectionDialog extends ListenerDialogFragment
    implements DialogInterface.OnClickListener {
  private ArrayList<OrderView> orderViews;
  private OrderView selectedView;
  private OrderViewListener listener;

  public static OrderViewSelectionDialog show(FragmentManager fragmentManager,
                                              List<OrderView> orderViews,
                                              OrderView selectedView,
                                              OrderViewListener listener) {
    OrderViewSelectionDialog dialog = new OrderViewSelectionDialog();
    // A copy is made as an ArrayList because putParcelableArrayList takes that type.
    dialog.orderViews = new ArrayList<OrderView>(orderViews);
    dialog.selectedView = selectedView;
    dialog.setListener(listener);
    dialog.show(fragmentManager, "order-view-selection");
    return dialog;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if(savedInstanceState!=null) {
      orderViews = savedInstanceState.getParcelableArrayList("all-order-views");
      selectedView = savedInstanceState.getParcelable("sel-order-view");
    }

    String[] orderViewNames = new String[orderViews.size()];
    // If no view matches the selection, the first item is checked. If several views equal the
    // selection, the last one wins.
    int selectedIndex = 0, i = 0;
    for(OrderView ov : orderViews) {
      if(ov.equals(selectedView)) selectedIndex = i;
      orderViewNames[i] = ov.getViewName();
      i++;
    }

    FragmentActivity activity = getActivity();
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    dialogBuilder.setTitle(R.string.title_order_views)
        .setSingleChoiceItems(orderViewNames, selectedIndex, this);

    return dialogBuilder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("all-order-views", orderViews);
    // When nothing is selected the key is left out, and the selection restores as null.
    if(selectedView!=null) outState.putParcelable("sel-order-view", selectedView);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listener = getListener(OrderViewListener.class);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any tap dismisses the dialog, so a single tap both picks and closes.
    dialog.dismiss();

    // The range check keeps get from being called with an index outside the list.
    if(listener!=null && which>=0 && which<orderViews.size()) {
      listener.onOrderViewSelected(orderViews.get(which));
    }
  }

  public interface OrderViewListener {
    void onOrderViewSelected(OrderView orderView);
  }
}
