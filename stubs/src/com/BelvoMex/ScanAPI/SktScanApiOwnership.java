/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

import android.content.Context;

/**
 * Shares the ScanAPI between the apps of a device (told apart by name): one holder at a time. An
 * app registers, asks whether another app holds it, then claims it, and releases it when done.
 */
public class SktScanApiOwnership {

    public interface Notification {
        /**
         * ownershipGranted is true while the ScanAPI is granted to another app.
         */
        void onScanApiOwnershipChange(Context context, boolean ownershipGranted);

        void onScanApiOwnershipFailed(Context context, String msg);
    }

    public static class Error {
        public static boolean isSuccessful(long result) {
            return SktScanErrors.SKTSUCCESS(result);
        }
    }

    private static SktScanApiOwnership owner;

    private final Notification notification;
    private final String appName;
    private Context context;

    public SktScanApiOwnership(Notification notification, String appName) {
        this.notification = notification;
        this.appName = appName;
    }

    public long register(Context context) {
        this.context = context;
        return 0;
    }

    public void unregister() {
        context = null;
    }

    public void askForOwnership() {
        SktScanApiOwnership holder;
        synchronized (SktScanApiOwnership.class) {
            holder = owner;
        }
        notification.onScanApiOwnershipChange(context, holder != null && !holder.appName.equals(appName));
    }

    public void claimOwnership() {
        synchronized (SktScanApiOwnership.class) {
            owner = this;
        }
    }

    public void releaseOwnership() {
        synchronized (SktScanApiOwnership.class) {
            if (owner == this) {
                owner = null;
            }
        }
    }
}
