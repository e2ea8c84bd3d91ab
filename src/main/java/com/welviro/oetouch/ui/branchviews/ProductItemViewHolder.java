/*
 * Binds one product row in a list: it shows an image, description, unit and extended price,
 * availability text and colour, an order quantity, and an optional customer PO number. The
 * constructor copies the image loader, size and context, defaults to unit-price mode, and reads
 * the hide-prices setting once. The setters choose labels and which optional widgets show. The
 * protected bind methods are then called per row to fill in text. Outlets marked required = false
 * may be null, so every method that touches one checks it first.
 */
package com.welviro.oetouch.ui.branchviews;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.formatting.ProductFormatter;
import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.ui.views.AddToCartIcon;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Date;

/**
 * Utility class for viewing products in a list.
 *
 */
public class ProductItemViewHolder extends ViewHolderBase {

    @UIOutlet(viewId = R.id.prod_img_view)
    protected ImageView productImage;

    @UIOutlet(viewId = R.id.prod_desc_view)
    protected TextView description;

    @UIOutlet(viewId = R.id.prod_price_view)
    protected TextView price;

    @UIOutlet(viewId = R.id.ext_price_view, required = false)
    protected TextView extendedPrice;

    @UIOutlet(viewId = R.id.prod_avail_view)
    protected TextView availability;

    @UIOutlet(viewId = R.id.qty_view, required = false)
    protected TextView quantity;

    @UIOutlet(viewId = R.id.add_to_cart_button, required = false)
    protected ImageButton addToCartButton;

    @UIOutlet(viewId = R.id.cust_po_view, required = false)
    protected TextView customerPo;

    /**
     * Set to be ImageLoader2 to be used to load a product image.
     */
    protected ImageLoader2 imageLoader;
    /**
     * Passed unchanged to each loadImage call as the size the loader should fetch.
     */
    protected int imageSize;

    /**
     * Context that the view is part of.
     */
    protected Context context;

    /**
     * Remembered so that setExtendedPrice can reapply the same visibility rules and handle Both
     * mode specially.
     */
    protected PriceMode priceMode;

    /**
     * String resource ids used as format strings. Callers can swap the first two through the
     * setters, so rows in different screens can share this holder with their own wording.
     */
    protected int fullAvailLabel;
    protected int longPriceLabel;
    protected int extPriceLabel;

    /**
     * Read once in the constructor and never refreshed, so a change to the setting only reaches
     * holders created after it.
     */
    protected boolean hidePrices;

    /**
     * Constructor.
     * @param view View to find UI outlets in.
     * @param imgLoader ImageLoader2 to use for downloading the product images.
     * @param imgSize Desired image size to download.
     */
    public ProductItemViewHolder(View view, ImageLoader2 imgLoader, int imgSize) {
        super(view);
        imageLoader = imgLoader;
        imageSize = imgSize;
        context = view.getContext();

        // Unit-price mode is only stored here. Visibilities stay as the layout defines them until
        // setPriceMode is called.
        priceMode = PriceMode.UnitPrice;

        fullAvailLabel = R.string.full_avail_label;
        longPriceLabel = R.string.long_price_label;
        extPriceLabel = R.string.ext_price_label;

        hidePrices = SalespersonPrefs.loadSettings(view.getContext()).isHidePrices();

        // The add-to-cart button is an optional outlet, so the icon is only adjusted when the
        // layout has one.
        if (addToCartButton != null) {
            AddToCartIcon.fixIcon(view.getContext(), addToCartButton);
        }
    }

    public void setFullAvailLabel(int fullAvailLabel) {
        this.fullAvailLabel = fullAvailLabel;
    }

    public void setLongPriceLabel(int longPriceLabel) {
        this.longPriceLabel = longPriceLabel;
    }

