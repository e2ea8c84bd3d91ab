package com.BelvoMex.ScanAPICore;

/**
 * Stand-in for the scanner vendor's operation result (the SDK can't be had here).
 */
public class SktOperationResult {
    private String resultString;

    public long WriteResult(String result) {
        resultString = result;
        return 0;
    }

    public String getResultString() {
        return resultString;
    }
}
