/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

public interface ISktScanObject {
    ISktScanProperty getProperty();
}