    public void setAddToCartVisible(boolean show) {
        if (addToCartButton != null) {
            addToCartButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setQuantityVisible(boolean show) {
        if (quantity != null) {
            quantity.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setAvailabilityVisible(boolean show) {
        if (availability != null) {
            availability.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the mode to two visibilities: UnitPrice shows price and hides the extended price,
     * ExtendedPrice does the reverse, and Both shows both. The initial values match UnitPrice, so
     * they also apply if no case matches.
     */
    public void setPriceMode(PriceMode newMode) {
        priceMode = newMode;

        int modePriceVis = View.VISIBLE;
        int modeExtPriceVis = View.GONE;

        switch (newMode) {
            case UnitPrice:
                modePriceVis = View.VISIBLE;
                modeExtPriceVis = View.GONE;
                break;
            case ExtendedPrice:
                modePriceVis = View.GONE;
                modeExtPriceVis = View.VISIBLE;
                break;
            case Both:
                modePriceVis = View.VISIBLE;
                modeExtPriceVis = View.VISIBLE;
                break;
        }

        if (price != null) {
            price.setVisibility(modePriceVis);
        }

        if (extendedPrice != null) {
            extendedPrice.setVisibility(modeExtPriceVis);
        }
    }

    /**
     * Formats the order_qty_label string with the integer quantity and the unit, for example 3 and
     * "EA". It does nothing when the layout has no quantity view.
     */
    public void setOrderQuantityText(int quantityValue, String uom) {
        if (quantity != null) {
            Resources resources = quantity.getResources();
            String fmtQty = resources.getString(R.string.order_qty_label, quantityValue, uom);
            quantity.setText(fmtQty);
        }
    }

    /**
     * The image view, the size and the loading itself are all handed to the shared ImageLoader2.
     */
    protected void loadImage(String url) {
        imageLoader.loadImage(url, productImage, imageSize);
    }

    protected void setDescription(String description) {
        if (this.description != null) {
            this.description.setText(description);
        }
    }

    /**
     * When prices are hidden the hidden-price label replaces the price and the product is not read
     * at all. Otherwise ProductFormatter builds the text with the current long-price label.
     */
    protected void setProductPrice(Product product) {
        String fmtPrice;
        if (hidePrices) {
            price.setText(R.string.hidden_price_label);
        } else {
            fmtPrice = ProductFormatter.sellPriceText(product, context, longPriceLabel, R.string.hidden_price_label);

            price.setText(fmtPrice);
        }
    }

    /**
     * Same rule as setProductPrice, but it works from a raw price and unit instead of a Product.
     */
    protected void setFormattedPrice(Double price, String unit) {
        if (hidePrices) {
            this.price.setText(R.string.hidden_price_label);
        }
        else {
            this.price.setText(ProductFormatter.formatPrice(price, unit, context, longPriceLabel, R.string.hidden_price_label));
          }
      }

    protected void setExtendedPrice(Double extendedPrice) {
        if (this.extendedPrice != null) {
            // Visibilities are reset from the stored mode first, because the branches below may
            // hide the view in Both mode. Without this reset, a recycled row that once hid its
            // extended price would stay hidden after a real value arrives.
            setPriceMode(priceMode);

            // A null or zero amount counts as no extended price. In Both mode the view is hidden,
            // and in any mode its text becomes the hidden-price label.
            if (extendedPrice != null && extendedPrice != 0) {
                if (hidePrices){
                    // With prices hidden in Both mode the whole view is dropped, since the unit
                    // price already shows the hidden label. In other modes the label itself is
                    // shown.
                    if (priceMode == PriceMode.Both) {
                        this.extendedPrice.setVisibility(View.GONE);
                    }
                    else {
                        this.extendedPrice.setText(R.string.hidden_price_label);
                    }
                }
                else {
                    Resources resources = context.getResources();
                    // For example, 12.5 is passed through formatCurrency and inserted into the
                    // extPriceLabel format string.
                    String fmtPrice = resources.getString(extPriceLabel, NumberFormatter.formatCurrency(extendedPrice));

                    this.extendedPrice.setText(fmtPrice);
                }
            } else {
                if (priceMode == PriceMode.Both) {
                    this.extendedPrice.setVisibility(View.GONE);
                }

                this.extendedPrice.setText(R.string.hidden_price_label);
            }
        }
    }

    /**
     * In-stock text is shown as ProductFormatter returns it. Other text is wrapped in the
     * fullAvailLabel format. Blank text hides the availability view, and non-blank text shows it.
     * The colour then follows the product's availability quantity.
     */
    protected void bindAvailability(Product product) {
        String availText;
        Resources resources = availability.getResources();

        if (ProductFormatter.isInStock(product)) {
            availText = ProductFormatter.availabilityText(product, context);
        } else {
            availText = ProductFormatter.availabilityText(product, context);
            if (StringUtils.isAnyBlank(availText)) {
                availText = null;
            } else {
                availText = resources.getString(fullAvailLabel, availText);
            }
        }

        if (StringUtils.isAnyBlank(availText)) {
            availability.setVisibility(View.GONE);
        } else {
            availability.setText(availText);
            availability.setVisibility(View.VISIBLE);
        }

        // -1 is used when there is no product or no availability record, and is then passed on to
        // decide the colour.
        int quantity = -1;
        if (product != null) {
            ProductAvailability avail = product.getAvailability();
            if (avail != null) {
                quantity = avail.getQuantity();
            }
        }

        updateAvailabilityColor(quantity);
    }

    /**
     * Same flow as bindAvailability, built from separate availability fields instead of a Product.
     * Here the availability code is what decides the colour.
     */
    protected void bindAvailabilityInfo(int availabilityCode, String unitOfMeasure, Date availableOn,
                                        String specialMessage) {
        String availText;
        Resources resources = availability.getResources();

        if (ProductFormatter.isInStock(availabilityCode)) {
            availText = ProductFormatter.availabilityText(availabilityCode, unitOfMeasure, availableOn, specialMessage, context);
        } else {
            availText = ProductFormatter.availabilityText(availabilityCode, unitOfMeasure, availableOn, specialMessage, context);
            if (StringUtils.isAnyBlank(availText)) {
                availText = null;
            } else {
                availText = resources.getString(fullAvailLabel, availText);
            }
        }

        if (StringUtils.isAnyBlank(availText)) {
            availability.setVisibility(View.GONE);
        } else {
            availability.setText(availText);
            availability.setVisibility(View.VISIBLE);
        }

        updateAvailabilityColor(availabilityCode);
    }

    /**
     * The not-available colour is the default. The available colour is used only when
     * ProductFormatter.hasQuantity accepts the value.
     */
    private void updateAvailabilityColor(int qty) {
        int colorId = R.color.app_not_avail;
        if (ProductFormatter.hasQuantity(qty)) {
            colorId = R.color.app_avail;
        }

        int color = ContextCompat.getColor(context, colorId);

        availability.setTextColor(color);
    }

    /**
     * A blank or null PO number hides the view. Otherwise the number is shown through the your_pn
     * format string.
     */
    protected void setCustomerPo(String poNumber) {
        if (customerPo != null) {
            if (!StringUtils.isAnyBlank(poNumber)) {
                customerPo.setVisibility(View.VISIBLE);
                customerPo.setText(context.getResources().getString(R.string.your_pn, poNumber));
            } else {
                customerPo.setVisibility(View.GONE);
            }
        }
    }

    public enum PriceMode {
        UnitPrice, ExtendedPrice, Both
    }
}
