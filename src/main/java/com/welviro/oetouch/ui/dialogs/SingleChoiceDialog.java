/*
 * Shows a titled single-choice list whose options come either from a string-array resource or from
 * a list of strings, and reports the tapped index together with the caller's tag. Both show
 * overloads pass through create, which sets fields on a new instance. onSaveInstanceState writes
 * those fields to the bundle, and onCreateDialog reads them back when the dialog is recreated. The
 * listener is resolved in onActivityCreated, and a tap dismisses the dialog before the listener is
 * notified.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.ui.dialog.ListenerDialogFragment;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

/**
 * A dialog with a single-choice list of options.
 * Use the static show method to see the dialog.
 * <p>
 * The selected index is reported to an {@link OnChoiceListener}.
 */
public class SingleChoiceDialog extends ListenerDialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * A listener fired when the user selects an option.
     */
    public interface OnChoiceListener {
        /**
         * Called when the user selects an option.
         *
         * @param tag           The tag string provided on the "show" call.
         * @param selectedIndex Index of the selected option from the list.
         */
        void onChoiceSelected(String tag, int selectedIndex);
    }

    /**
     * Resource variant: options stays null, so onCreateDialog uses optionsRes.
     */
    public static SingleChoiceDialog show(FragmentManager fragmentManager,
                                          @StringRes int titleRes,
                                          @ArrayRes int optionsRes,
                                          int initialSelectedIndex,
                                          String tag,
                                          OnChoiceListener listener) {
        return create(fragmentManager, titleRes, optionsRes, null, initialSelectedIndex, tag, listener);
    }

    /**
     * List variant: optionsRes is -1, so the positive-id check in onCreateDialog fails and the
     * list is used.
     */
    public static SingleChoiceDialog show(FragmentManager fragmentManager,
                                          @StringRes int titleRes,
                                          List<String> choices,
                                          int initialSelectedIndex,
                                          String tag,
                                          OnChoiceListener listener) {
        return create(fragmentManager, titleRes, -1, choices, initialSelectedIndex, tag, listener);
    }

    /**
     * Fields are assigned directly on the new instance and survive recreation only through
     * onSaveInstanceState.
     */
    private static SingleChoiceDialog create(FragmentManager fragmentManager,
                                             @StringRes int titleRes,
                                             @ArrayRes int optionsRes,
                                             List<String> options,
                                             int initialSelectedIndex,
                                             String tag,
                                             OnChoiceListener listener) {

        SingleChoiceDialog dialog = new SingleChoiceDialog();

        dialog.tag = tag;
        dialog.titleRes = titleRes;
        dialog.selectedIndex = initialSelectedIndex;
        dialog.optionsRes = optionsRes;
        dialog.options = options;
        dialog.setListener(listener);

        dialog.show(fragmentManager, tag);
        return dialog;
    }


    private int titleRes;
    /**
     * Passed as the initially checked row; onClick does not update it.
     */
    private int selectedIndex;
    private int optionsRes;
    private List<String> options;
    private String tag;

    private OnChoiceListener listener;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // optionsRes defaults to -1 because onSaveInstanceState stores only positive ids; options
        // reads back null when no list was saved.
        if (savedInstanceState != null) {
            tag = savedInstanceState.getString("single-sel-tag");
            titleRes = savedInstanceState.getInt("single-sel-title");
            selectedIndex = savedInstanceState.getInt("single-sel-index");
            optionsRes = savedInstanceState.getInt("single-sel-options-res", -1);
            options = savedInstanceState.getStringArrayList("single-sel-options-lst");
        }

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);

        // A resource id takes precedence over the list. With neither, the dialog shows only its
        // title.
        if (optionsRes > 0) {
            builder.setSingleChoiceItems(optionsRes, selectedIndex, this);
        } else if (CollectionUtils.isNotEmpty(options)) {
            builder.setSingleChoiceItems(options.toArray(new String[options.size()]), selectedIndex, this);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("single-sel-tag", tag);
        outState.putInt("single-sel-title", titleRes);
        outState.putInt("single-sel-index", selectedIndex);

        // Skipping non-positive ids makes the missing key restore as -1, matching the list
        // variant.
        if (optionsRes > 0) {
            outState.putInt("single-sel-options-res", optionsRes);
        }
        if (options != null) {
            // putStringArrayList needs an ArrayList, hence the conversion of whatever List was
            // passed.
            outState.putStringArrayList("single-sel-options-lst", CollectionUtils.toArrayList(options));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When no listener is found this stays null, and a tap only dismisses.
        listener = getListener(OnChoiceListener.class);
    }

    /**
     * which is the position of the tapped row in the options list.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // On single choice lists selecting an item closes the dialog
        dialog.dismiss();

        if (listener != null) {
            listener.onChoiceSelected(tag, which);
        }
    }
}
