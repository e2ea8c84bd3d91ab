/*
 * Shows a clear icon in the right compound-drawable slot. Losing focus hides it, while gaining
 * focus and every text change show it whenever the text is non-blank and the input class is not
 * TYPE_NULL. onTouchEvent treats a touch past the icon's left edge as a tap on the icon: it
 * consumes the down and, on the up, empties the text and notifies the listener. Any other touch
 * goes to EditText's own handling.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welviro.sdk.util.StringUtils;
import com.usgsainc.oetouch.R;

/**
 * An EditText that displays a "clear" button at its right end while it holds text.
 * Clicking this button clears the input.
 */
public class ClearableEditText extends EditText {

    public interface OnTextClearedListener {
        void onTextCleared(ClearableEditText view);
    }

    private Drawable clearDrawable;
    private OnTextClearedListener onClearedListener;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        clearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_search);
        // setCompoundDrawables draws with the drawable's existing bounds rather than its intrinsic
        // size, so the bounds must be set here or the icon would be drawn with no size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
    }

    public void setOnTextClearedListener(OnTextClearedListener listener) {
        onClearedListener = listener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean handled = true;
        // Index 2 is the right drawable in left, top, right, bottom order. It is null while the
        // clear icon is hidden, so every touch then falls through to EditText.
        Drawable displayedDrawable = getCompoundDrawables()[2];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consume touch-downs on the clear button.
                if (displayedDrawable == null || event.getX() <= (getWidth() - getPaddingRight() - displayedDrawable.getIntrinsicWidth()))
                    handled = false;
                break;
            case MotionEvent.ACTION_UP:
                if (displayedDrawable != null && (event.getX() > (getWidth() - getPaddingRight() - displayedDrawable.getIntrinsicWidth()))) {
                    // Clear the text
                    setText(null);
                    if (onClearedListener != null) {
                        onClearedListener.onTextCleared(this);
                    }
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        // A consumed event returns true without ever reaching EditText's handling.
        return handled ? handled : super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            setClearButtonVisible(hasText());
        } else {
            setClearButtonVisible(false);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        setClearButtonVisible(hasText());
    }

    private void setClearButtonVisible(boolean visible) {
        int inputType = getInputType();
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so a field whose class is
        // TYPE_NULL never shows the clear icon.
        Drawable rightDrawable = visible && (inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_NULL ? clearDrawable : null;
        Drawable[] currentDrawables = getCompoundDrawables();
        // The left, top and bottom drawables are passed back as they were, so only the right slot
        // changes.
        setCompoundDrawables(currentDrawables[0], currentDrawables[1], rightDrawable, currentDrawables[3]);
    }

    private boolean hasText() {
        return !StringUtils.isAnyBlank(getText().toString());
    }

}
