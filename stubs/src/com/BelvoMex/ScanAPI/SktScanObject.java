/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

/**
 * A request for one property, which a device fills in.
 */
public class SktScanObject implements ISktScanObject, ISktScanProperty {
    private final int id;
    private long ulong;
    private ISktScanVersion version;
    private Object context;

    public SktScanObject(int propertyId) {
        this.id = propertyId;
    }

    @Override
    public ISktScanProperty getProperty() {
        return this;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public long getUlong() {
        return ulong;
    }

    public void setUlong(long value) {
        this.ulong = value;
    }

    @Override
    public ISktScanVersion getVersion() {
        return version;
    }

    public void setVersion(ISktScanVersion version) {
        this.version = version;
    }

    @Override
    public Object getContext() {
        return context;
    }

    @Override
    public void setContext(Object context) {
        this.context = context;
    }
}
