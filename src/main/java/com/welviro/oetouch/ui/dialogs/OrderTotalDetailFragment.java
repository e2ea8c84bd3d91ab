/*
 * Shows an order's subtotal and, for up to two cost lines (labelled cogs and comm), each cost and
 * the gross-profit percentage it leaves. show fills five fields; onSaveInstanceState writes them
 * out and onCreateDialog reads them back before building the view, so a re-created dialog shows
 * the same numbers. Each cost line is a group of five views that its flag shows or hides together.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.text.NumberFormat;

public class OrderTotalDetailFragment extends DialogFragment {
  @UIOutlet(viewId = R.id.ord_subtol_view)
  private TextView subtotalView;

  @UIOutlet(viewId = R.id.cogs_label)
  private TextView cogsLabel;

  @UIOutlet(viewId = R.id.cogs_cost_label)
  private TextView cogsCostLabel;

  @UIOutlet(viewId = R.id.cogs_cost_view)
  private TextView cogsCostView;

  @UIOutlet(viewId = R.id.cogs_gp_label)
  private TextView cogsGpLabel;

  @UIOutlet(viewId = R.id.cogs_gp_view)
  private TextView cogsGpView;

  @UIOutlet(viewId = R.id.comm_label)
  private TextView commLabel;

  @UIOutlet(viewId = R.id.comm_cost_label)
  private TextView commCostLabel;

  @UIOutlet(viewId = R.id.comm_cost_view)
  private TextView commCostView;

  @UIOutlet(viewId = R.id.comm_gp_label)
  private TextView commGpLabel;

  @UIOutlet(viewId = R.id.comm_gp_view)
  private TextView commGpView;

  /**
   * Keep these fields and their bundle keys in step across show, onSaveInstanceState and
   * onCreateDialog. A missing key reads back as 0 or false.
   */
  private double subtotal;
  private boolean cogsVisible;
  private double cogsCost;
  private boolean commVisible;
  private double commCost;

  public static void show(FragmentManager manager, double subtotal,
      boolean cogsVisible, double cogsCost, boolean commVisible, double commCost) {
    OrderTotalDetailFragment dialog = new OrderTotalDetailFragment();
    dialog.subtotal = subtotal;
    dialog.cogsVisible = cogsVisible;
    dialog.cogsCost = cogsCost;
    dialog.commVisible = commVisible;
    dialog.commCost = commCost;
    dialog.show(manager, "order_total_det");
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A re-created instance starts with default field values, so the saved numbers must be
    // restored before anything is formatted.
    if(savedInstanceState!=null) {
      subtotal = savedInstanceState.getDouble("subtotal");
      cogsVisible = savedInstanceState.getBoolean("cogs_vis", false);
      cogsCost = savedInstanceState.getDouble("cogs_cost");
      commVisible = savedInstanceState.getBoolean("comm_vis", false);
      commCost = savedInstanceState.getDouble("comm_cost");
    }

    Activity activity = getActivity();
    View view = activity.getLayoutInflater()
        .inflate(R.layout.dialog_order_total_det, null, false);
    UIUtils.injectViews(view, this);

    // Percentages always show exactly one decimal place in the default locale's number style, e.g.
    // 25 formats as 25.0 and 12.34 as 12.3.
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);

    // Currency amounts go through NumberFormatter, unlike the percentage format above.
    subtotalView.setText(NumberFormatter.formatCurrency(subtotal));

    if(cogsVisible) {
      cogsLabel.setVisibility(View.VISIBLE);
      cogsCostLabel.setVisibility(View.VISIBLE);
      cogsCostView.setVisibility(View.VISIBLE);
      cogsCostView.setText(NumberFormatter.formatCurrency(cogsCost));
      cogsGpLabel.setVisibility(View.VISIBLE);
      cogsGpView.setVisibility(View.VISIBLE);
      // With a subtotal of 200 and a cost of 150, calculateGpPercent gives (200 - 150) / 200 * 100
      // = 25, shown as 25.0.
      cogsGpView.setText(nf.format(calculateGpPercent(cogsCost)));
    } else {
      // GONE rather than INVISIBLE, so hidden rows take no space in the layout.
      cogsLabel.setVisibility(View.GONE);
      cogsCostLabel.setVisibility(View.GONE);
      cogsCostView.setVisibility(View.GONE);
      cogsGpLabel.setVisibility(View.GONE);
      cogsGpView.setVisibility(View.GONE);
    }

    if(commVisible) {
      commLabel.setVisibility(View.VISIBLE);
      commCostLabel.setVisibility(View.VISIBLE);
      commCostView.setVisibility(View.VISIBLE);
      commCostView.setText(NumberFormatter.formatCurrency(commCost));
      commGpLabel.setVisibility(View.VISIBLE);
      commGpView.setVisibility(View.VISIBLE);
      // Same calculation as the cogs line, against the same subtotal.
      commGpView.setText(nf.format(calculateGpPercent(commCost)));
    } else {
      commLabel.setVisibility(View.GONE);
      commCostLabel.setVisibility(View.GONE);
      commCostView.setVisibility(View.GONE);
      commGpLabel.setVisibility(View.GONE);
      commGpView.setVisibility(View.GONE);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(view)
        .setTitle(R.string.title_order_totals)
        .setPositiveButton(R.string.ok, null);
    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putDouble("subtotal", subtotal);
    outState.putBoolean("cogs_vis", cogsVisible);
    outState.putDouble("cogs_cost", cogsCost);
    outState.putBoolean("comm_vis", commVisible);
    outState.putDouble("comm_cost", commCost);
  }

  // Gross profit as a percentage of the subtotal; 0 when there is no subtotal
  private double calculateGpPercent(double cost) {
    double gp = 0;
    // A cost above the subtotal gives a negative percentage, e.g. a subtotal of 100 and a cost of
    // 120 give -20.
    if(subtotal!=0.0) gp = ((subtotal - cost) / subtotal) * 100;
    return gp;
  }
}
