/*
 * Shows a read-only list of quantity breaks. Each row gives the break point, the unit price and,
 * when any break in the list has one, an extended price. The breaks are passed in by show and
 * saved and restored as a parcelable list. onCreateDialog scans them once to set hasExtPrice
 * before the adapter binds rows through bindView and a view holder cached on each row.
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
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.model.QtyBreak;
import com.welviro.oetouch.ui.branchviews.ViewHolderBase;
import com.welviro.sdk.ui.adapter.BindingAdapter;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

public class QtyBreakDialog extends DialogFragment implements BindingAdapter.ViewBinder<QtyBreak> {
  private List<QtyBreak> breaks;
  /**
   * Set in onCreateDialog and not saved; on re-creation it is recomputed from the restored breaks.
   */
  private boolean hasExtPrice;

  @UIOutlet(viewId = R.id.list_view)
  private ListView listView;

  public static void show(FragmentManager fragmentManager, List<QtyBreak> breaks, String tag) {
    QtyBreakDialog dialog = new QtyBreakDialog();
    dialog.breaks = breaks;
    dialog.show(fragmentManager, tag);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      breaks = savedInstanceState.getParcelableArrayList("breaks");
    }

    // One non-null, non-zero extended price is enough to show the column on every row, so the rows
    // line up. If every value is null or zero, the column is hidden on all rows.
    if(CollectionUtils.isNotEmpty(breaks)) {
      for(QtyBreak qb : breaks) {
        Double extPrice = qb.getExtPrice();
        if(extPrice!=null && extPrice!=0.0) {
          hasExtPrice = true;
          break;
        }
      }
    }

    Activity activity = getActivity();
    View view = activity.getLayoutInflater().inflate(R.layout.simple_list, null);
    UIUtils.injectViews(view, this);

    BindingAdapter adapter =
        new BindingAdapter(getActivity(), R.layout.list_item_qty_break, breaks, this);
    listView.setAdapter(adapter);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.title_qty_brk)
        .setView(view)
        .setPositiveButton(R.string.done, null);

    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // CollectionUtils.toArrayList converts the list because the bundle takes an ArrayList.
    bundle.putParcelableArrayList("breaks", CollectionUtils.toArrayList(breaks));
  }

  @Override
  public void bindView(View view, QtyBreak qb, boolean v) {
    // A recycled row already carries its holder in its tag, so the view lookup happens once per
    // row view rather than on every bind.
    QtyBreakViewHolder vh = (QtyBreakViewHolder)view.getTag();
    if(vh==null) {
      vh = new QtyBreakViewHolder(view);
      view.setTag(vh);
    }
    vh.bind(qb);
  }

  private class QtyBreakViewHolder extends ViewHolderBase {
    @UIOutlet(viewId = R.id.break_view)
    private TextView breakView;

    @UIOutlet(viewId = R.id.prod_price_view)
    private TextView prodPriceView;

    @UIOutlet(viewId =R.id.ext_price_view)
    private TextView extPriceView;

    public QtyBreakViewHolder(View itemView) {
      super(itemView);
    }

    public void bind(QtyBreak qb) {
      breakView.setText(qb.getBreakPoint());

      prodPriceView.setText(ProductFormatter.formatPrice(qb.getPrice(),
          qb.getPriceUom(), getActivity(), -1, -1));

      // hasExtPrice is read from the enclosing dialog, so binding depends on onCreateDialog's scan
      // having run first.
      if(hasExtPrice) {
        extPriceView.setVisibility(View.VISIBLE);
        extPriceView.setText(NumberFormatter.formatAmount(qb.getExtPrice()));
      } else {
        extPriceView.setVisibility(View.GONE);
      }
    }
  }
}
