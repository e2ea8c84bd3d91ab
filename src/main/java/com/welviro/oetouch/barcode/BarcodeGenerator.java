/*
 * Renders text as a CODE_128 barcode image: ZXing's MultiFormatWriter encodes it into a BitMatrix,
 * each set module becomes a black pixel and each clear one white, and the pixel array is copied
 * into an ARGB_8888 Bitmap. When the text fails the StringUtils.isAnyBlank check, or encoding
 * throws, null is returned instead.
 */
package com.welviro.oetouch.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welviro.oetouch.formatting.LogHelper;
import com.welviro.sdk.util.StringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class BarcodeGenerator {

    private static final String logTag = LogHelper.tagFor("BarcodeGenerator");

    /* encodes given text as a CODE_128 bitmap with width and height */
    public static Bitmap generate(String text, int width, int height) {

        Bitmap bitmap = null;

        if (!StringUtils.isAnyBlank(new String[]{text})) {

            MultiFormatWriter writer = new MultiFormatWriter();
            try {
                BitMatrix matrix = writer.encode(text, BarcodeFormat.CODE_128, width, height);
                // The bitmap is sized from the matrix rather than from the requested width and
                // height, because the writer can return a matrix of a different size.
                int imgWidth = matrix.getWidth();
                int imgHeight = matrix.getHeight();

                int[] pixels = new int[imgWidth * imgHeight];
                for (int y = 0; y < imgHeight; y++) {
                    // Pixels are laid out row-major, so with a 300-wide matrix the module at x 5,
                    // y 2 lands at index 2 * 300 + 5 = 605.
                    int offset = y * imgWidth;
                    for (int x = 0; x < imgWidth; x++) {
                        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }

                bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
                // The stride passed here is imgWidth, which matches the row-major layout built
                // above.
                bitmap.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

            } catch (Exception ex) {
                LogHelper.logDebug(logTag, "Error generating barcode for contetn: " + text, ex);
            }
        }

        return bitmap;
    }
}
