/*
 * Wraps the ImageLoader returned by getInstance with per-object settings: decoded loading and
 * not-found placeholder bitmaps and a default size. Each loadImage overload funnels into the
 * four-argument form, which builds a LoadRequest with the placeholders and hands it with the
 * target view to ImageLoader.display. clearCache, trimMemory and createImageLoader pass straight
 * through to ImageLoader.
 */
package com.welviro.oetouch.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welviro.sdk.loader.Loader;
import com.usgsainc.oetouch.R;

public class ImageLoader2 {

    private Context context = null;
    private Bitmap loadingBitmap = null;
    private Bitmap notFoundBitmap = null;
    /**
     * width and height stay 0 until setImageSize is called; the two-argument loadImage uses them.
     */
    private int width;
    private int height;

    public ImageLoader2(Context context) {
        this.context = context;
        // Placeholders are decoded at construction, and the setters replace them for later
        // requests.
        setLoadingImage(R.drawable.ic_loading);
        setNotFoundImage(R.drawable.ic_not_found);

        ImageLoader.getInstance(context);
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(this.context.getResources(), resId);
    }

    public void setNotFoundImage(int resId) {
        notFoundBitmap = BitmapFactory.decodeResource(this.context.getResources(), resId);
    }

    public void setImageSize(int size) {
        width = size;
        height = size;
    }

    public void clearCache() {
        ImageLoader.getInstance(this.context).flush();
    }

    public void trimMemory() {
        // trimMemory calls close on the loader, while clearCache calls flush.
        ImageLoader.getInstance(this.context).close();
    }

    public void loadImage(String url, ImageView target) {
        loadImage(url, target, width, height);
    }

    public void loadImage(String url, ImageView target, int size) {
        loadImage(url, target, size, size);
    }

    public void loadImage(String url, ImageView target, int width, int height) {

        // The placeholders current at call time go into the request, so later setter calls do not
        // change requests already made.
        LoadRequest request = new LoadRequest(url, width, height, loadingBitmap, notFoundBitmap);
        ImageLoader.getInstance(context).display(request, target);
    }

    public Loader createImageLoader(String url) {
        return ImageLoader.getInstance(this.context).load(url);
    }
}
