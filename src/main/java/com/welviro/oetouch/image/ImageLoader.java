package com.welviro.oetouch.image;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.welviro.oetouch.formatting.LogHelper;
import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous loading utility for images. Code can request images by simply
 * passing in a URL. This component hides the details of retrieval, caching,
 * and threading of image operations.
 */
class ImageLoader {

	private static final String TAG = LogHelper.tagFor("ImageLoader");

	private static ImageLoader instance;

	/** Maximum number of image loading threads to use */
	private static final int MAX_THREADS = 2;
	/**
	 * The field is static, so the two worker threads are shared by every instance, including
	 * instances created after close.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);

	// Cache, resources and content resolver taken from the given context
	private ImageCache2 cache;
	private Resources resources;
	private ContentResolver contentResolver;

	// Lock towards modifications to the pending image loaders
	private final Object lock = new Object();
	private Map<String, BitmapLoadTask> pending = new HashMap<String, BitmapLoadTask>();

	private ImageLoader(Context context) {
		cache = new ImageCache2(context);
		resources = context.getResources();
		contentResolver = context.getContentResolver();
		// Starts disk-cache setup off the calling thread. Until it finishes, CacheEntry disk calls
		// block.
		new CacheTask().execute(1);
	}

	/**
	 * Synchronized on the class, which is the same lock close uses to drop the instance.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * Load an image from the given url and display it in the given ImageView
	 */
	public void display(LoadRequest request, ImageView view) {
		if (view == null) {
			return;
		}

		// A blank URL shows the fallback if there is one and otherwise leaves the view unchanged.
		if (StringUtils.isAnyBlank(request.url)) {
			if (request.fallback != null) {
				view.setImageBitmap(request.fallback);
			}
			return;
		}

		ImageCache2.CacheEntry entry = cache.entry(request.url);
		Bitmap bitmap = entry.getBitmap(request);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}

		// We either need to load this bitmap into the cache, or we're already
		// loading it in which case we just need to register a completion
		// callback for this view
		BitmapLoadTask task;
		boolean loading;
		// The lookup and insert happen together, so only one task runs per URL. Later requests,
		// even with other sizes, join it as extra targets.
		synchronized (lock) {
			task = pending.get(request.url);
			if (task == null) {
				task = new BitmapLoadTask(request.url);
				pending.put(request.url, task);
				loading = false;
			} else {
				loading = true;
			}
			// Targets are added only while the URL is in pending. The task removes it under this
			// lock before reading targets, so nothing is added during iteration.
			task.addTarget(new ImageTarget(request, view));
		}

