/*
 * Wraps one image's encoded bytes, held either as a byte array or as a readable file, and turns
 * them into a bitmap. The factory used decides the source and whether invalidate may delete the
 * file. load checks that bytes exist before decoding. decode(LoadRequest) makes three passes: a
 * bounds-only read, a subsampled decode, and a final scale.
 */
package com.welviro.oetouch.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * The encoded bytes of one image, kept in a disk cache entry, in memory or in a local file, and
 * decoded on demand into a bitmap that fits within the size of a LoadRequest. A request without a
 * positive width and height gets the image at full size.
 */
class ImageCache {

    private final File file;
    /**
     * Checked before file in isAvailable and in the private decode, so bytes win whenever they are
     * set.
     */
    private final byte[] bytes;
    /** True when the file belongs to the disk cache, so invalidating may delete it. */
    private final boolean cached;

    private ImageCache(File file, byte[] bytes, boolean cached) {
        this.file = file;
        this.bytes = bytes;
        this.cached = cached;
    }

    /**
     * The bytes the disk cache holds for the entry; none when the entry is not cached.
     */
    static ImageCache fromEntry(ImageCache2.CacheEntry entry) {
        Uri uri = entry.getUri();
        // An entry without a URI gets no file, so isAvailable is false and load returns null.
        return new ImageCache(uri != null ? new File(uri.getPath()) : null, null, true);
    }

    static ImageCache fromBytes(byte[] bytes) {
        return new ImageCache(null, bytes, false);
    }

    /**
     * The local file that a file URL names.
     */
    static ImageCache fromUrl(String url) {
        // Only the URL's path is kept; the scheme and host are dropped.
        return new ImageCache(new File(Uri.parse(url).getPath()), null, false);
    }

    static ImageCache forUrl(String url) {
        return fromUrl(url);
    }

    /**
     * True when there are bytes to read.
     */
    boolean isAvailable() {
        return bytes != null || (file != null && file.canRead());
    }

    /**
     * True when the bytes decode as an image.
     */
    boolean isValid() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. A failed decode sets them to -1, hence the > 0 test.
        options.inJustDecodeBounds = true;
        decode(options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Drops a disk cache entry's bytes, so that they are downloaded again.
     */
    void invalidate() {
        // Files from fromBytes or fromUrl have cached false, so they are never deleted here.
        if (cached && file != null) {
            file.delete();
        }
    }

    Bitmap load(LoadRequest request) {
        return isAvailable() ? decode(request) : null;
    }

    /**
     * Decodes the image, subsampled by the largest power of two that keeps it at least the
     * requested size, then scaled down to fit within that size, keeping its aspect ratio. Returns
     * null when the bytes are missing or are not an image.
     */
    Bitmap decode(LoadRequest request) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // A zero or negative width or height turns off both subsampling and scaling.
        boolean sized = request.width > 0 && request.height > 0;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // This still reads the bounds from the first pass. Example: a 4000x3000 image for a
        // 900x600 request goes to sample 2 (2000x1500) and then 4 (1000x750). Sample 8 would give
        // 500x375, which is below the request, so the loop stops at 4.
        while (sized && options.outWidth / (options.inSampleSize * 2) >= request.width
                && options.outHeight / (options.inSampleSize * 2) >= request.height) {
            options.inSampleSize *= 2;
        }

        Bitmap bitmap = decode(options);
        if (bitmap != null && sized) {
            // Continuing the example, the 1000x750 bitmap gets scale min(0.9, 0.8) = 0.8 and
            // becomes 800x600. A scale of 1 or more leaves the bitmap alone, so small images are
            // never enlarged.
            float scale = Math.min((float) request.width / bitmap.getWidth(),
                    (float) request.height / bitmap.getHeight());
            if (scale < 1) {
                // Math.max keeps each side at least 1 pixel for very thin images, because
                // createScaledBitmap rejects a size of 0.
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        }
        return bitmap;
    }

    private Bitmap decode(BitmapFactory.Options options) {
        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        // canRead is checked again because isValid and decode(LoadRequest) reach this method
        // without going through isAvailable.
        if (file != null && file.canRead()) {
            return BitmapFactory.decodeFile(file.getPath(), options);
        }
        return null;
    }
}
