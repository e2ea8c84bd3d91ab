package com.welviro.oetouch.barcode;

import android.graphics.Rect;

/* holds a preview frame to be decoded and the area of it to decode */
public class FrameData {
    public byte[] data;
    public int width;
    public int height;
    /**
     * In preview coordinates, not screen pixels; it must lie inside width by height.
     */
    public Rect frameRect;
}
