/*
 * Stand-in for the vendor's Bluetooth scanner SDK (com.BelvoMex.ScanAPI), which cannot be had here.
 * Only what the app's scanner package calls; written from those calls. No scanner is attached to it
 * until one is attached through SktScan.attach (a test, or anything else playing the scanner).
 */
package com.BelvoMex.ScanAPI;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point: makes ScanAPI instances and holds the helper that unpacks property values. The
 * scanners in range of the device are kept here; the ScanAPI opened last (its holder) hears of
 * them arriving and leaving, and of what they decode.
 */
public class SktScan {

    public static final Helper helper = new Helper();

    private static final List<Scanner> attached = new ArrayList<>();
    private static ScanApi holder;
    private static long nextHandle = 1;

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
     * A scanner comes in range: the open ScanAPI announces it at once, a later one when it opens.
     */
    public static synchronized void attach(Scanner scanner) {
        attached.add(scanner);
        if (holder != null) {
            holder.arrived(scanner);
        }
    }

    /**
     * The scanner goes away (switched off, out of range).
     */
    public static synchronized void detach(Scanner scanner) {
        if (attached.remove(scanner) && holder != null && holder.listener != null) {
            holder.listener.onDeviceRemoval(scanner);
        }
    }

    /**
     * One scanner: its name, its firmware version and its battery level, which it answers as
     * properties, and the barcodes it reads.
     */
    public static class Scanner implements ISktScanDevice, ISktScanVersion {
        static final int PROPERTY_VERSION = 65536;
        static final int PROPERTY_BATTERY = 65803;

        private final String name;
        private final int[] version;
        private final int battery;

        /**
         * version is major, middle, minor and build; battery is the charge in percent.
         */
        public Scanner(String name, int[] version, int battery) {
            this.name = name;
            this.version = version;
            this.battery = battery;
        }

        /**
         * Reads a barcode: the holder of the ScanAPI gets its text as decoded data, while the
         * scanner is attached.
         */
        public void scan(String barcode) {
            final byte[] data = barcode.getBytes(StandardCharsets.UTF_8);
            synchronized (SktScan.class) {
                if (holder != null && holder.listener != null && attached.contains(this)) {
                    holder.listener.onDecodedData(this, new ISktScanDecodedData() {
                        @Override
                        public byte[] getData() {
                            return data;
                        }
                    });
                }
            }
        }

        @Override
        public long GetProperty(ISktScanObject scanObject) {
            SktScanObject property = (SktScanObject) scanObject;
            switch (property.getID()) {
                case PROPERTY_VERSION:
                    property.setVersion(this);
                    return 0;
                case PROPERTY_BATTERY:
                    property.setUlong(battery);
                    return 0;
                default:
                    return SktScanErrors.ESKT_NOTSUPPORTED;
            }
        }

        /**
         * Nothing on this scanner can be changed.
         */
        @Override
        public long SetProperty(ISktScanObject scanObject) {
            return SktScanErrors.ESKT_NOTSUPPORTED;
        }

        @Override
        public int getMajor() {
            return version[0];
        }

        @Override
        public int getMiddle() {
            return version[1];
        }

        @Override
        public int getMinor() {
            return version[2];
        }

        @Override
        public int getBuild() {
            return version[3];
        }
    }

    /**
     * Once open it is the holder: it announces the attached scanners and hears of later ones.
     */
    private static class ScanApi implements ISktScanApi {
        private boolean open;
        private EventListener listener;

        @Override
        public long Open(String deviceName) {
            synchronized (SktScan.class) {
                if (open) {
                    return SktScanErrors.ESKT_ALREADYDONE;
                }
                open = true;
                holder = this;
                for (Scanner scanner : attached) {
                    arrived(scanner);
                }
            }
            return 0;
        }

        @Override
        public long Close() {
            synchronized (SktScan.class) {
                if (!open) {
                    return SktScanErrors.ESKT_ALREADYDONE;
                }
                open = false;
                if (holder == this) {
                    holder = null;
                }
            }
            return 0;
        }

        @Override
        public void setEventListener(EventListener listener) {
            this.listener = listener;
        }

        private void arrived(Scanner scanner) {
            if (listener != null) {
                listener.onDeviceArrival(scanner.name, scanner, nextHandle++);
            }
        }
    }
}
