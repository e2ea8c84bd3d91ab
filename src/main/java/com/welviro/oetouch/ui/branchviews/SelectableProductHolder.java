/*
 * Shows a product row with the add-to-cart button visible and quantity hidden, and reports the
 * bound product to a ProductSelectListener when that button is clicked. The holder itself is the
 * button's click listener, so bind must store the product before a click can be forwarded.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;

import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.model.Product;

public class SelectableProductHolder extends ProductItemViewHolder implements View.OnClickListener {

    public interface ProductSelectListener {
        void onProductSelected(final Product product);
    }

    private ProductSelectListener clickListener;
    private Product product;
    
    public SelectableProductHolder(final View view, final ImageLoader2 imageLoader, final int maxImageLength) {
        super(view, imageLoader, maxImageLength);
        setAddToCartVisible(true);
        setQuantityVisible(false);
        // The layout may lack the button, in which case no click is ever reported.
        if(addToCartButton != null) {
            addToCartButton.setOnClickListener(this);
        }
    }

    public void setProductSelectListener(ProductSelectListener listener) {
        clickListener = listener;
    }

    /**
     * A selectable row shows its add-to-cart button; other rows only open on a tap.
     */
    public void setSelectable(boolean selectable) {
        setAddToCartVisible(selectable);
    }

    public void bind(Product product) {
        this.product = product;
        loadImage(product.getThumbnailURL());
        setDescription(product.getDescription());
        setProductPrice(product);
        bindAvailability(product);
        setCustomerPo(product.getCustomerPartNumber());
    }

    @Override
    public void onClick(View view) {
        // Clicks before any bind, or with no listener set, are dropped.
        if(clickListener != null && product != null) {
            clickListener.onProductSelected(product);
        }
    }
}
