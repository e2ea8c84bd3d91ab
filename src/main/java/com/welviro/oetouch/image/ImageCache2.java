package com.welviro.oetouch.image;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.welviro.oetouch.formatting.LogHelper;
import com.welviro.sdk.util.UIUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Two-level image cache consisting of an LRU memory cache backed by an LRU disk
 * cache. Access to the disk cache is synchronized on a single lock and waits
 * until the disk cache has been initialized.
 */
public class ImageCache2 {

	private static final String TAG = LogHelper.tagFor("ImageCache");

	/** Memory cache sized to about 15% of the app's memory class. */
	private LruCache<String, Bitmap> memoryCache;

	/** Guards the disk cache; initializing stays true until the disk cache is ready. */
	private final Object lock = new Object();
	/**
	 * Starts true so every disk-cache call in CacheEntry waits until initDiskCache has run at
	 * least once; clear sets it back to true while it rebuilds the cache.
	 */
	private boolean initializing = true;

	/** Old cache directory, if any; deleted when the disk cache is initialized. */
	private File legacyCacheDir;

	/** Disk cache for this application. */
	private File diskCacheDir;
	private DiskLruCache diskCache;

	public ImageCache2(Context context) {
		// 0.15 * available memory * MB
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The budget is in bytes, because sizeOf reports bitmap bytes. With a memory class of 64
		// this is 0.15 * 64 * 1048576, about 10,066,330 bytes.
		int ramSize = Math.round(0.15f * memClass * 1024 * 1024);
		memoryCache = new LruCache<String, Bitmap>(ramSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return ImageCache2.this.sizeOf(value);
			}
		};
		initCacheDirs(context);
	}

	/**
	 * Initialize the disk cache. This may take some time in order to scan the
	 * full contents of the disk. This method is thread-safe and can be called
	 * from multiple threads. The first call will initialize the cache and all
	 * other callers will block.
	 */
	public void initDiskCache() {
		// CacheEntry callers wait on this same lock, so they are released only by the notifyAll at
		// the end.
		synchronized (lock) {
			// Clean up the old cache directory, if needed.
			if (legacyCacheDir != null) {
				try {
					// Deletion errors are logged and the new cache still opens. legacyCacheDir is
					// not reset, so each later call tries the deletion again.
					DiskLruCache.open(legacyCacheDir, 1, 1, 1).delete();
					legacyCacheDir.delete();
				} catch (IOException e) {
					LogHelper.logError(TAG, "Error deleting legacy image cache dir", e);
				}
			}

			// Create the disk cache directory if necessary.
			if ((diskCache == null || diskCache.isClosed()) && !diskCacheDir.exists()) {
				diskCacheDir.mkdirs();
			}
			// Only use the the disk cache if we have a reasonable amount of
			// space available.
			long size = -1;
			long available = availableSpace(diskCacheDir);
			// For example, 30 MB usable gives a 10 MB cache. With 10 MB or less, size stays -1, no
			// cache is opened and diskCache keeps its previous value.
			if (available > 50 * 1024 * 1024) {
				size = 50 * 1024 * 1024;
			} else if (available > 10 * 1024 * 1024) {
				size = 10 * 1024 * 1024;
			}
			if (size > 0) {
				try {
					diskCache = DiskLruCache.open(diskCacheDir, 1, 1, size);
					LogHelper.logDebug(TAG, "Disk cache initialized");
				} catch (IOException e) {
					LogHelper.logError(TAG, "Error initializing disk cache", e);
					diskCache = null;
				}
			}

			// Notify all waiters that the disk cache is initialized or we've
			// given up.
			initializing = false;
			// Reached on every path, including failure, so blocked callers always wake and then
			// find diskCache null if opening failed.
			lock.notifyAll();
		}
	}

	/**
	 * A false result covers too little space, an open failure, and any time after close.
	 */
	public boolean hasDiskCache() {
		return diskCache != null;
	}

	/**
	 * Create a cache entry for the given image URL. No work is done at this
	 * point.
	 */
	public CacheEntry entry(String url) {
		return new CacheEntry(url);
	}

	/**
	 * Persist the given bitmap generated from the provided source in the
	 * in-memory cache. Disk persistence must be handled elsewhere.
	 */
	public void put(LoadRequest request, Bitmap bitmap) {
		String key = keyFor(request);
		// Memory entries are keyed by URL plus size. Disk entries use the hashed URL alone, so one
		// disk entry serves every size.
		memoryCache.put(key, bitmap);
	}

	/**
	 * Clear the in-memory and disk-based caches. Note that the disk cache is
	 * only deleted if it has been initialized; this method will not initialize
	 * the disk cache on-demand.
	 */
	public void clear() {
		memoryCache.evictAll();
		synchronized (lock) {
			if (diskCache != null && !diskCache.isClosed()) {
				// Block other disk-related calls while the disk cache is deleted.
				initializing = true;
				try {
					diskCache.delete();
				} catch (IOException e) {
					LogHelper.logWarning(TAG, "Error deleting disk cache", e);
				}
				diskCache = null;

				// re-create the disk cache
				initDiskCache();
			}
		}
	}

	/**
	 * @see DiskLruCache#flush()
	 */
	public void flush() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				} catch (IOException e) {
					LogHelper.logError(TAG, "Error flushing cache", e);
				}
			}
		}
	}

	/**
	 * Close the disk cache. This does not make the cache invalid, but it may
	 * require additional fetching as file handles are no longer available.
	 */
	public void close() {
		synchronized (lock) {
			if (diskCache != null && !diskCache.isClosed()) {
				try {
					diskCache.close();
				} catch (IOException e) {
					LogHelper.logWarning(TAG, "Error closing disk cache", e);
				}
				// After this, hasDiskCache is false until initDiskCache runs again.
				diskCache = null;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private int sizeOf(Bitmap bitmap) {
		// getByteCount needs API 12. Before that, row bytes times height gives the same count.
		if (UIUtils.isSdkAtLeast12()) {
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initCacheDirs(Context context) {
		File cacheDir;

		boolean removable = true;
		if (UIUtils.isSdkAtLeast9()) {
			removable = Environment.isExternalStorageRemovable();
		}
		// The internal cache is used only when external storage is not mounted and is also
		// removable. Below API 9, storage is treated as removable.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && removable) {
			cacheDir = context.getCacheDir();
		} else {
			cacheDir = context.getExternalCacheDir();
		}

		// Check for the old cache dir and delete it if needed during
		// initialization
		File imageCache = new File(cacheDir, "images");
		if (imageCache.exists()) {
			legacyCacheDir = imageCache;
		}

		// Current disk cache directory; the old one is removed during
		// initialization.
		diskCacheDir = new File(cacheDir, "imagesv2");
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private long availableSpace(File path) {
		if (UIUtils.isSdkAtLeast9()) {
			return path.getUsableSpace();
		}
		StatFs stats = new StatFs(path.getPath());
		// The cast to long comes before the multiply: 4096-byte blocks times 1,000,000 free blocks
		// is 4,096,000,000, which is past the int range.
		return (long) stats.getBlockSize() * stats.getAvailableBlocks();
	}

	private String keyFor(LoadRequest request) {
		StringBuilder sb = new StringBuilder(request.url);
		sb.append(request.width).append('x').append(request.height);
		return sb.toString();
	}

	/**
	 * Return the lowercase hexadecimal MD5 digest for the given string, or its
	 * hash code if MD5 is not available.
	 */
	private String hashKey(String url) {
		String cacheKey;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				String hex = Integer.toHexString(0xFF & b);
				// Single digits are padded so each byte yields two characters, e.g. 0x0a becomes
				// "0a". The 16 MD5 bytes give 32 characters.
				if (hex.length() == 1) {
					builder.append('0');
				}
				builder.append(hex);
			}
			cacheKey = builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// The hash-code fallback may be negative and has no fixed length.
			cacheKey = Integer.toString(url.hashCode());
		}
		return cacheKey;
	}

	/**
	 * Represents a cache entry for a specific image. Nothing happens with this
	 * class until one of its methods is called.
	 */
	public class CacheEntry {
		private String key;

		public CacheEntry(String url) {
			// This holds the raw URL. Memory lookups add the size through keyFor, and disk lookups
			// hash it through hashKey.
			key = url;
		}

		/**
		 * Determine if this entry has been cached on disk.
		 */
		public boolean isCached() {
			boolean isCached = false;
			synchronized (lock) {
				// This loops because wait may return early. An interrupt is dropped and the wait
				// resumes.
				while (initializing) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}

				if (diskCache != null) {
					try {
						// Any failure is logged and reported as not cached.
						DiskLruCache.Snapshot snap = diskCache.get(hashKey(key));
						isCached = snap != null;
						if (snap != null) {
							snap.close();
						}
					} catch (Exception e) {
						LogHelper.logError(TAG, "Error loading image from disk cache", e);
					}
				}
			}
			return isCached;
		}

		/**
		 * Get a bitmap from the in-memory cache for the specified LoadRequest.
		 */
		public Bitmap getBitmap(LoadRequest request) {
			return memoryCache.get(ImageCache2.this.keyFor(request));
		}

		/**
		 * Determine if there are any entries for this image URL with any size.
		 */
		public boolean hasAnySize() {
			// Only memory entries are checked. Keys built with negative sizes, such as -1, never
			// match because the pattern allows no minus sign.
			Pattern sizeSuffix = Pattern.compile("[0-9]+x[0-9]+");
			int pathLen = key.length();
			boolean hasAnySize = false;
			for (String key : memoryCache.snapshot().keySet()) {
				if (key.startsWith(this.key) && sizeSuffix.matcher(key.substring(pathLen)).matches()) {
					hasAnySize = true;
					break;
				}
			}
			return hasAnySize;
		}

		/**
		 * Return a file Uri for the cached bytes for this image. If not present
		 * in disk cache, this returns null.
		 */
		public Uri getUri() {
			synchronized (lock) {
				while (initializing) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}

				Uri uri = null;
				if (diskCache != null) {
					try {
						DiskLruCache.Snapshot snap = diskCache.get(hashKey(key));
						if (snap != null) {
							// The library keeps value 0 of an entry in the file <key>.0 of the cache directory.
							uri = Uri.fromFile(new File(diskCacheDir, hashKey(key) + ".0"));
							snap.close();
						}
					} catch (Exception e) {
						LogHelper.logError(TAG, "Error loading image from disk cache", e);
					}
				}
				return uri;
			}
		}

		/**
		 * Get an Editor for writing this image to the disk cache. May return
		 * null if the disk cache is not available or the entry cannot be
		 * edited.
		 */
		public DiskLruCache.Editor getEditor() {
			synchronized (lock) {
				while (initializing) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}

				DiskLruCache.Editor editor = null;
				if (diskCache != null) {
					try {
						// The result is null without a disk cache, and any edit error is swallowed
						// and also gives null.
						editor = diskCache.edit(hashKey(key));
					} catch (Exception e) {
					}
				}
				return editor;
			}
		}
	}
}