		// Set some placeholder drawable in the ImageView and start the task
		view.setImageDrawable(new AsyncDrawable(resources, request.placeholder, task));
		if (!loading) {
			executeTask(task);
		}
	}

	/**
	 * Returns a Loader that downloads the given URL into the disk cache and
	 * builds a file Uri for it. File URLs are returned as they are. The result
	 * is null if the disk cache is not available or the load fails.
	 */
	public Loader load(String url) {
		LoadRequest request = new LoadRequest(url, -1, -1, null, null);
		return new UriLoadTask(request);
	}

	/**
	 * Flush any cache data to disk
	 */
	public void flush() {
		new CacheTask().execute(2);
	}

	/**
	 * Close the cache.
	 */
	public void close() {
		new CacheTask().execute(3);
		// A later getInstance builds a new loader and cache, while the close task acts on this
		// instance's cache.
		synchronized (ImageLoader.class) {
			instance = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void executeTask(AsyncTask<Void, ?, ?> task) {
		if (UIUtils.isSdkAtLeast11()) {
			// From API 11, tasks run on the shared two-thread pool.
			task.executeOnExecutor(executor);
		} else {
			task.execute();
		}
	}

	private BitmapLoadTask pendingFor(ImageView view) {
		if (view != null) {
			Drawable drawable = view.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getTask();
			}
		}
		return null;
	}

	private void downloadToCache(String url, ImageCache2.CacheEntry entry) {
		DiskLruCache.Editor editor = null;
		try {
			editor = entry.getEditor();
			// The entry is committed only after the whole stream has been copied. Any shortfall or
			// exception aborts it, so no partial file is kept.
			if (editor != null && streamTo(url, editor.newOutputStream(0))) {
				editor.commit();
			} else if (editor != null) {
				editor.abort();
			}
		} catch (Exception e) {
			LogHelper.logError(TAG, "Error downloading image", e);
			if (editor != null) {
				try {
					editor.abort();
				} catch (Exception ignore) {
				}
			}
		}
	}

	private byte[] downloadBytes(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4098);
		if (streamTo(url, out)) {
			return out.toByteArray();
		}
		return null;
	}

	private boolean streamTo(String url, OutputStream out) {
		BufferedInputStream in = null;
		HttpURLConnection conn = null;
		BufferedOutputStream bos = null;
		try {
			// android.resource and content URIs are read through the ContentResolver. Everything
			// else goes through openConnection, which casts to HttpURLConnection.
			if (url.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)
					|| url.startsWith(ContentResolver.SCHEME_CONTENT)) {
				in = new BufferedInputStream(contentResolver.openInputStream(Uri.parse(url)));
			} else {
				conn = openConnection(url);
				in = new BufferedInputStream(conn.getInputStream(), 4098);
			}
			bos = new BufferedOutputStream(out, 4098);

			int read;
			while ((read = in.read()) != -1) {
				bos.write(read);
			}
			// The finally block runs before this value is returned.
			return true;
		} catch (IOException e) {
			LogHelper.logError(TAG, "Error downloading image", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}

			try {
				if (bos != null) {
					// Closing flushes the remaining bytes into out and closes out as well, before
					// the caller commits or reads the bytes.
					bos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
			}
		}
		return false;
	}

	/**
	 * Follow HTTP redirects until a non-redirect response, failing on a
	 * missing Location or a redirect cycle.
	 *
	 * @return an HTTP connection
	 * @throws IOException
	 */
	private HttpURLConnection openConnection(String url) throws IOException {
		List<String> urls = null;
		HttpURLConnection conn;
		while (true) {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int respCode = conn.getResponseCode();
			// HttpURLConnection does not follow redirects across protocols, such as http to https,
			// so those arrive here as 3xx and are followed by hand.
			if (respCode >= 300 && respCode < 400) {
				if (urls == null) {
					urls = new ArrayList<String>();
				}
				urls.add(url);
				url = conn.getHeaderField("Location");
				conn.disconnect();
				if (url == null) {
					throw new IOException("Received an HTTP redirect: (" + respCode + ")" + " without a redirect Location");
				}
				// A chain a, b, a fails at the second a. A chain without repeats has no length
				// limit.
				if (urls.contains(url)) {
					throw new IOException("Cyclic HTTP redirects detected - multiple paths direct to: " + url);
				}
			} else {
				break;
			}
		}
		return conn;
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * A weak reference, so the placeholder does not keep a finished task and its targets
		 * alive.
		 */
		private final WeakReference<BitmapLoadTask> task;

		public AsyncDrawable(Resources resources, Bitmap bitmap, BitmapLoadTask task) {
			super(resources, bitmap);
			this.task = new WeakReference<BitmapLoadTask>(task);
		}

		public BitmapLoadTask getTask() {
			return task.get();
		}
	}

	private static class ImageTarget {
		public final LoadRequest request;
		/**
		 * A weak reference, so a pending load does not keep a detached view alive.
		 */
		public final WeakReference<ImageView> view;
		public Bitmap result;

		public ImageTarget(LoadRequest request, ImageView view) {
			this.request = request;
			this.view = new WeakReference<ImageView>(view);
		}
	}

	/**
	 * An AsyncTask that loads the specified image in a thread pool task. When
	 * complete, the bitmap is displayed in the target views
	 */
	private class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
		private String url;
		private List<ImageTarget> targets;

		public BitmapLoadTask(String url) {
			this.url = url;
			this.targets = new ArrayList<ImageTarget>();
		}

		public void addTarget(ImageTarget target) {
			targets.add(target);
		}

		@Override
		protected Void doInBackground(Void... ignore) {
			try {
				boolean isFile = url != null && url.startsWith("file:");

				if (!isFile) {
					// Check to see the cache for our image. If present in the
					// disk cache, this will also ensure it is valid and
					// up-to-date.
					ImageCache2.CacheEntry entry = cache.entry(url);
					if (cache.hasDiskCache()) {
						// convert and persist the fresh bytes
						if (!entry.isCached() && !isCancelled()) {
							downloadToCache(url, entry);
						}
						ImageCache value = ImageCache.fromEntry(entry);
						// An entry that fails validation is invalidated and downloaded once more.
						if (!isCancelled() && !value.isValid()) {
							value.invalidate();
							downloadToCache(url, entry);
						}

						synchronized (lock) {
							// Removed before decoding, so later display calls for this URL start a
							// new task instead of joining this one.
							pending.remove(url);
						}

						// for each target, decode the bitmap
						if (!isCancelled()) {
							for (ImageTarget target : targets) {
								target.result = value.decode(target.request);
							}
						}
					} else {
						// Download the raw bytes and decode individual bitmaps
						// in memory only
						byte[] bytes = null;
						if (!isCancelled()) {
							bytes = downloadBytes(url);
						}

						synchronized (lock) {
							pending.remove(url);
						}

						ImageCache value = ImageCache.fromBytes(bytes);
						// A failed download gives null bytes, so every target keeps a null result
						// and shows the fallback.
						if (bytes != null && !isCancelled()) {
							for (ImageTarget target : targets) {
								target.result = value.decode(target.request);
							}
						}
					}
					// Only non-file images enter the memory cache.
					for (ImageTarget target : targets) {
						if (target.result != null) {
							cache.put(target.request, target.result);
						}
					}
				} else {
					synchronized (lock) {
						pending.remove(url);
					}

					// Local files are decoded directly and not kept in the
					// memory cache
					ImageCache value = ImageCache.fromUrl(url);
					for (ImageTarget target : targets) {
						target.result = value.decode(target.request);
					}
				}

			} catch (Exception e) {
				// Load errors leave the targets without a result
			} finally {
				// Repeated here so an exception cannot leave the URL in pending, where later
				// display calls would join a task that never delivers.
				synchronized (lock) {
					pending.remove(url);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void ignore) {
			if (!isCancelled()) {
				for (ImageTarget target : targets) {
					ImageView view = viewOf(target);
					if (view != null) {
						if (target.result != null) {
							view.setImageBitmap(target.result);
						} else {
							// The fallback may be null, which clears the view.
							view.setImageBitmap(target.request.fallback);
						}
					}
				}
			}
		}

		private ImageView viewOf(ImageTarget target) {
			ImageView view = target.view.get();
			// A collected view, or one whose drawable now belongs to another task, gets nothing.
			if (this != pendingFor(view)) {
				return null;
			}
			return view;
		}
	}

	/**
	 * An AsyncTask that performs various cache related tasks. The argument
	 * selects the operation: 0 clear, 1 initialization, 2 flush, 3 close.
	 */
	private class CacheTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... args) {
			try {
				// Values outside 0 to 3 do nothing, and exceptions from the cache are dropped.
				switch ((Integer) args[0]) {
					case 0:
						cache.clear();
						break;
					case 1:
						cache.initDiskCache();
						break;
					case 3:
						cache.close();
						break;
					case 2:
						cache.flush();
						break;
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * A Loader that is backed by the cache and will gracefully ignore image
	 * load errors. The result that will be delivered is a file Uri for the
	 * storage location of the image.
	 */
	private class UriLoadTask extends AsyncLoader {

		private final LoadRequest request;

		public UriLoadTask(LoadRequest request) {
			this.request = request;
		}

		@Override
		protected Object buildResult(Context context) throws Exception {
			return loadUri(context);
		}

		protected Uri loadUri(Context context) {
			try {
				boolean isFile = request.url != null
						&& request.url.startsWith("file:");

				if (isFile) {
					return Uri.parse(request.url);
				} else if (cache.hasDiskCache()) {
					ImageCache2.CacheEntry entry = cache.entry(request.url);
					if (!isCancelled() && entry != null) {
						// This downloads even when the entry is already cached. The result is null
						// without a disk cache or on any failure.
						downloadToCache(request.url, entry);
						if (!isCancelled()) {
							return entry.getUri();
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}
	}
}
