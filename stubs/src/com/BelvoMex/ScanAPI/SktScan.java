/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it.
 */
package com.BelvoMex.ScanAPI;

/**
 * Entry point: makes ScanAPI instances and holds the helper that unpacks property values.
 */
public class SktScan {

    public static final Helper helper = new Helper();

    public static class Helper {
        /**
         * A battery property carries the current level (0 to 100) in its low byte.
         */
        public int SKTBATTERY_GETCURLEVEL(long battery) {
            return (int) (battery & 0xFF);
        }
    }

    public static ISktScanApi createApi() {
        return new ScanApi();
    }

    /**
     * Knows no scanners, so once open it has nothing to announce.
     */
    private static class ScanApi implements ISktScanApi {
        private boolean open;
        private EventListener listener;

        @Override
        public synchronized long Open(String deviceName) {
            if (open) {
                return SktScanErrors.ESKT_ALREADYDONE;
            }
            open = true;
            return 0;
        }

        @Override
        public synchronized long Close() {
            if (!open) {
                return SktScanErrors.ESKT_ALREADYDONE;
            }
            open = false;
            return 0;
        }

        @Override
        public void setEventListener(EventListener listener) {
            this.listener = listener;
        }
    }
}
