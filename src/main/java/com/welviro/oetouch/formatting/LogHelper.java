/*
 * Thin wrappers over android.util.Log with a shared "oet_" tag prefix. Debug output is gated by
 * Log.isLoggable, while warnings and errors are always written.
 */
package com.welviro.oetouch.formatting;

import android.util.Log;

public class LogHelper {

    public static String tagFor(String name) {
        // The tag is capped at 23 characters, the limit Log.isLoggable enforces on older Android
        // versions; e.g. "ScannerManagerActivity" becomes "oet_ScannerManagerActiv".
        String tag = "oet_" + name;
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }

    public static void logDebug(String tag, String message) {
        if(Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void logDebug(String tag, String message, Throwable t) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, t);
        }
    }

    public static void logTrace(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logWarning(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void logError(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

}
