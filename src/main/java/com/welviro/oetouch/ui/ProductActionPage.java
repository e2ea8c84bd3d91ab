package com.welviro.oetouch.ui;

import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.usgsainc.oetouch.R;

/**
 * The action offered for a product number the catalogue does not know (a scanned code that the
 * server answered with 404): adding it to the cart as an item not recognized.
 */
public class ProductActionPage extends AddNonstockPage {

    public enum Action { AddToCart }

    /**
     * Set before the page is shown; the product id starts as the item's description.
     */
    public void setAction(Action action, String productId) {
        init(Mode.valueOf(action.name()), productId);
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        super.configureToolbar(config);
        config.setTitle(R.string.title_item_not_found);
    }
}
