/*
 * Stand-in for afinal's net.tsz.afinal.FinalBitmap (the afinal library is served by no registry).
 * Only the members the app uses: it loads an image URL (http(s), file path or file:// URL) into a
 * view off the main thread, with a memory cache shared by all instances.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {
	private static final int TIMEOUT_MS = 15000;
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "FinalBitmap");
		t.setDaemon(true);
		return t;
	});
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final LruCache<String, Bitmap> cache = newCache(8 * 1024 * 1024);

	private final Context context;
	private int loadingImage;
	private int loadfailImage;

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	/** Resource shown while an image loads (0 = none). */
	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	/** Resource shown when an image can't be loaded (0 = none). */
	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	/** Size in bytes of the memory cache. */
	public FinalBitmap configMemoryCacheSize(int size) {
		synchronized (FinalBitmap.class) {
			cache.resize(Math.max(1, size));
		}
		return this;
	}

	/**
	 * Shows the image at uri in view: an ImageView gets it as its image, any other view as its
	 * background. A later display() on the same view wins over an earlier one still loading.
	 */
	public void display(final View view, final String uri) {
		if (view == null) {
			return;
		}
		if (uri == null || uri.length() == 0) {
			show(view, null, loadfailImage);
			return;
		}
		Bitmap cached = cache.get(uri);
		if (cached != null) {
			pending(view, null);
			show(view, cached, 0);
			return;
		}
		pending(view, uri);
		show(view, null, loadingImage);
		final int failImage = loadfailImage;
		LOADER.execute(() -> {
			final Bitmap bitmap = load(uri);
			if (bitmap != null) {
				cache.put(uri, bitmap);
			}
			MAIN.post(() -> {
				if (!uri.equals(pendingOf(view))) {
					return;
				}
				pending(view, null);
				show(view, bitmap, failImage);
			});
		});
	}

	private static final java.util.Map<View, String> PENDING = new java.util.WeakHashMap<View, String>();

	private static void pending(View view, String uri) {
		synchronized (PENDING) {
			if (uri == null) {
				PENDING.remove(view);
			} else {
				PENDING.put(view, uri);
			}
		}
	}

	private static String pendingOf(View view) {
		synchronized (PENDING) {
			return PENDING.get(view);
		}
	}

	private void show(View view, Bitmap bitmap, int fallbackRes) {
		if (bitmap != null) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
			}
		} else if (fallbackRes != 0) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(fallbackRes);
			} else {
				view.setBackgroundResource(fallbackRes);
			}
		}
	}

	private static Bitmap load(String uri) {
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				try {
					if (conn.getResponseCode() / 100 != 2) {
						return null;
					}
					InputStream in = conn.getInputStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} finally {
					conn.disconnect();
				}
			}
			String path = uri.startsWith("file://") ? uri.substring(7) : uri;
			InputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static LruCache<String, Bitmap> newCache(int bytes) {
		return new LruCache<String, Bitmap>(bytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
}
