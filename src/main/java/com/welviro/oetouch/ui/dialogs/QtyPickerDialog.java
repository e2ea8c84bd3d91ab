/*
 * Edits the quantity and unit of measure of one item at a time in a dialog, with Previous and Next
 * buttons that step through items supplied by the host's callbacks and Done to close. The current
 * item lives in a RetainedFragment under KEY_CURRENT_ITEM. show() puts the start item there, and
 * onCreateDialog looks the store up again when the dialog is recreated from saved state. Every
 * button press and the keyboard's editor action first run saveChanges, which writes the typed
 * quantity and chosen unit back into the item and reports onQtyChanged only when something
 * differs. After that, the press navigates or dismisses.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.FeatureManager;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.sdk.task.RetainedFragment;
import com.welviro.sdk.ui.dialog.ListenerDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class QtyPickerDialog extends ListenerDialogFragment
        implements
        DialogInterface.OnShowListener,
        View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * The host supplies the navigation and change callbacks. They are fetched on each use through
     * getCallbacks, so a missing host or null callbacks make navigation and change reports do
     * nothing.
     */
    public interface CallbacksProvider {
        QtyPickerViewCallbacks getCallbacks();
    }

    /**
     * Both show() and restoreItem use this key, which lets a recreated dialog reach the same store
     * that show() filled.
     */
    private static final String KEY_CURRENT_ITEM = "QtyPickerDialog_Item";


    /**
     * The start item is put in the store before the dialog exists. The new instance gets the store
     * reference directly, and that field is only looked up again after recreation.
     */
    public static void show(FragmentManager fragmentManager,
                            QtyPickerItem startItem,
                            String tag,
                            CallbacksProvider callbacksProvider) {

        // getOrCreate reuses an existing store under the same key, so a second show() replaces
        // whatever item the store held.
        RetainedFragment itemStore =
                RetainedFragment.getOrCreate(KEY_CURRENT_ITEM, fragmentManager);
        itemStore.setData(startItem);

        QtyPickerDialog dialog = new QtyPickerDialog();
        dialog.itemStore = itemStore;
        // Only registers the provider; the host field itself is filled later in onActivityCreated
        // through getListener.
        dialog.setListener(callbacksProvider);
        dialog.show(fragmentManager, tag);
    }

    @UIOutlet(viewId = R.id.prod_img_view)
    private ImageView productImageView;

    @UIOutlet(viewId = R.id.prod_desc_view)
    private TextView descriptionView;

    @UIOutlet(viewId = R.id.qty_input)
    private EditText quantityInput;

    @UIOutlet(viewId = R.id.qty_uom)
    private TextView uomView;
    @UIOutlet(viewId = R.id.uom_picker)
    private Spinner uomSpinner;

    /**
     * This field holds the current QtyPickerItem. Plain fields are lost when the fragment is
     * recreated, which is why restoreItem fetches the store again.
     */
    private RetainedFragment itemStore;
    private int thumbnailSize;
    private CallbacksProvider host;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before refreshViews below, which reads the item through itemStore.
        restoreItem(savedInstanceState);

        Activity activity = getActivity();

        @SuppressLint("InflateParams")
        View dialogContent = activity.getLayoutInflater()
                .inflate(R.layout.dialog_qty_picker, null);
        // Fills the @UIOutlet fields from dialogContent; every use of those view fields below
        // depends on this having run.
        UIUtils.injectViews(dialogContent, this);

        quantityInput.setOnEditorActionListener(this);
        // When credits are allowed, the signed flag lets a negative quantity such as -2 be typed;
        // otherwise the layout's own input type stays.
        if (FeatureManager.canUseCredits()) {
            // allow negative quantities
            quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        // Computed before refreshViews because loadImage uses it as the thumbnail size.
        thumbnailSize = DisplayUtil.dpToPx(48, getActivity());
        refreshViews();

        // Buttons get null listeners here and are rebound in onShow. Replacing their click
        // listeners keeps Previous and Next from closing the dialog; Done closes it through
        // hideKeyboardAndDismiss.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogContent)
                .setPositiveButton(R.string.done, null)
                .setNeutralButton(R.string.next, null)
                .setNegativeButton(R.string.previous, null)
                .create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so getCallbacks returns null until this point.
        host = getListener(QtyPickerDialog.CallbacksProvider.class);
    }

    /**
     * Only a recreated dialog refreshes itemStore; a fresh one keeps the reference set by show().
     */
    private void restoreItem(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            itemStore = RetainedFragment.getOrCreate(KEY_CURRENT_ITEM, getFragmentManager());
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Buttons are looked up here because the AlertDialog only provides them once it has been
        // created and shown.
        AlertDialog currentDialog = (AlertDialog) dialog;
        bindButton(currentDialog, DialogInterface.BUTTON_NEGATIVE);
        bindButton(currentDialog, DialogInterface.BUTTON_NEUTRAL);
        bindButton(currentDialog, DialogInterface.BUTTON_POSITIVE);

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT);
        }
        // Selecting the whole value means the first keystroke replaces the old quantity instead of
        // appending to it.
        quantityInput.selectAll();
    }


    /**
     * The tag is the button constant stored by bindButton. saveChanges runs first so edits are
     * applied to the item still in the store before navigation swaps it.
     */
    @Override
    public void onClick(View v) {
        saveChanges();
        switch ((Integer) v.getTag()) {
            case DialogInterface.BUTTON_NEGATIVE:
                showPreviousItem();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                hideKeyboardAndDismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                showNextItem();
                break;

        }
    }

    /**
     * Any editor action saves and closes; returning true consumes the event.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        saveChanges();
        hideKeyboardAndDismiss();
        return true;
    }


    private void bindButton(AlertDialog dialog, int buttonTag) {
        Button button = dialog.getButton(buttonTag);
        button.setTag(buttonTag);
        button.setOnClickListener(this);
    }

    /**
     * Returns null when the store holds no item, which refreshViews and saveChanges both check.
     */
    private QtyPickerItem getCurrentItem() {
        return (QtyPickerItem) itemStore.getData();
    }

    /**
     * With more than one unit choice the spinner is shown, so three choices give a spinner;
     * otherwise the plain label shows item.uom.
     */
    @SuppressLint("SetTextI18n")
    private void refreshViews() {
        QtyPickerItem item = getCurrentItem();
        if (item != null) {
            ImageLoader2 imageLoader2 = getImageLoader();
            if (imageLoader2 != null) {
                imageLoader2.loadImage(item.imageUrl, productImageView, thumbnailSize);
            } else {
                productImageView.setImageResource(R.drawable.ic_not_found);
            }

            descriptionView.setText(item.description);
            quantityInput.setText(Integer.toString(item.quantity));

            if (CollectionUtils.size(item.uomChoices) > 1) {
                uomView.setVisibility(View.GONE);
                uomSpinner.setVisibility(View.VISIBLE);
                populateUomSpinner(item);
            } else {
                uomView.setVisibility(View.VISIBLE);
                uomSpinner.setVisibility(View.GONE);
                uomView.setText(item.uom);
            }
        } else {
            productImageView.setImageResource(R.drawable.ic_not_found);
            descriptionView.setText(null);
            quantityInput.setText(null);
            uomView.setText(null);

            uomSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the spinner labels from uomChoices and preselects the one equal to item.uom. For
     * example, choices EA, CS, BX with item.uom CS select index 1. If no label matches,
     * selectedIndex stays -1 and the selection is left as is.
     */
    private void populateUomSpinner(QtyPickerItem item) {
        List<String> labels = new ArrayList<>();
        int selectedIndex = -1;
        int index = 0;

        for (ProductUOMTable.UOM uom : item.uomChoices) {
            String uomLbl = uom.getUom();
            labels.add(uomLbl);
            if (uomLbl.equals(item.uom)) {
                selectedIndex = index;
            }
            index++;
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, labels);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uomSpinner.setAdapter(spinnerAdapter);

        if (selectedIndex >= 0) {
            uomSpinner.setSelection(selectedIndex);
        }
    }

    /**
     * Returns null when the hosting activity is not an OETActivity, which makes refreshViews show
     * the not-found image.
     */
    private ImageLoader2 getImageLoader() {
        Activity activity = getActivity();
        if (activity instanceof OETActivity) {
            OETActivity oetActivity = (OETActivity) activity;
            return oetActivity.getImageLoader();
        }
        return null;
    }

    private QtyPickerViewCallbacks getCallbacks() {
        return host == null ? null : host.getCallbacks();
    }

    /**
     * A null result from getNextitem means there is nothing further, and the current item stays
     * displayed.
     */
    private void showNextItem() {
        QtyPickerViewCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            QtyPickerItem item = callbacks.getNextitem(getCurrentItem());
            if (item != null) {
                selectItem(item);
            }
        }
    }

    private void showPreviousItem() {
        QtyPickerViewCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            QtyPickerItem item = callbacks.getPreviousItem(getCurrentItem());
            if (item != null) {
                selectItem(item);
            }
        }
    }

    /**
     * Replaces the stored item and redraws every field from it; the previous item's edits were
     * already saved by onClick.
     */
    private void selectItem(QtyPickerItem item) {
        itemStore.setData(item);
        refreshViews();
    }


    /**
     * Input that fails to parse keeps the old quantity, so empty or "abc" changes nothing, while
     * "5" or, with signed input, "-3" is taken. The spinner value is read only when there are
     * several choices and a row is selected. The item is changed in place before onQtyChanged is
     * called.
     */
    private void saveChanges() {
        QtyPickerItem item = getCurrentItem();
        if (item != null) {
            int quantity = item.quantity;
            try {
                quantity = Integer.parseInt(quantityInput.getText().toString());
            } catch (NumberFormatException ignored) {
            }

            String uom = item.uom;
            if (CollectionUtils.size(item.uomChoices) > 1
                    && uomSpinner.getSelectedItemPosition() >= 0) {
                uom = (String) uomSpinner.getSelectedItem();
            }

            if (quantity != item.quantity
                    || StringUtils.notEqual(uom, item.uom)) {
                item.quantity = quantity;
                item.uom = uom;

                QtyPickerViewCallbacks callbacks = getCallbacks();
                if (callbacks != null) {
                    callbacks.onQtyChanged(item, true);
                }
            }
        }
    }

    /**
     * The keyboard is hidden while the input's window token is still valid, before dismiss removes
     * the window.
     */
    private void hideKeyboardAndDismiss() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(quantityInput.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
        }
        dismiss();
    }
}
