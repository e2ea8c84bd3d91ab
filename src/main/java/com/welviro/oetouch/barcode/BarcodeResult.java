/*
 * Carries decoded barcode text between components as an Intent: toIntent packs the text under
 * EXTRA_BARCODE with the BARCODE_RESULT action, and fromIntent unpacks it, returning null for any
 * other action.
 */
package com.welviro.oetouch.barcode;

import android.content.Intent;

public class BarcodeResult {

    private String text;

    public static BarcodeResult fromIntent(Intent intent) {

        BarcodeResult res = null;
        // The intent must not be null; a matching action without the extra gives a result whose
        // text is null.
        if ("testing.testap.barcode.BARCODE_RESULT".equals(intent.getAction())) {
            res = new BarcodeResult(intent.getStringExtra("EXTRA_BARCODE"));
        }

        return res;
    }

    public BarcodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public Intent toIntent() {
        Intent intent = new Intent("testing.testap.barcode.BARCODE_RESULT");
        intent.putExtra("EXTRA_BARCODE", text);

        return intent;
    }
}
