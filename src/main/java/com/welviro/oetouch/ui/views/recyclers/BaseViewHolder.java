/*
 * Wraps one RecyclerView row and turns clicks, text edits and button presses inside it into calls
 * on an OnViewActionListener, which the adapter sets on each bind. The item view and an optional
 * checked-indicator view are wired only once a listener is set. Text inputs report their value
 * when editing ends by an editor action or focus loss, and only if the text changed. Quantity
 * inputs step the number with plus and minus buttons and report after a 500 ms quiet period. Each
 * input's watcher is stored in the input's tag, so calling the watch methods again on a rebind
 * adds no duplicate listeners.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Milliseconds to wait after the last plus or minus press before the new quantity is reported.
     */
    private static final int QTY_CHANGE_DELAY = 500;

    private View checkedIndicator;
    private OnViewActionListener onViewActionListener;

    /**
     * Read only in configureViewActions, so a change takes effect the next time a listener is set,
     * which happens on bind.
     */
    private boolean itemIsClickable = true;

    public BaseViewHolder(View itemView) {
        super(itemView);

        checkedIndicator = itemView.findViewById(R.id.checked_indicator);
    }

    public boolean isItemClickable() {
        return itemIsClickable;
    }

    public void setItemIsClickable(boolean clickable) {
        itemIsClickable = clickable;
    }

    protected View getCheckedIndicator() {
        return checkedIndicator;
    }

    /**
     * Only an indicator that implements Checkable shows the state; any other indicator view is
     * left as is.
     */
    protected void setChecked(boolean checked) {
        View checkedIndicator = getCheckedIndicator();
        if (checkedIndicator != null && checkedIndicator instanceof Checkable)
            ((Checkable) checkedIndicator).setChecked(checked);
    }

    //
    // View actions
    protected void setOnViewActionListener(OnViewActionListener onViewActionListener) {
        this.onViewActionListener = onViewActionListener;

        configureViewActions();
    }

    protected BaseViewHolder.OnViewActionListener getOnViewActionListener() {
        return onViewActionListener;
    }

    /**
     * With no listener, both the indicator and the item view lose their click handlers; with one,
     * the item view responds only while isItemClickable() is true.
     */
    protected void configureViewActions() {
        BaseViewHolder.OnViewActionListener actionListener = getOnViewActionListener();

        View checkedIndicator = getCheckedIndicator();
        if (checkedIndicator != null)
            checkedIndicator.setOnClickListener(actionListener != null ? new OnCheckClickListener() : null);

        if (actionListener != null) {
            if (isItemClickable())
                itemView.setOnClickListener(new OnItemViewClickListener());
            else
                itemView.setOnClickListener(null);
        } else
            itemView.setOnClickListener(null);
    }

    /**
     * Returns the view id itself, so the event id equals the source view id unless a subclass maps
     * it.
     */
    protected int getViewEventId(@IdRes int viewId) {
        return viewId;
    }

    //
    // Inputs
    protected void watchInput(EditText input) {
        // The input's tag is used to hold the watcher; a tag already set to a watcher means the
        // input is wired and nothing more is done.
        StdInputWatcher watcher = (StdInputWatcher)input.getTag();
        if (watcher == null) {
            watcher = new StdInputWatcher(input);

            input.addTextChangedListener(watcher);
            input.setOnEditorActionListener(watcher);
            input.setOnFocusChangeListener(watcher);

            input.setTag(watcher);
        }
    }

    protected void watchQtyInput(EditText input, View incButton, View decButton) {
        // Shares the tag rule of watchInput; the plus and minus buttons are wired to the same
        // watcher as the text field.
        QtyInputWatcher watcher = (QtyInputWatcher)input.getTag();
        if (watcher == null) {
            watcher = new QtyInputWatcher(input, incButton, decButton);

            input.addTextChangedListener(watcher);
            input.setOnEditorActionListener(watcher);
            input.setOnFocusChangeListener(watcher);

            incButton.setOnClickListener(watcher);
            decButton.setOnClickListener(watcher);

            input.setTag(watcher);
        }
    }

    protected void watchButton(Button button) {
        button.setOnClickListener(new ButtonWatcher(button.getId()));
    }

    protected void watchButton(ImageButton button) {
        button.setOnClickListener(new ButtonWatcher(button.getId()));
    }

    /**
     * Collects edits and reports them once, when the user finishes by an editor action or by
     * leaving the field.
     */
    private class StdInputWatcher implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {
        protected final EditText input;
        protected boolean changed = false;

        public StdInputWatcher(EditText input) {
            this.input = input;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Reports only on focus loss after an edit; gaining focus or leaving an unchanged
            // field sends nothing.
            if (changed && !hasFocus)
                notifyTextChanged();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changed = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }

        /**
         * The keyboard is hidden in every case; returning true consumes the action only when there
         * was an edit to report.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            UIUtils.hideKeyboard(input, input.getContext());

            if (changed) {
                notifyTextChanged();
                return true;
            } else
                return false;
        }

        void notifyTextChanged() {
            // The flag is cleared before the listener is called, so a later focus loss without new
            // typing does not report the same value again.
            changed = false;

            if (onViewActionListener != null) {
                int viewId = input.getId();
                String value = input.getText().toString();
                onViewActionListener.onViewEvent(BaseViewHolder.this, getViewEventId(viewId), viewId, value);
            }
        }
    }

    private class QtyInputWatcher extends StdInputWatcher implements View.OnClickListener {
        private final View incButton;
        private final View decButton;

        private DelayedTextChangeTimer activeTimer;

        public QtyInputWatcher(EditText input, View incButton, View decButton) {
            super(input);

            this.incButton = incButton;
            this.decButton = decButton;

            this.incButton.setOnClickListener(this);
            this.decButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            UIUtils.hideKeyboard(input, input.getContext());

            if (v == incButton)
                adjustQty(1);
            else if (v == decButton)
                adjustQty(-1);
        }

        /**
         * Parses the text and adds the step; e.g. "5" with +1 becomes "6", while text that is not
         * a number leaves the quantity at 0.
         */
        private void adjustQty(int amount) {
            String curText = input.getText().toString();

            int curQty = 0;
            try {
                curQty = Integer.parseInt(curText) + amount;
            } catch (NumberFormatException ignored) { }

            // Without credit use, a value below zero is raised to 0, so "0" with -1 stays "0".
            if (!SessionManager.canUseCredits())
                curQty = Math.max(0, curQty);

            String newQtyText = Integer.toString(curQty);
            // When the value did not change, no text is set and no report is scheduled; setText
            // otherwise marks the watcher changed through onTextChanged.
            if (!newQtyText.equals(curText)) {
                input.setText(newQtyText);

                // Each press replaces the pending timer, so a burst of presses within 500 ms
                // yields one report carrying the final value.
                if (activeTimer != null)
                    activeTimer.cancel();

                activeTimer = new DelayedTextChangeTimer(input);
                input.postDelayed(activeTimer, QTY_CHANGE_DELAY);
            }
        }

        @Override
        void notifyTextChanged() {
            // Drops the reference to the finished timer before reporting through the parent.
            activeTimer = null;
            super.notifyTextChanged();
        }
    }

    private class DelayedTextChangeTimer implements Runnable {
        private final EditText input;
        /**
         * Marking the timer canceled leaves the posted Runnable in the queue, so run() checks this
         * flag before reporting.
         */
        private final AtomicBoolean canceled = new AtomicBoolean(false);

        public DelayedTextChangeTimer(EditText input) {
            this.input = input;
        }

        public void cancel() {
            canceled.set(true);
        }

        @Override
        public void run() {
            // The watcher is read from the input's tag at run time and no report is made if the
            // tag is empty.
            QtyInputWatcher watcher = (QtyInputWatcher)input.getTag();
            if (watcher != null && !canceled.get())
                watcher.notifyTextChanged();
        }
    }

    /**
     * Reports a press as a view event with the button's id captured at wiring time and a null
     * value.
     */
    private class ButtonWatcher implements View.OnClickListener {
        @IdRes
        private final int buttonId;

        public ButtonWatcher(@IdRes int buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public void onClick(View v) {
            OnViewActionListener actionListener = getOnViewActionListener();
            if (actionListener != null)
                actionListener.onViewEvent(BaseViewHolder.this, getViewEventId(buttonId), buttonId, null);
        }
    }

    protected interface OnViewActionListener {
        void onViewClick(BaseViewHolder holder);

        void onViewDrag(BaseViewHolder holder);

        void onViewCheckedIndicatorClick(BaseViewHolder holder);

        void onViewEvent(BaseViewHolder holder, int eventId, @IdRes int sourceViewId, String sourceViewValue);
    }

    private class OnItemViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            OnViewActionListener actionListener = getOnViewActionListener();
            if (actionListener != null)
                actionListener.onViewClick(BaseViewHolder.this);
        }
    }

    private class OnCheckClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            OnViewActionListener actionListener = getOnViewActionListener();
            if (actionListener != null)
                actionListener.onViewCheckedIndicatorClick(BaseViewHolder.this);
        }
    }
}
