/*
 * Adds three boolean flags to the preferences inherited from SalespersonPrefs: hide pricing, scan
 * as description and prompt for follow-up.
 */
package com.welviro.oetouch.model;

import com.welviro.oetouch.managers.SalespersonPrefs;

public class SalespersonSettings extends SalespersonPrefs {

    /**
     * Primitive booleans, so each is false until set.
     */
    private boolean hidePricing;
    private boolean scanAsDescription;
    private boolean promptForFollowup;

    public boolean isHidePricing() {
        return hidePricing;
    }

    public void setHidePricing(boolean hidePricing) {
        this.hidePricing = hidePricing;
    }

    public boolean isScanAsDescription() {
        return scanAsDescription;
    }

    public void setScanAsDescription(boolean scanAsDescription) {
        this.scanAsDescription = scanAsDescription;
    }

    public boolean isPromptForFollowup() {
        return promptForFollowup;
    }

    public void setPromptForFollowup(boolean promptForFollowup) {
        this.promptForFollowup = promptForFollowup;
    }

}
