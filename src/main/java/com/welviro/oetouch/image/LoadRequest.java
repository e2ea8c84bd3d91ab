package com.welviro.oetouch.image;

import android.graphics.Bitmap;

/**
 * Container for a set of parameters that drives how an image load is done. This
 * is used to encapsulate all of the arguments that must be passed around while
 * an image is being loaded.
 */
public class LoadRequest {
	public String url;
	/**
	 * Width and height become part of the memory-cache key. load() passes -1 for both because it
	 * decodes nothing.
	 */
	public int width;
	public int height;
	public Bitmap placeholder;
	public Bitmap fallback;

	public LoadRequest(String url, int width, int height, Bitmap placeholder,
			Bitmap fallback) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.placeholder = placeholder;
		this.fallback = fallback;
	}
}
