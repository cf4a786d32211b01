package com.cyrelia.sei.lorry.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads list images in the background, with a memory cache and a file cache in the app's cache
 * directory. Each image is sampled down to about the requested size. The adapters tag each view
 * with its row position before calling DisplayImage; a loaded image is shown only if the view
 * still has that tag and still wants that url, so a recycled row never gets another row's image.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	private final LruCache<String, Bitmap> memoryCache;
	private final File cacheDir;
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * @param busy true while the list is flinging: only cached images are shown, nothing is
	 *             downloaded.
	 * @param reqSize the size in px the image is sampled down to.
	 */
	public void DisplayImage(String url, ImageView iv, boolean busy, int reqSize) {
		imageViews.put(iv, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		} else if (!busy || getFile(url).exists()) {
			EXECUTOR.execute(new LoadTask(url, iv, iv.getTag(), !busy, reqSize));
		}
	}

	/** Empties the memory cache and deletes the cached files. */
	public void clearCache() {
		memoryCache.evictAll();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	private Bitmap load(String url, boolean download, int reqSize) {
		File file = getFile(url);
		try {
			if (!file.exists()) {
				if (!download) {
					return null;
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					File tmp = new File(cacheDir, file.getName() + ".tmp");
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[4096];
						int n;
						while ((n = is.read(buf)) > 0) {
							os.write(buf, 0, n);
						}
					} finally {
						os.close();
						is.close();
					}
					tmp.renameTo(file);
				} finally {
					conn.disconnect();
				}
			}
			return decode(file, reqSize);
		} catch (IOException e) {
			Log.d(TAG, url + ": " + e);
			return null;
		}
	}

	private static Bitmap decode(File file, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (reqSize > 0 && options.outWidth / (sample * 2) >= reqSize
				&& options.outHeight / (sample * 2) >= reqSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private class LoadTask implements Runnable {
		final String url;
		final ImageView iv;
		final Object tag;
		final boolean download;
		final int reqSize;

		LoadTask(String url, ImageView iv, Object tag, boolean download, int reqSize) {
			this.url = url;
			this.iv = iv;
			this.tag = tag;
			this.download = download;
			this.reqSize = reqSize;
		}

		@Override
		public void run() {
			if (!stillWanted()) {
				return;
			}
			final Bitmap bitmap = load(url, download, reqSize);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (stillWanted()) {
						iv.setImageBitmap(bitmap);
					}
				}
			});
		}

		boolean stillWanted() {
			Object now = iv.getTag();
			return url.equals(imageViews.get(iv)) && (tag == null ? now == null : tag.equals(now));
		}
	}
}
