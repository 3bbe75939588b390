/*
 * Loads bitmaps from URLs off the calling thread and caches them by URL behind soft references.
 * loadImage returns a cached bitmap at once while its reference still holds one. Otherwise it
 * queues downloadBitmap on a three-thread pool and returns null; the worker stores the result in
 * the cache and passes it through a Handler to the ImageCallback. release clears the cache and
 * shuts the pool down, after which loadImage queues no more work.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageLoader {
	private ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache;
	private ExecutorService executor;
	/**
	 * Target edge in pixels: the sample size is chosen so that each side divided by it is at most
	 * this value.
	 */
	private static final int BITMAPWIDTH = 1280;

	/**
	 * Fetches the URL twice. The first response is decoded with inJustDecodeBounds so only the
	 * dimensions are read, and the second is decoded with the computed sample size. Returns null
	 * on a non-OK second response or an IO failure.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			HttpResponse httpResponse = httpclient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();

				opt.inJustDecodeBounds = true;
				opt.inSampleSize = 1;

				BitmapFactory.decodeStream(inputStream, null, opt);
				// Example: a 3000x2000 image gives ceil(2000/1280)=2 and ceil(3000/1280)=3, so
				// inSampleSize becomes the larger value, 3.
				int inSampleSize_h = (int) Math.ceil(opt.outHeight
						/ (float) BITMAPWIDTH);
				int inSampleSize_w = (int) Math.ceil(opt.outWidth
						/ (float) BITMAPWIDTH);
				if (inSampleSize_h > 1 || inSampleSize_w > 1) {
					opt.inSampleSize = (inSampleSize_h > inSampleSize_w) ? inSampleSize_h
							: inSampleSize_w;
				}

				opt.inJustDecodeBounds = false;
				inputStream.close();
				httpResponse.getEntity().consumeContent();

			}
			// A fresh response is needed because the bounds pass consumed the first stream. If the
			// first status was not OK, opt keeps its defaults and the image decodes at full size.
			httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
				inputStream.close();
				httpResponse.getEntity().consumeContent();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public AsyncImageLoader() {
		this.bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		this.executor = Executors.newFixedThreadPool(3);
	}

	@SuppressLint("HandlerLeak")
	public Bitmap loadImage(String url, final ImageCallback callback) {
		final String imageUrl = url;
		if (bitmapCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> sBitmap = bitmapCache.get(imageUrl);
			// The soft reference may have been cleared under memory pressure, in which case the
			// image is downloaded again.
			Bitmap bitmap = sBitmap.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		// The handler is bound to the calling thread's looper, so onImageLoaded runs on that
		// thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.onImageLoaded((Bitmap) msg.obj, imageUrl);
			}
		};
		if (executor != null && !executor.isShutdown()) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					Bitmap bitmap = AsyncImageLoader.downloadBitmap(imageUrl);
					// A null result from a failed download is cached as well; the next lookup
					// finds a null referent and downloads again.
					bitmapCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
				}
			});
		}

		return null;
	}

	public void release() {
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}
	}

	public interface ImageCallback {
		public void onImageLoaded(Bitmap bitmap,String imageurl);
	}

}
