/*
 * An EditText that shows a title string in its left compound drawable while its input is aligned
 * to the end. The title text and color come from TitledView styled attributes or from the setters,
 * and each change rebuilds the TitleDrawable through updateTitleDrawable. That method also runs
 * once after attachment, posted to the view's message queue so it uses the current text size,
 * typeface and padding.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.welviro.oetouch.AppAttrs;
import com.welviro.sdk.util.StringUtils;

public class TitledEditText extends EditText {
    private String titleText;
    private int titleColor;

    public TitledEditText(Context context) {
        super(context);
        baseInit(null);
    }

    public TitledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseInit(attrs);
    }

    private void baseInit(AttributeSet attrs) {
        // Only horizontal alignment is set here, unlike TitledButton, which also centres
        // vertically.
        setGravity(Gravity.END);

        if (attrs != null) {
            //Load attributes
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, AppAttrs.Styleable.TitledView, 0, 0);

            // Indices 0 and 1 are read as the title text and the title color, and a missing color
            // falls back to black. recycle in finally releases the TypedArray on every path.
            try {
                titleText = a.getString(0);
                titleColor = a.getColor(1,
                        ContextCompat.getColor(getContext(), android.R.color.black));
            } finally {
                a.recycle();
            }
        } else {
            titleText = null;
            titleColor = ContextCompat.getColor(getContext(), android.R.color.black);
        }
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        updateTitleDrawable();
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        updateTitleDrawable();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                updateTitleDrawable();
            }
        });
    }

    private void updateTitleDrawable() {
        // A title that StringUtils.isAnyBlank reports blank clears the left drawable. Otherwise
        // the baseline is placed at the total top padding.
        TitleDrawable d = (StringUtils.isAnyBlank(titleText)) ? null :
                new TitleDrawable(
                        titleText,
                        titleColor,
                        getTextSize(),
                        getTypeface(),
                        0,
                        getTotalPaddingTop());
        if (d != null) {
            // setCompoundDrawables lays drawables out by their current bounds, so this sizes the
            // left slot to the measured title text.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        // Only the left slot changes, and the other three compound drawables are kept.
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(
                d,
                drawables[1],
                drawables[2],
                drawables[3]);
    }
}
