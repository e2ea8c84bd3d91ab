/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

/**
 * Result codes: zero and above succeed, negative codes are errors.
 */
public class SktScanErrors {
    public static final long ESKT_ALREADYDONE = -4;
    /** What ScannerManager reads as a property the scanner does not support. */
    public static final long ESKT_NOTSUPPORTED = -15;

    public static boolean SKTSUCCESS(long result) {
        return result >= 0;
    }
}
