/*
 * Adapts a row view to Checkable, keeping the flag here and mirroring it onto the row's
 * CheckedTextView checked_indicator. The view changes only on setChecked or toggle, not at
 * construction.
 */
package com.welviro.oetouch.formatting;

import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import com.usgsainc.oetouch.R;

public class CheckableRow implements Checkable {

	private View view;
	private CheckedTextView indicator;
	private boolean checked;
	
	public CheckableRow(View view) {
		this.view = view;
		this.checked = false;
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		this.updateIndicator();
	}

	@Override
	public void toggle() {
		this.setChecked(!checked);
	}
	
	/**
	 * The indicator is found once and cached. If the row has none, the flag is still stored and
	 * the lookup is retried on the next change.
	 */
	private void updateIndicator() {
		if (indicator == null) {
			indicator = (CheckedTextView) view.findViewById(R.id.checked_indicator);
		}
		if (indicator != null) {
			indicator.setChecked(checked);
		}
	}

}
