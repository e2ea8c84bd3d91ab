/*
 * Makes a support GridLayout usable as a checkable ListView row. setChecked, isChecked and toggle
 * are all handed to a CheckableRow built for this view, so the layout keeps no checked state of
 * its own.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.welviro.oetouch.formatting.CheckableRow;

/**
 * Implementation of the Checkable interface on GridLayout, so that it can be checked
 * as a ListView item.
 */
public class CheckableGridLayout extends GridLayout implements Checkable {

    /**
     * Built once while the view is constructed and given this view, so every Checkable call
     * reaches the same delegate.
     */
    private CheckableRow checkableSupport = new CheckableRow(this);

    public CheckableGridLayout(Context context) {
        this(context, null);
    }

    public CheckableGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        checkableSupport.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkableSupport.isChecked();
    }

    @Override
    public void toggle() {
        checkableSupport.toggle();
    }

}
