/*
 * Runs one process-wide barcode scanner session through the scan API. start creates the single
 * instance, watches Bluetooth state changes and, if Bluetooth is on, registers for scan API
 * ownership. Ownership and device callbacks arrive through OwnershipHandler, which drives
 * discovery and unregistration. Events reach the ScannerListener as update, error or barcode
 * calls, mostly posted to the thread that called start. The other static methods, except the two
 * Bluetooth queries, throw unless start has run.
 */
package com.welviro.oetouch.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;

import com.BelvoMex.ScanAPI.ISktScanDecodedData;
import com.BelvoMex.ScanAPI.ISktScanObject;
import com.BelvoMex.ScanAPI.ISktScanProperty;
import com.BelvoMex.ScanAPI.ISktScanVersion;
import com.BelvoMex.ScanAPI.SktScan;
import com.BelvoMex.ScanAPI.SktScanApiOwnership;
import com.BelvoMex.ScanAPI.SktScanErrors;
import com.welviro.sdk.util.CollectionUtils;
import com.usgsainc.oetouch.R;

import java.util.List;

public class ScannerManager {

	public interface ScannerListener {
		void onUpdated();
		void onError(String errorMessage);
		void onScanned(String barcode);
	}
	
	/**
	 * Replaced on every start call. The static methods and the state receivers act on whichever
	 * instance is current.
	 */
	private static ScannerManager instance;
	
	private Context context;
	/**
	 * Created in the constructor, so it posts to the Looper of the thread calling start; that
	 * thread must have a Looper.
	 */
	private Handler mainHandler;
	private ScannerListener listener;
	private DeviceRegistry registry;
	private SktScanApiOwnership ownership;

	// Static Methods
	
	public static void start(Context context, ScannerListener listener) {
		instance = new ScannerManager(context, listener);
		IntentFilter stateChange = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(new ScanStateReceiver(), stateChange);
		ScannerManager.startIfEnabled();
	}
	
	public static void startIfEnabled() {
		checkInitialized();
		// With no adapter, or with Bluetooth off, nothing is registered; a later STATE_ON
		// broadcast calls this again.
		if (ScannerManager.isBluetoothEnabled()) {
			instance.register();
		}
	}
	
	/**
	 * Only stops discovery; ownership stays registered.
	 */
	public static void stop() {
		checkInitialized();
		instance.stopScanning();
	}
	
	public static List<ScannerInfo> getDevices() {
		checkInitialized();
		return instance.registry.getDevices();
	}
	
	/**
	 * Version and battery answers arrive later in ScanObjectHandler.onResult.
	 */
	public static void refreshDevices() {
		checkInitialized();
		instance.queryDevices();
	}
	
