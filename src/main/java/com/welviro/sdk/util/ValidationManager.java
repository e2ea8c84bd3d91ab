/*
 * Tracks required EditText fields, puts an error on each blank one, and notifies listeners when
 * the overall state flips between valid and invalid. Fields and listeners are held through weak
 * references, and entries whose referent has been collected are pruned during a later pass.
 * validate runs on each registration, after each text change in a watched field, and on each
 * hasErrors or firstInvalidField call, so the error marks follow the current text.
 */
package com.welviro.sdk.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidationManager {

    private final Context context;
    private final int errorResId;
    /**
     * Insertion order makes firstInvalidField return the earliest registered blank field.
     * WeakReference keys compare by identity, so registering the same field twice creates two
     * entries and two watchers.
     */
    private final Map<WeakReference<EditText>, String> messages;
    private final List<WeakReference<ValidationListener>> listeners;

    /**
     * The state from the last validate. It starts false, so listeners hear only about changes from
     * that point.
     */
    private boolean hasErrors;

    public ValidationManager(Context context, int errorResId) {
        this.context = context;
        // Format string resource that receives the field's own message as its argument.
        this.errorResId = errorResId;
        this.messages = new LinkedHashMap<>();
        this.listeners = new ArrayList<>();
        this.hasErrors = false;
    }

    public void addRequirement(EditText field, String message) {
        // A null field is ignored. Validating right away shows the error on a blank field as soon
        // as it is registered, and it may notify listeners.
        if(field != null) {
            WeakReference<EditText> ref = watchField(field);
            messages.put(ref, message);
            validate();
        }
    }

    public void addRequirement(EditText field, int messageResId) {
        // The message is resolved once, at registration time.
        addRequirement(field, context.getResources().getString(messageResId));
    }

    public boolean hasErrors() {
        validate();
        return hasErrors;
    }

    public EditText firstInvalidField() {
        List<EditText> invalid = validate();
        // Returns null when no registered field is blank.
        return (EditText) (invalid.size() > 0 ? invalid.get(0) : null);
    }

    private class ValidationWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validate();
        }
    }

    private WeakReference<EditText> watchField(EditText field) {
        // The watcher is never removed, so the field keeps it after its entry is pruned.
        field.addTextChangedListener(new ValidationWatcher());
        return new WeakReference<>(field);
    }

    private List<EditText> validate() {
        List<EditText> invalid = new ArrayList<EditText>();
        List<WeakReference<EditText>> remove = new ArrayList<WeakReference<EditText>>();

        for(Map.Entry<WeakReference<EditText>, String> entry : messages.entrySet()) {
            EditText field = entry.getKey().get();
            if(field == null) {
                remove.add(entry.getKey());
            } else {
                String value = field.getText().toString();
                // A field is invalid when StringUtils.isAnyBlank reports its text as blank; a
                // valid field has its error cleared.
                if(StringUtils.isAnyBlank(new String[]{value})) {
                    field.setError(context.getResources().getString(errorResId, entry.getValue()));
                    invalid.add(field);
                } else {
                    field.setError(null);
                }
            }
        }

        // Collected entries are removed after the loop, because removing them while iterating the
        // entry set would fail.
        for(WeakReference<EditText> ref : remove) {
            messages.remove(ref);
        }

        boolean newErrorState = invalid.size() > 0;
        // Listeners are notified only on transitions. For example, going from two blank fields to
        // one stays silent, while filling the last blank field notifies them with false.
        if(newErrorState != hasErrors) {
            hasErrors = newErrorState;
            notifyListeners();
        }

        return invalid;
    }

    private void notifyListeners() {
        List<WeakReference<ValidationListener>> remove = new ArrayList<>();

        for(WeakReference<ValidationListener> ref : listeners) {
            ValidationListener listener = ref.get();
            if(listener == null) {
                remove.add(ref);
            } else {
                listener.onValidityChanged(hasErrors);
            }
        }

        // Listeners that have been collected are dropped after the loop, so the list is not
        // changed while it is being iterated.
        listeners.removeAll(remove);
    }

    public interface ValidationListener {
        void onValidityChanged(boolean hasErrors);
    }
}
