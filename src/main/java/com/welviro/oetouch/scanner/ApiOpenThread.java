/*
 * Opens the scan API on a separate thread and passes the resulting handle to the callback, which
 * runs on that same worker thread.
 */
package com.welviro.oetouch.scanner;

import com.BelvoMex.ScanAPI.ISktScanApi;

public class ApiOpenThread extends Thread {
    public interface OpenCallback {
        void onOpened(long handle);
    }

    private OpenCallback callback = null;
    private ISktScanApi api = null;

    public ApiOpenThread(ISktScanApi api, OpenCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void run() {
        final long result = api.Open(null);
        callback.onOpened(result);
    }
}
