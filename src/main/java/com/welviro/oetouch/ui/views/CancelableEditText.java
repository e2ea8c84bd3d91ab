package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that handles the back key.  When the back button is pressed while the EditText is active,
 * it is an indication that the user wishes to cancel existing editing.
 */
public class CancelableEditText extends EditText {


    /**
     * Listener interface for receiving notification that editing on an input has been canceled
     * by pressing the back button.
     */
    public interface OnEditingCanceledListener {
        void onEditingCanceled();
    }

    private OnEditingCanceledListener onEditingCanceledListener;

    public CancelableEditText(Context context) {
        this(context, null);
    }

    public CancelableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditingCanceledListener(OnEditingCanceledListener onEditingCanceledListener) {
        this.onEditingCanceledListener = onEditingCanceledListener;
    }

    /**
     * onKeyPreIme sees the back key before the input method acts on it. The listener fires only on
     * ACTION_UP, so one press notifies once. The event is always passed on, so the default back
     * handling still runs.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Detect when the back button is pressed
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onEditingCanceledListener != null) {
            onEditingCanceledListener.onEditingCanceled();
        }
        // Pass it on
        return super.onKeyPreIme(keyCode, event);
    }
}
