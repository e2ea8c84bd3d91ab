/*
 * Makes a LinearLayout usable as a checkable ListView row. Each Checkable method forwards to a
 * CheckableRow created for this view, and this class stores no checked flag itself.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.welviro.oetouch.formatting.CheckableRow;

/**
 * Implementation of the Checkable interface on LinearLayout, so that it can be checked
 * as a ListView item.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * One delegate per view, created at construction and never replaced, so isChecked always
     * reflects the last setChecked or toggle.
     */
    private CheckableRow checkableSupport = new CheckableRow(this);

    public CheckableLinearLayout(Context context) {
        this(context, null);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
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
