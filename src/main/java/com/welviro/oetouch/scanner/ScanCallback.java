package com.welviro.oetouch.scanner;

import com.BelvoMex.ScanAPI.ISktScanObject;

/**
 * ScanTask.onResult calls this after marking its task complete; result is the raw ScanAPI code.
 */
interface ScanCallback {
    /**
     * Called when a request completes.
     * @param result Operation result code.
     * @param scanObjt New object.
     */
    void onResult(long result, ISktScanObject scanObjt);
}
