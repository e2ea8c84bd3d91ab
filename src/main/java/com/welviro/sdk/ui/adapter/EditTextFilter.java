package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.sdk.util.UIUtils;

/**
 * A filter which evaluates an item against the value of a text box. The
 * filter is updated while the user types; matching ignores case.
 */
public abstract class EditTextFilter<T> extends ItemFilter<T>
		implements TextWatcher, TextView.OnEditorActionListener {
	
	private EditText editText;
	private String text;
	private boolean liveUpdate;
	private boolean ignoreCase;
	private boolean hideKeyboardOnAction;
	
	/**
	 * Creates a new <i>{@link EditTextFilter}</i>. 
	 * 
	 * @param edittext Reference to the {@link EditText}.
	 */
	public EditTextFilter(EditText edittext) {
		// The constructor registers this filter as a text watcher and as the editor-action
		// listener, replacing any action listener already on the EditText.
		editText = edittext;
		// Add listeners
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
		// Init defaults.
		liveUpdate = true;
		ignoreCase = true;
		hideKeyboardOnAction = true;
		// Picks up any text already in the box. No change listener can be set yet, so the
		// notification reaches no one.
		updateText();
	}
	
	/**
	 * Evaluate an item against the filter criteria. Returns true if the item is
	 * accepted. Items are always accepted when there is no input text; otherwise
	 * the check is done by {@link #matches(String, Object)}.
	 */
	@Override
	public boolean accepts(T item) {
		// A null text stands for an empty box, so every item is accepted.
		return text == null || matches(text, item);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// With live updates off, the typed text only takes effect when the action key is pressed.
		if(!liveUpdate) updateText();
		// Hide the keyboard.
		if(hideKeyboardOnAction) {
			Context ctx = editText.getContext();
			if(ctx != null) UIUtils.hideKeyboard(editText, ctx);
		}
		// The action is always consumed, so the keyboard's default action handling does not run.
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(liveUpdate) updateText();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	private void updateText() {
		Editable editable = editText.getText();
		// Empty input becomes null rather than "". With ignoreCase the text is upper-cased using
		// the default locale: "abc" arrives in matches() as "ABC", so implementations must
		// upper-case the item value too.
		if(editable == null || editable.length() <= 0) text = null;
		else if(ignoreCase) text = editable.toString().toUpperCase();
		else text = editable.toString();
		notifyChanged();
	}

	/**
	 * Evaluates the item against the text criteria. This method is only
	 * called when there is input text.
	 *
	 * @param text Current text
	 * @param item Item to be evaluated
	 * @return True to accept the item, false to reject.
	 */
	protected abstract boolean matches(String text, T item);
}
