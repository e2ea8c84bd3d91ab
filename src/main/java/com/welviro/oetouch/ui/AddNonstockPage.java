/*
 * Takes a description, checks it is not blank and adds it to the cart through a loader, then
 * returns to the previous page on success or shows the error and lets the user try again. init
 * gives the mode and starting text; the saved state carries both, with the field's current text,
 * over recreation so edits are not lost.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

/**
 * Adds an item that the catalogue does not hold to the cart as a "product not found" line. The
 * user describes the item; the description starts as the text that found nothing.
 */
public class AddNonstockPage extends BasePageFragment
        implements View.OnClickListener, FragmentLoaderManager.LoaderListener {

    public enum Mode { AddToCart }

    /**
     * Id under which the add-to-cart loader is registered and by which onLoaded tells its result
     * apart.
     */
    private static final int LOADER_ADD_TO_CART = 1;

    @UIOutlet(viewId = R.id.desc_field)
    private EditText descField;
    @UIOutlet(viewId = R.id.add_to_cart_button)
    private Button addButton;

    private Mode mode = Mode.AddToCart;
    private String description;

    /**
     * Set before the page is shown; kept across recreation.
     */
    public void init(Mode mode, String description) {
        this.mode = mode;
        this.description = description;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over init, so a recreated page shows the text as last edited, not as
        // first given.
        if (savedInstanceState != null) {
            mode = Mode.valueOf(savedInstanceState.getString("mode"));
            description = savedInstanceState.getString("description");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_add_nonstock);
        descField.setText(description);
        addButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mode", mode.name());
        // Before the view exists the field is null and the given description is saved as it
        // stands.
        outState.putString("description", descField != null ? descField.getText().toString() : description);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the add-to-cart result never reaches onLoaded and the button stays
        // disabled.
        getFragmentLoaderManager().setListener(this);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_add_nonstock);
        config.setMenu(R.menu.cart_only);
    }

    @Override
    public void onClick(View view) {
        // Trimmed first, so text of only spaces counts as blank and no line is sent.
        String text = descField.getText().toString().trim();
        if (StringUtils.isAnyBlank(text)) {
            OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_add_nonstock,
                    R.string.msg_desc_required);
        } else if (mode == Mode.AddToCart) {
            // Enabled again only when the cart refuses the line.
            addButton.setEnabled(false);
            getFragmentLoaderManager().addLoader(CartManager.addProductNotFoundLine(text), LOADER_ADD_TO_CART);
        }
    }

    @Override
    public void onLoaded(int loaderId, LoadResult result) {
        if (loaderId == LOADER_ADD_TO_CART) {
            if (result.isSuccess()) {
                // The quantity string is asked for one item, the single line just added.
                showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, 1, 1));
                getNavigator().goBack();
            } else {
                // Re-enabled so the same description can be sent again after the error.
                addButton.setEnabled(true);
                OptionDialogFragment.newErrorDialog(getFragmentManager(), R.string.title_add_to_cart_error,
                        result.getError());
            }
        }
    }
}
