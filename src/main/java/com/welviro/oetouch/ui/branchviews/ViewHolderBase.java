/*
 * Runs UIUtils.injectViews on the view and this holder from the constructor, before any subclass
 * constructor body runs.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;

import com.welviro.sdk.util.UIUtils;

public class ViewHolderBase {
    public ViewHolderBase(final View view) {
        injectViews(view);
    }

    protected void injectViews(final View v) {
        UIUtils.injectViews(v, this);
    }
}
