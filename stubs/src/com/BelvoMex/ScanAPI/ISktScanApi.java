/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

/**
 * The ScanAPI itself: once open, it reports scanners arriving and leaving and the data they
 * decode to its event listener.
 */
public interface ISktScanApi {

    interface EventListener {
        void onDeviceArrival(String name, ISktScanDevice device, long handle);

        void onDeviceRemoval(ISktScanDevice device);

        void onDecodedData(ISktScanDevice device, ISktScanDecodedData data);
    }

    /**
     * Opens the API (a null name) and returns a result code.
     */
    long Open(String deviceName);

    long Close();

    void setEventListener(EventListener listener);
}
