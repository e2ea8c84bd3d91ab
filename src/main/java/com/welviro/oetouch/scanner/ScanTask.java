package com.welviro.oetouch.scanner;

import com.BelvoMex.ScanAPI.ISktScanDevice;
import com.BelvoMex.ScanAPI.ISktScanObject;
import com.BelvoMex.ScanAPI.SktScanErrors;

/**
 * Describes an operation in the queue.
 */
class ScanTask {
    /* Callback. */
    private ScanCallback callback = null;
    /* Task state: 1 queued, 2 executing, 3 complete. */
    private int state;
    /* true for GET, false for SET. */
    private boolean active = false;
    /* Device object. */
    private ISktScanDevice device;
    /* Object to GET or SET. */
    private ISktScanObject scanObject;
    /* Device info. */
    private ScannerInfo deviceInfo;
    /* Number of attempts. */
    private int retryCount;
    /* Operation progress. */
    private int progress;
    /* Task name. */
    private String name;

    /**
     * Instantiates a new instance.
     * @param name The task name.
     * @param active true for GET, false for SET.
     * @param scanObject The object to GET or SET.
     * @param device The device.
     * @param deviceInfo The device info.
     * @param callback Callback triggered when the operation is complete.
     */
    public ScanTask(String name, boolean active, ISktScanObject scanObject, ISktScanDevice device, ScannerInfo deviceInfo, ScanCallback callback) {
        this.active = active;
        // The task is stored as the property's context, so a returning result can be matched to
        // the task that issued it.
        scanObject.getProperty().setContext(this);
        this.scanObject = scanObject;
        this.callback = callback;
        this.state = 1;
        this.device = device;
        this.retryCount = 0;
        this.deviceInfo = deviceInfo;
        this.progress = 0;
        this.name = name;
    }

    /**
     * Check if GET or SET.
     * @return true for GET, false for SET.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Get the scan object.
     * @return The scan object.
     */
    public ISktScanObject getScanObject() {
        return scanObject;
    }

    /**
     * Gets the current state of the task.
     * @return The current state of the task.
     */
    public int getState() {
        return state;
    }

    /**
     * Gets the retry count.
     * @return The number of times the task has been executed.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets the current state.
     * @param state The new state.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Get the device.
     * @return The device (read-only).
     */
    public ISktScanDevice getDevice() {
        return device;
    }

    /**
     * Get the scanner info class for the task.
     * @return The scanner info class for the task.
     */
    public ScannerInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Called when an operation returns.
     * @param result Result code from ScanAPI.
     * @param scanObjt The scan object from ScanAPI.
     */
    public void onResult(long result, ISktScanObject scanObjt) {
        // The state is set to complete before the callback runs, so the callback already sees
        // state 3.
        this.state = 3;
        if (callback != null)
            callback.onResult(result, scanObjt);
    }

    /**
     * Get the name of the task.
     * @return The name of the task.
     */
    public String getName() {
        return name;
    }

    /**
     * Executes the task.
     * @return The ScanAPI execution result.
     */
    public long execute() {
        long result = 0;
        if (getDevice() == null) {
            // With no device, -18 is the result in place of a property call.
            result = -18L;
        }
        if (SktScanErrors.SKTSUCCESS(result)) {
            if (isActive()) {
                // GET reads the property into the scan object and SET writes it; the result is the
                // code ScanAPI returns.
                result = getDevice().GetProperty(getScanObject());
            } else {
                result = getDevice().SetProperty(getScanObject());
            }
        }
        // Every attempt is counted, including failed ones and those without a device.
        retryCount++;
        if (SktScanErrors.SKTSUCCESS(result)) {
            // Only a successful submission moves the task to executing; on failure the state is
            // left as it was.
            state = 2;
        }

        return result;
    }
}
