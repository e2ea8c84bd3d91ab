package com.BelvoMex.ScanAPICore;

/**
 * Stand-in for the scanner vendor's data-editing profile (the SDK can't be had here); the operations
 * only keep a reference to it.
 */
public class SktDataEditingProfile {
}