	public static String getBluetoothAddress() {
		String address = null;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			address = adapter.getAddress();
		}
		return address;
	}
	
	public static boolean isBluetoothEnabled() {
		boolean enabled = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			enabled = adapter.isEnabled();
		}
		return enabled;
	}
	
	/**
	 * Throws IllegalArgumentException rather than creating an instance.
	 */
	private static void checkInitialized() {
		if (instance == null) {
			throw new IllegalArgumentException("ScannerManager has not been initialized");
		}
	}
	
	// Static Types
	
	private static class ScanStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// Turning on re-registers and turning off stops discovery. Other states, including
				// the ERROR default for a missing extra, are ignored.
				switch (state) {
					case BluetoothAdapter.STATE_ON:
						ScannerManager.startIfEnabled();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						ScannerManager.stop();
						break;
				}
			}
		}
	}
	
	// Constructor
	
	private ScannerManager(Context context, ScannerListener listener) {
		this.context = context;
		this.listener = listener;
		this.mainHandler = new Handler();
		OwnershipHandler handler = new OwnershipHandler();
		registry = new DeviceRegistry();
		registry.setCallback(handler);
		Resources res = context.getResources();
		ownership = new SktScanApiOwnership(handler, res.getString(R.string.app_name));
	}

	// Instance Methods
	
	private void register() {
		// Ownership is requested only when registration succeeds.
		long result = ownership.register(this.context);
		if (SktScanApiOwnership.Error.isSuccessful(result)) {
			ownership.askForOwnership();
		}
	}
	
	private void unregister() {
		ownership.releaseOwnership();
		ownership.unregister();
	}

	private void claimOwnership() {
		// The current device is cleared before claiming, then discovery restarts.
		registry.setCurrent((ScannerInfo)null);
		ownership.claimOwnership();
		registry.startDiscovery();
	}
	
	private void stopScanning() {
		registry.stopDiscovery();
	}
	
	private void queryDevices() {
		// An empty or missing device list sends no queries. Otherwise each device gets a version
		// query and a battery query, both sharing one handler.
		List<ScannerInfo> devices = this.registry.getDevices();
		if (CollectionUtils.isNotEmpty(devices)) {
			ScanObjectHandler handler = new ScanObjectHandler();
			for (ScannerInfo scanner : devices) {
				registry.queryVersion(scanner, handler);
				registry.queryBattery(scanner, handler);
			}
		}
	}
	
	private void notifyUpdated() {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onUpdated();
				}
			}
		});
	}
	
	private void reportError(final long errorCode) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					// The message is built when the posted task runs, from the scan_error string
					// and the numeric code.
					String message = context.getResources().getString(R.string.scan_error, errorCode);
					listener.onError(message);
				}
			}
		});
	}

	private void reportScanData(final String data) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onScanned(data);
				}
			}
		});
	}
	
	// Interface Types
	
	private class OwnershipHandler implements SktScanApiOwnership.Notification, DeviceRegistry.DeviceCallback {

		// Ownership callback
		
		@Override
		public void onScanApiOwnershipChange(Context context, boolean ownershipGranted) {
			// A granted change stops discovery; any other change claims ownership, which restarts
			// discovery.
			if (ownershipGranted) {
				stopScanning();
			}
			else {
				claimOwnership();
			}
		}

		@Override
		public void onScanApiOwnershipFailed(Context context, String msg) {
			// Unlike the other callbacks, this calls the listener directly on the callback's
			// thread instead of posting to mainHandler.
			if (listener != null) {
				String message = context.getResources().getString(R.string.scan_owner_error, msg);
				listener.onError(message);
			}
		}
		
		// Registry callback
		
		@Override
		public void onStatus(long eventType, ScannerInfo scanner) {
			if (SktScanErrors.SKTSUCCESS(eventType)) {
				notifyUpdated();
			}
			else {
				reportError(eventType);
			}
		}

		@Override
		public void onUpdate(ScannerInfo scanner) {
			notifyUpdated();
		}

		@Override
		public void onError(long errorCode) {
			reportError(errorCode);
		}

		@Override
		public void onDataScanned(ScannerInfo scanner, ISktScanDecodedData scanData) {
			// The decoded bytes are read with the platform default charset, which is UTF-8 on
			// Android.
			String barcodeData = new String(scanData.getData());
			reportScanData(barcodeData);
		}
		
		@Override
		public void onClosed(long result) {
			// A failed close releases ownership and unregisters without notifying the listener.
			if (SktScanErrors.SKTSUCCESS(result)) {
				notifyUpdated();
			}
			else {
				unregister();
			}
		}

		@Override
		public void onReleased() {
			// Ownership is released and unregistered before listeners are told to refresh.
			unregister();
			notifyUpdated();
		}
		
		@Override
		public void onFailed(long errorCode) {
			reportError(errorCode);
		}
	}
	
	// Helper types
	
	private class ScanObjectHandler implements ScanCallback {
		
		@Override
		public void onResult(long result, ISktScanObject scanObject) {
			ISktScanProperty property = scanObject.getProperty();
			// The property's context holds the ScanTask that issued the query, which identifies
			// the device to update. Other property ids are ignored but still trigger an update.
			ScanTask task = (ScanTask)property.getContext();
			ScannerInfo scanner = task.getDeviceInfo();
			// Record result
			switch (scanObject.getProperty().getID()) {
				case 65536: // version property
					reportVersion(result, property, scanner);
					break;
				case 65803: // battery level property
					reportBattery(result, property, scanner);
					break;
			}
			notifyUpdated();
		}

		@SuppressLint("DefaultLocale")
		private void reportVersion(long result, ISktScanProperty property, ScannerInfo scanner) {
			String version;
			if (SktScanErrors.SKTSUCCESS(result)) {
				ISktScanVersion scanVersion = property.getVersion();
				// e.g. major 10, middle 2, minor 1 and build 37 give "10.2.1-b37".
				version = String.format("%d.%d.%d-b%d", scanVersion.getMajor(), scanVersion.getMiddle(), 
						scanVersion.getMinor(), scanVersion.getBuild());
			}
			else if (result == -15L) {
				// A result of -15 marks the property as unsupported; any other failure is shown as
				// unknown.
				version = context.getResources().getString(R.string.scan_unsupported);
			}
			else {
				version = context.getResources().getString(R.string.scan_unknown);
			}
			scanner.setFirmware(version);
		}

		private void reportBattery(long result, ISktScanProperty property, ScannerInfo scanner) {
			ScannerInfo.SupportState support;
			int chargeLevel;
			if (SktScanErrors.SKTSUCCESS(result)) {
				support = ScannerInfo.SupportState.KNOWN;
				chargeLevel = SktScan.helper.SKTBATTERY_GETCURLEVEL(property.getUlong());
			}
			else if (result == -15L) {
				// Unsupported or failed reads store level 0, so the support state tells a real
				// empty battery apart from no reading.
				support = ScannerInfo.SupportState.UNSUPPORTED;
				chargeLevel = 0;
			}
			else {
				support = ScannerInfo.SupportState.UNKNOWN;
				chargeLevel = 0;
			}
			scanner.setBattery(chargeLevel);
			scanner.setSupportState(support);
		}
	}
}
