/*
 * Shows one order line in a product-item row with quantity visible and add-to-cart hidden. bind
 * picks between a normal line and a placeholder for the product id "***ProductNotFound***", then
 * updates the optional note button. The not-found path tints the price text purple and keeps the
 * previous color in savedTextColor, and the next normal bind on the same holder puts it back, so a
 * recycled row does not keep the purple text.
 */
package com.welviro.oetouch.ui.branchviews;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.sdk.util.StringUtils;
import com.usgsainc.oetouch.R;

public class OrderLineHolder extends ProductItemViewHolder {
    private boolean showNote;
    private boolean useShipQuantity;
    /**
     * Null except between a not-found bind and the next normal bind; holds the price color to
     * restore.
     */
    private Integer savedTextColor;
    /**
     * Null when the layout has no note_button view, or one that is neither a ToggleButton nor an
     * ImageButton; the note methods then do nothing.
     */
    private NoteControl noteControl;

    public OrderLineHolder(final View self, final ImageLoader2 imageLoader, final int imageViewSize, final PriceMode priceMode) {
        super(self, imageLoader, imageViewSize);
        initNoteControl(self);

        setAddToCartVisible(false);
        setQuantityVisible(true);
        setPriceMode(priceMode);

        setFullAvailLabel(R.string.ord_avail_label);
        setLongPriceLabel(R.string.short_price_label);

        showNote = false;
    }

    /**
     * Chooses whether bindOrderLine shows the shipped or the ordered quantity; not-found lines use
     * the ordered quantity regardless.
     */
    public void setUseShipQuantity(boolean f) {
        useShipQuantity = f;
    }

    public void setShowNote(boolean f) {
        showNote = f;
    }

    public void setNoteClickListener(View.OnClickListener l) {
        if (noteControl != null) {
            noteControl.setClickListener(l);
        }
    }

    public void bind(final OrderLine orderLine) {
        if ("***ProductNotFound***".equals(orderLine.getProductId())) {
            bindNotFoundLine(orderLine);
        } else {
            bindOrderLine(orderLine);
        }

        if (noteControl != null) {
            noteControl.setNote(orderLine.getProductComment(), showNote);
        }
    }

    private void bindOrderLine(final OrderLine orderLine) {
        final int qty;
        // Quantities are cast to int, so a fractional quantity such as 2.5 shows as 2.
        if (useShipQuantity) {
            qty = (int) orderLine.getShipQuantity();
        } else {
            qty = (int) orderLine.getOrderQuantity();
        }

        loadImage(orderLine.getThumbnailURL());
        setDescription(orderLine.getProductDescription());
        bindAvailabilityInfo((int) orderLine.getAvailQuantity(), orderLine.getAvailUom(), orderLine.getAvailDate(), orderLine.getAvailCustomMessage());
        setOrderQuantityText(qty, orderLine.getOrderUom());
        setFormattedPrice(orderLine.getUnitPrice(), orderLine.getPriceUom());
        setExtendedPrice(orderLine.getExtendedPrice());

        // Undoes the purple tint left by an earlier not-found bind on this recycled row.
        if (savedTextColor != null) {
            price.setTextColor(savedTextColor);
            savedTextColor = null;

        }
    }

    private void bindNotFoundLine(final OrderLine orderLine) {
        productImage.setImageResource(R.drawable.ic_nonstock);
        setDescription(orderLine.getProductDescription());
        availability.setText(null);
        setOrderQuantityText((int) orderLine.getOrderQuantity(), orderLine.getOrderUom());
        price.setText(R.string.title_prod_not_found);
        // The color must be read before the purple tint is applied, or the next normal bind would
        // restore purple.
        savedTextColor = price.getCurrentTextColor();
        price.setTextColor(ContextCompat.getColor(context, R.color.purple_text));

    }

    private void initNoteControl(final View containerView) {
        final View v = containerView.findViewById(R.id.note_button);
        // The layout decides the note style: a ToggleButton shows a checked state for a note, an
        // ImageButton simply appears or disappears.
        if (v instanceof ToggleButton) {
            noteControl = new ToggleNoteControl((ToggleButton) v);
        } else if (v instanceof ImageButton) {
            noteControl = new ImageNoteControl((ImageButton) v);
        } else {
            noteControl = null;
        }
    }

    private interface NoteControl {
        void setClickListener(final View.OnClickListener l);
        void setNote(final String note, final boolean showNote);
    }

    private static class ToggleNoteControl implements NoteControl {
        private final ToggleButton toggleButton;

        public ToggleNoteControl(final ToggleButton tb) {
            toggleButton = tb;
        }

        @Override
        public void setClickListener(final View.OnClickListener l) {
            if (toggleButton != null) {
                toggleButton.setOnClickListener(l);
            }
        }

        @Override
        public void setNote(final String note, final boolean showNote) {
            if (toggleButton != null) {
                if (showNote) {
                    toggleButton.setVisibility(View.VISIBLE);
                    // While notes are shown the toggle stays visible, and its checked state marks
                    // whether the line has a non-blank comment.
                    toggleButton.setChecked(!StringUtils.isAnyBlank(note));
                } else {
                    toggleButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private static class ImageNoteControl implements  NoteControl {
        private final ImageButton button;

        private ImageNoteControl(final ImageButton imgButton) {
            button = imgButton;
        }

        @Override
        public void setClickListener(View.OnClickListener l) {
            if (button != null) {
                button.setOnClickListener(l);
            }
        }

        @Override
        public void setNote(String note, boolean showNote) {
            if (button != null) {
                // The image button appears only when notes are shown and the comment is non-blank;
                // an empty note hides it.
                button.setVisibility(showNote && !StringUtils.isAnyBlank(note) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
