/*
 * Tracks the scanners a scan API reports: startDiscovery opens the API on a separate thread with
 * this registry as its event listener, arrivals and removals add to or drop from the device list,
 * and decoded data from a listed scanner goes to the callback. The api handle, the list and the
 * chosen scanner change only under this object's lock, while callbacks run outside it. setCallback
 * has to come first, since events and a failed open call the callback directly.
 */
package com.welviro.oetouch.scanner;

import com.BelvoMex.ScanAPI.ISktScanApi;
import com.BelvoMex.ScanAPI.ISktScanDecodedData;
import com.BelvoMex.ScanAPI.ISktScanDevice;
import com.BelvoMex.ScanAPI.ISktScanObject;
import com.BelvoMex.ScanAPI.SktScan;
import com.BelvoMex.ScanAPI.SktScanErrors;
import com.BelvoMex.ScanAPI.SktScanObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the scanners the ScanAPI reports while discovery runs, runs property queries on them and
 * passes device events to one callback.
 */
public class DeviceRegistry implements ISktScanApi.EventListener {

    public interface DeviceCallback {
        void onStatus(long eventType, ScannerInfo scanner);
        void onUpdate(ScannerInfo scanner);
        void onError(long errorCode);
        void onDataScanned(ScannerInfo scanner, ISktScanDecodedData scanData);
        void onClosed(long result);
        void onReleased();
        void onFailed(long errorCode);
    }

    private static final int PROPERTY_VERSION = 65536;
    private static final int PROPERTY_BATTERY = 65803;

    /**
     * Kept in arrival order; find searches it to match a device event to its ScannerInfo.
     */
    private final List<ScannerInfo> devices = new ArrayList<>();
    private DeviceCallback callback;
    private ScannerInfo current;
    /**
     * Non-null from startDiscovery until stopDiscovery or a failed open; it is what makes a second
     * start return early.
     */
    private ISktScanApi api;

    public void setCallback(DeviceCallback callback) {
        this.callback = callback;
    }

    /**
     * The chosen scanner; null until a scanner arrives or one is chosen. Data is reported from
     * every connected scanner.
     */
    public void setCurrent(ScannerInfo scanner) {
        current = scanner;
    }

    /**
     * A copy, so callers can iterate while events change the list.
     */
    public synchronized List<ScannerInfo> getDevices() {
        return new ArrayList<>(devices);
    }

    /**
     * Opens the ScanAPI on its own thread; a failed open is reported and discovery stays off.
     */
    public synchronized void startDiscovery() {
        if (api != null) {
            return;
        }
        final ISktScanApi opening = SktScan.createApi();
        opening.setEventListener(this);
        // Set before the open thread starts, so a second startDiscovery during a slow open returns
        // early.
        api = opening;
        new ApiOpenThread(opening, new ApiOpenThread.OpenCallback() {
            @Override
            public void onOpened(long handle) {
                if (!SktScanErrors.SKTSUCCESS(handle)) {
                    synchronized (DeviceRegistry.this) {
                        // A stop, or a stop and a new start, may have replaced the handle while
                        // this open ran; only the handle this open created is cleared, so a newer
                        // one stays.
                        if (api == opening) {
                            api = null;
                        }
                    }
                    callback.onFailed(handle);
                }
            }
        }).start();
    }

    /**
     * Closes the ScanAPI and forgets its scanners.
     */
    public void stopDiscovery() {
        ISktScanApi closing;
        // The handle is taken and cleared under the lock, but Close and onClosed run after the
        // lock is released; a second stop finds null and reports nothing.
        synchronized (this) {
            closing = api;
            api = null;
            devices.clear();
            current = null;
        }
        if (closing != null) {
            callback.onClosed(closing.Close());
        }
    }

    public void queryVersion(ScannerInfo scanner, ScanCallback handler) {
        query("version", PROPERTY_VERSION, scanner, handler);
    }

    public void queryBattery(ScannerInfo scanner, ScanCallback handler) {
        query("battery", PROPERTY_BATTERY, scanner, handler);
    }

    private void query(String name, int propertyId, ScannerInfo scanner, ScanCallback handler) {
        ISktScanObject request = new SktScanObject(propertyId);
        ScanTask task = new ScanTask(name, true, request, scanner.getDevice(), scanner, handler);
        // The result of execute and the request go straight to the same task's onResult within
        // this call.
        task.onResult(task.execute(), request);
    }

    @Override
    public void onDeviceArrival(String name, ISktScanDevice device, long handle) {
        ScannerInfo scanner = new ScannerInfo(name, device, handle);
        synchronized (this) {
            devices.add(scanner);
            // The first scanner to arrive becomes the chosen one unless one is already chosen.
            if (current == null) {
                current = scanner;
            }
        }
        callback.onStatus(0, scanner);
    }

    @Override
    public void onDeviceRemoval(ISktScanDevice device) {
        // Removal of a device that is not listed reports nothing.
        ScannerInfo scanner = find(device);
        if (scanner != null) {
            synchronized (this) {
                devices.remove(scanner);
                if (current == scanner) {
                    current = null;
                }
            }
            callback.onUpdate(scanner);
        }
    }

    @Override
    public void onDecodedData(ISktScanDevice device, ISktScanDecodedData data) {
        ScannerInfo scanner = find(device);
        if (scanner != null) {
            callback.onDataScanned(scanner, data);
        }
    }

    private synchronized ScannerInfo find(ISktScanDevice device) {
        for (ScannerInfo scanner : devices) {
            // Devices match by reference, not by equals.
            if (scanner.getDevice() == device) {
                return scanner;
            }
        }
        return null;
    }
}
