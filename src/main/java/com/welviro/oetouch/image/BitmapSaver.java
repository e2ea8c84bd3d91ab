/*
 * Loads an image through ImageCache within a size limit and writes it as a JPEG at quality 90 to
 * the file path of imgUri. It returns true only when the cache is available, the load produced a
 * bitmap and writing ran without an IOException; every other case returns false.
 */
package com.welviro.oetouch.image;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    public static boolean saveBitmap(Uri uri, Uri imgUri, int maxDimen) {
        // A single limit bounds both width and height.
        return saveBitmap(uri, imgUri, maxDimen, maxDimen);
    }

    public static boolean saveBitmap(Uri uri, Uri imgUri, int maxWidth, int maxHeight) {

        FileOutputStream fos = null;

        LoadRequest request = new LoadRequest(uri.toString(), maxWidth, maxHeight, null, null);
        // The cache is chosen from the request URL, which is the source URI as a string.
        ImageCache cache = ImageCache.forUrl(request.url);
        if (cache.isAvailable()) {
            Bitmap bmp = cache.load(request);
            if (bmp != null) {
                try {
                    // imgUri's path is opened directly as a file, so it must name a writable file
                    // path.
                    fos = new FileOutputStream(imgUri.getPath());
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    return true;
                } catch (IOException e) {
                    return false;
                } finally {
                    // The stream is closed on both outcomes, and errors from closing are ignored.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        }

        return false;
    }
}
