package com.BelvoMex.ScanAPICore;

/**
 * Stand-in for the scanner vendor's debug helper (the SDK can't be had here): evaluates a result code,
 * reporting failures, and hands it back unchanged.
 */
public class SktDebug {
    public static long DBGSKT_EVAL(long result, String expression) {
        if (result < 0)
            System.err.println("ScanAPI: " + expression + " returned " + result);
        return result;
    }
}
