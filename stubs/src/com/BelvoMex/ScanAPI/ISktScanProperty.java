/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

/**
 * A device property: its id, its value (a number or a version) and a context object the caller
 * attaches and gets back with the result.
 */
public interface ISktScanProperty {
    int getID();

    long getUlong();

    ISktScanVersion getVersion();

    Object getContext();

    void setContext(Object context);
}
