/*
 * Prompts for text in an AlertDialog using either a plain single-line EditText or an inflated
 * multi-line layout. When OK is pressed, the entered text and the caller's tag go to an
 * OnTextEnteredListener. show sets fields on a new instance. On recreation, restoreState reads
 * them back from the bundle written by onSaveInstanceState, including the text typed so far.
 * getExtras gives callers a lazily created Bundle that is saved and restored with the dialog and
 * can be read from the sender in the callback.
 */
package com.welviro.oetouch.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welviro.sdk.ui.dialog.ListenerDialogFragment;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public class TextInputDialog extends ListenerDialogFragment
        implements DialogInterface.OnShowListener {

    /**
     * sender lets the listener reach the dialog's extras bundle.
     */
    public interface OnTextEnteredListener {
        /**
         * Called when the user enters a text
         */
        void onTextEntered(TextInputDialog sender, String tag, String text);
    }

    public enum InputMode {
        SINGLE_LINE,
        MULTI_LINE
    }

    /**
     * extras are not set here; callers fill them through getExtras on the returned dialog.
     */
    public static TextInputDialog show(FragmentManager fragmentManager,
                                       int title,
                                       InputMode inputMode,
                                       String initialText,
                                       String tag,
                                       OnTextEnteredListener listener) {

        TextInputDialog dialog = new TextInputDialog();
        dialog.title = title;
        dialog.inputMode = inputMode;
        dialog.initialText = initialText;
        dialog.tag = tag;
        dialog.setListener(listener);

        dialog.show(fragmentManager, tag);
        return dialog;
    }

    private int title;
    private InputMode inputMode;
    private String initialText;
    private Bundle extras;
    private String tag;

    /**
     * Held so that onShow and onSaveInstanceState can reach the input; it is assigned in
     * onCreateDialog.
     */
    private EditText editText;
    private OnTextEnteredListener listener;


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before createInputView, which reads inputMode and initialText.
        restoreState(savedInstanceState);

        final Pair<View, EditText> views = createInputView(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setView(views.first)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The keyboard is hidden before the listener is called. With no listener,
                        // OK simply closes the dialog.
                        UIUtils.hideKeyboard(views.second, getContext());
                        if (listener != null) {
                            listener.onTextEntered(TextInputDialog.this, tag, views.second.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIUtils.hideKeyboard(views.second, getContext());
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        // onShow and onSaveInstanceState read this field, so it is set before the dialog is
        // returned.
        editText = views.second;
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("textinput_title", title);
        // Saved by constant name; restoreState turns it back into the enum with valueOf.
        outState.putString("textinput_mode", inputMode.toString());
        // The current text is saved under the initial-text key, so a recreated dialog shows what
        // the user typed rather than the original value.
        outState.putString("textinput_text", editText.getText().toString());
        outState.putString("textinput_tag", tag);
        if (extras != null) {
            outState.putBundle("textinput_extra", extras);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getInt("textinput_title");
            inputMode = InputMode.valueOf(savedInstanceState.getString("textinput_mode"));
            initialText = savedInstanceState.getString("textinput_text");
            tag = savedInstanceState.getString("textinput_tag");
            extras = savedInstanceState.getBundle("textinput_extra");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = getListener(OnTextEnteredListener.class);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The bundle is created on first call, so it is non-null from then on and gets saved with the
     * dialog state.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }


    /**
     * Returns the view to set as the dialog content together with the EditText to read. For
     * SINGLE_LINE these are the same view; any other mode, including a null mode, inflates
     * view_textpad_dialog and takes its text1 field.
     */
    @SuppressLint("InflateParams")
    private Pair<View, EditText> createInputView(Activity activity) {
        View view;
        EditText editText;

        if (inputMode == InputMode.SINGLE_LINE) {
            editText = new EditText(activity);
            view = editText;
        } else {
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.view_textpad_dialog, null);
            editText = (EditText) view.findViewById(android.R.id.text1);
        }

        // A null initial text leaves the field empty.
        if (initialText != null) {
            editText.setText(initialText);
        }
        return Pair.create(view, editText);
    }
}
