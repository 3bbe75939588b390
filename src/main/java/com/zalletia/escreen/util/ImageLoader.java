/*
 * Loads image bitmaps and video thumbnails from file URIs into ImageViews off the main thread,
 * with a byte-sized LRU cache in front. display tags the view with the URI, shows a cached bitmap
 * at once or a placeholder, and queues a LoadTask on a five-thread pool. The task decodes a
 * downsampled bitmap, caches it and posts itself to ResultHandler, which shows it only if the view
 * still carries the same URI tag. An optional LoadListener gets onLoadStart for each queued load
 * and onLoadFinish for each posted result.
 */
package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.belnenex.cvte.client.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.util.LruCache;

public class ImageLoader {
    /**
     * Images are downsampled by powers of two until width times height fits within this many
     * pixels.
     */
    private static final int MAX_PIXELS = 1280 * 720;
    private static final String TAG = "ImageLoader";
    private static final boolean DEBUG = false;
    private static ImageLoader instance;
    private static final int THREAD_COUNT = 5;
    private final ExecutorService executor;
    private final Handler handler;
    private final BitmapCache cache;
    /**
     * Budget steps with the heap limit: at least 32 MB of heap gives 24 MB, at least 24 MB gives
     * 16 MB, otherwise 8 MB; cacheSize takes half, e.g. 12 MB on a 64 MB heap.
     */
    private static long maxCacheBytes = 8 * 1024 * 1024;
    static {
        long maxRam = Runtime.getRuntime().maxMemory();
        if (maxRam >= 32 * 1024 * 1024) {
            maxCacheBytes = 24 * 1024 * 1024;
        } else if (maxRam >= 24 * 1024 * 1024) {
            maxCacheBytes = 16 * 1024 * 1024;
        }
    }
    private static final int cacheSize = (int) (maxCacheBytes / 2);

    /**
     * Raw LruCache whose Object overrides cast and forward to the typed methods; sizeOf counts
     * bytes as height times row bytes, so the limit is a byte count.
     */
    private static class BitmapCache extends LruCache {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        protected int sizeOf(Uri key, Bitmap value) {
            return value.getHeight() * value.getRowBytes();
        }

        protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue,
                Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue,
                Object newValue) {
            entryRemoved(evicted, (Uri) key, (Bitmap) oldValue, (Bitmap) newValue);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return sizeOf((Uri) key, (Bitmap) value);
        }

    }

    /**
     * Built in the constructor with the looper of the current thread, so the first getInstance
     * call must come from a thread with a looper, such as the main thread.
     */
    private class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            LoadTask task = (LoadTask) msg.obj;
            Bitmap bitmap = task.bitmap;
            ImageView imageView = task.getImageView();
            // Shows nothing if the view was collected, was given another URI meanwhile, or
            // decoding failed; onLoadFinish fires in every case.
            if (imageView != null && task.uri.equals(imageView.getTag())
                    && bitmap != null) {
                task.callback.show(imageView, bitmap, false);
            }
            msg.obj = null;
            if (loadListener != null)
                loadListener.onLoadFinish();
        }

    }

    public interface DisplayCallback {
        public void show(ImageView view, Bitmap bitmap, boolean displayed);
    }

    public static final DisplayCallback placeholderCallback = new DisplayCallback() {

        @Override
        public void show(ImageView view, Bitmap bitmap, boolean displayed) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageResource(R.drawable.image_thumb);
            }
        }
    };
    public static final DisplayCallback fadeCallback = new FadeDisplay();

    public static class FadeDisplay implements DisplayCallback {
        public void fadeIn(View v) {
            fadeTo(v, View.VISIBLE, 0.0f, 1.0f);
        }

        public void fadeOut(View v) {
            fadeTo(v, View.INVISIBLE, 1.0f, 0.0f);
        }

        /**
         * Visibility is set at once; the 600 ms alpha animation only changes how the change looks.
         */
        public void fadeTo(View v, int visibility, float startAlpha,
                float endAlpha) {
            AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
            animation.setDuration(600);
            v.startAnimation(animation);
            v.setVisibility(visibility);
        }

        @Override
        public void show(ImageView view, Bitmap bitmap, boolean displayed) {
            view.setImageBitmap(bitmap);
            // Cache hits pass displayed as true, so only freshly loaded bitmaps fade in.
            if (!displayed) {
                fadeIn(view);
            }
        }
    }

    private class LoadTask implements Runnable {
        /**
         * Held weakly so a queued task does not keep a discarded view alive.
         */
        WeakReference<ImageView> imageViewRef;
        Uri uri;
        Bitmap bitmap;
        DisplayCallback callback = placeholderCallback;
        boolean isVideo = false;

        public ImageView getImageView() {
            return imageViewRef.get();
        }

        public LoadTask(ImageView imageView, Uri uri, DisplayCallback callback,
                boolean isVideo) {
            super();
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.uri = uri;
            this.callback = callback;
            this.isVideo = isVideo;
        }

        @Override
        public void run() {
            ImageView imageView = imageViewRef.get();
            if (imageView == null) {
                // Posting even when skipping keeps onLoadFinish paired with the earlier
                // onLoadStart.
                handler.sendMessage(handler.obtainMessage(0, this));
                return;
            }
            File file = new File(uri.getPath());
            // Skips the decode if the view was reassigned while the task waited in the queue; the
            // result handler still hears of the end of the load.
            if (!uri.equals(imageView.getTag())) {
                Log.d("ImageLoader", "return");
                handler.sendMessage(handler.obtainMessage(0, this));
                return;
            }
            if (isVideo) {
                bitmap = ThumbnailUtils.createVideoThumbnail(
                        uri.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                if (bitmap != null) {
                    cache.put(uri, bitmap);
                }
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // First pass reads only the dimensions, allocating no pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), opts);
                int sample = 1;
                int pixels = opts.outWidth * opts.outHeight;
                // E.g. 4000 by 3000 is 12,000,000 pixels: sample 2 leaves 3,000,000 and sample 4
                // leaves 750,000, under 921,600, so inSampleSize is 4. A failed bounds read leaves
                // sample at 1.
                while (pixels > MAX_PIXELS) {
                    sample *= 2;
                    pixels /= 4;
                }

                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                // RGB_565 takes two bytes per pixel and drops alpha.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (bitmap != null) {
                    cache.put(uri, bitmap);
                }
            }
            handler.sendMessage(handler.obtainMessage(0, this));
        }
    }

    private LoadListener loadListener;

    private ImageLoader(int nThread) {
        this.executor = Executors.newFixedThreadPool(nThread);
        this.handler = new ResultHandler();
        this.cache = new BitmapCache(cacheSize);
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(THREAD_COUNT);
        }
        return instance;
    }

    public void display(ImageView view, Uri uri) {
        display(view, uri, placeholderCallback);
    }

    public void display(ImageView view, Uri uri, DisplayCallback callback) {
        display(view, uri, callback, false);
    }

    public void display(ImageView view, Uri uri, DisplayCallback callback,
            boolean isVideo) {
        // Set before any early return, so a pending task for an older URI on this view sees the
        // mismatch and is dropped; null or empty URIs leave the view's image as it is.
        view.setTag(uri);
        if (uri == null || uri.equals(Uri.EMPTY))
            return;
        Bitmap bm = (Bitmap) cache.get(uri);
        if (bm != null) {
            callback.show(view, bm, true);
        } else {
            if (loadListener != null)
                loadListener.onLoadStart();
            // A null bitmap makes placeholderCallback show the default thumbnail while the load
            // runs.
            callback.show(view, null, false);
            LoadTask task = new LoadTask(view, uri, callback, isVideo);
            executor.submit(task);
        }
    }

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public interface LoadListener {
        public void onLoadStart();

        public void onLoadFinish();
    }

    /**
     * Both overloads pass isVideo as true, so the bitmap comes from a micro-size video thumbnail.
     */
    public void displayForced(ImageView imageView, Uri uri) {
        display(imageView, uri, placeholderCallback, true);
    }

    public void displayForced(ImageView imageView, Uri uri,
            DisplayCallback callback) {
        display(imageView, uri, callback, true);
    }
}
