package com.welviro.oetouch.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.welviro.oetouch.model.SalespersonSettings;

public abstract class SalespersonPrefs
{
    /*
     * The three stored settings. SalespersonSettings holds them; callers also ask for them under
     * the names below.
     */
    public abstract boolean isHidePricing();

    public abstract boolean isScanAsDescription();

    public boolean isHidePrices()
    {
        return isHidePricing();
    }

    public boolean hidesPrice()
    {
        return isHidePricing();
    }

    public boolean isHidingAmounts()
    {
        return isHidePricing();
    }

    public boolean shouldHideAmounts()
    {
        return isHidePricing();
    }

    /**
     * Editing a bid shows and changes prices, so it is off while pricing is hidden.
     */
    public boolean isEditingDisabled()
    {
        return isHidePricing();
    }

    /**
     * A scanned barcode is searched for as text on the page instead of opening a product.
     */
    public boolean isInlineSearch()
    {
        return isScanAsDescription();
    }

    /**
     * Load the login's user settings from saved preferences
     */
    public static SalespersonSettings loadSettings(Context context)
    {
        // Customer users always get the defaults, all false; stored values are read only for other
        // users.
        SalespersonSettings settings = new SalespersonSettings();

        if (!SessionManager.isCustomerUser())
        {
            // File name and keys must match saveSettings exactly, or saved values are not read
            // back.
            SharedPreferences prefs = context.getSharedPreferences("com.goinovo.oetouch.prefs", Context.MODE_PRIVATE);
            settings.setHidePricing(prefs.getBoolean("hide.pricing.property", false));
            settings.setScanAsDescription(prefs.getBoolean("scan.description.property", false));
            settings.setPromptForFollowup(prefs.getBoolean("followup.date.property", false));
        }

        return settings;
    }

    /**
     * Save the current user settings object to saved preferences
     */
    public static void saveSettings(Context context, SalespersonSettings settings)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.goinovo.oetouch.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("hide.pricing.property", settings.isHidePricing());
        editor.putBoolean("scan.description.property", settings.isScanAsDescription());
        editor.putBoolean("followup.date.property", settings.isPromptForFollowup());
        // apply() writes asynchronously and reports no success or failure.
        editor.apply();
    }
}
