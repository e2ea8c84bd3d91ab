package com.welviro.oetouch.scanner;

import com.BelvoMex.ScanAPI.ISktScanDevice;

/**
 * Adapter for holding most recently retrieved value from the device.
 */
public class ScannerInfo {
/**
 * Specifies name of the scanner.
 */
private String displayName;

/**
 * The scanner device.
 */
private ISktScanDevice device;

/**
 * The underlying scanner handle.
 */
private long handle;

/**
 * The firmware version.
 */
private String firmware;

/**
 * The battery level.
 */
private int battery;

/**
 * The support state for this scanner.
 */
public enum SupportState {
    UNSUPPORTED,
    UNKNOWN,
    KNOWN
}
private SupportState supportState;

/**
 * The scanner version.
 */
private int version;

/**
 * Whether or not the scanner is ready.
 */
private boolean ready;

/**
 * Status for the scanner.
 */
private String statusText;

/**
 * Property slots.
 */
class PropertySlot { }
private PropertySlot [] slots;

/**
 * Used to define default string value separator.
 */
private String separator;

/**
 * Change listeners...
 */
interface ChangeListener {
    void onChanged(ScannerInfo info);
}
/**
 * Setters notify only when a listener is present; with a null listener they are plain assignments.
 */
private ChangeListener listener = null;

/**
 * Adapter for a device.
 *
 * @param displayName Display name.
 * @param device Scanner device.
 * @param handle The scanner handle.
 */
public ScannerInfo(String displayName, ISktScanDevice device, long handle) {
    // A new adapter starts ready, with support UNKNOWN, battery 0 and firmware "Unknown" until the
    // device reports values.
    this.device = device;
    this.displayName = displayName;
    this.statusText = "Not available.";
    this.handle = handle;
    this.firmware = "Unknown";
    this.battery = 0;
    this.supportState = SupportState.UNKNOWN;
    this.version = 0;
    this.ready = true;
    this.separator = "\n";

    // Every slot gets its own empty object, so no entry in the array is null.
    slots = new PropertySlot[46];
    for (int i = 0; i < slots.length; i++)
        slots[i] = new PropertySlot();
}

/**
 * Get the display name.
 * @return The display name.
 */
public String getDisplayName() {
    return displayName;
}

/**
 * Get the device.
 * @return The device.
 */
public ISktScanDevice getDevice() { return device; }

/**
 * Gets the version string.
 * @return The version string.
 */
public String getFirmware() {
    return firmware;
}

/**
 * Gets the battery level.
 * @return The battery level.
 */
public int getBattery() {
    return battery;
}

/**
 * Gets the support state.
 * @return The support state.
 */
public SupportState getSupportState() {
    return this.supportState;
}

/**
 * Sets the firmware.
 * @param firmware New firmware.
 */
public void setFirmware(String firmware) {
    // The listener is notified on every call, even when the value did not change.
    this.firmware = firmware;
    if (this.listener != null)
        this.listener.onChanged(this);
}

/**
 * Sets the battery level.
 * @param battery New battery level.
 */
public void setBattery(int battery) {
    this.battery = battery;
    if (this.listener != null)
        this.listener.onChanged(this);
}

/**
 * Sets the support state.
 * @param supportState The new support state.
 */
public void setSupportState(SupportState supportState) {
    this.supportState = supportState;
    if (this.listener != null)
        this.listener.onChanged(this);
}

/**
 * Gets the display name.
 * @return The display name.
 */
@Override
public String toString() {
    // Returns null if the adapter was built with a null display name.
    return displayName;
}
}
