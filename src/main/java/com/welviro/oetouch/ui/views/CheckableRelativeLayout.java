/*
 * Makes a RelativeLayout usable as a checkable ListView row. isChecked, setChecked and toggle
 * simply forward to a CheckableRow bound to this view, which keeps the layout free of
 * checked-state code.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.welviro.oetouch.formatting.CheckableRow;

/**
 * Implementation of the Checkable interface on RelativeLayout, so that it can be checked
 * as a ListView item.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * Created with the view and never reassigned, so all three Checkable methods act through this
     * single delegate.
     */
    private CheckableRow checkableSupport = new CheckableRow(this);

    public CheckableRelativeLayout(Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checkableSupport.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkableSupport.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkableSupport.toggle();
    }
}
