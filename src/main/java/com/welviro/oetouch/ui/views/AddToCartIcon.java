/*
 * On API levels below 21, replaces the icon of a cart menu item or image button with a two-layer
 * drawable built in code: a base icon tinted with the app's primary colour under a badge tinted
 * with the add-to-cart badge colour. On level 21 and up the existing icons are left unchanged.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

/**
 * Helper for creating the add-to-cart UI element appropriate to the API level.
 */
public abstract class AddToCartIcon {

    public static void fixIcon(Context context, MenuItem menuItem) {
        if (!UIUtils.isSdkAtLeast21())
            menuItem.setIcon(createTintedDrawable(context, true));
    }

    public static void fixIcon(Context context, ImageButton button) {
        if (!UIUtils.isSdkAtLeast21())
            button.setImageDrawable(createTintedDrawable(context, false));
    }

    /**
     * actionBarIcon picks between the action-bar and button versions of both the base and badge
     * resources.
     */
    private static Drawable createTintedDrawable(Context context, boolean actionBarIcon) {
        int baseIconId = actionBarIcon ? R.drawable.ic_action_to_cart_base : R.drawable.ic_button_to_cart_base;
        int badgeIconId = actionBarIcon ? R.drawable.ic_action_to_cart_badge : R.drawable.ic_button_to_cart_badge;

        Drawable baseIcon = UIUtils.tintDrawable(context, ContextCompat.getDrawable(context, baseIconId), R.color.app_primary);
        Drawable badgeIcon = UIUtils.tintDrawable(context, ContextCompat.getDrawable(context, badgeIconId), R.color.cart_add_badge);
        // LayerDrawable draws in array order, so the badge at index 1 is painted over the base.
        Drawable[] layers = {baseIcon, badgeIcon};
        return new LayerDrawable(layers);
    }
}
