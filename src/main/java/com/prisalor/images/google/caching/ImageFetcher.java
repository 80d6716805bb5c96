/*
 * Loads an image for a view and hands the result to the load's callback on the main thread.
 * loadImage first looks up the URL in a shared memory cache. On a miss, it reads the URL's bytes
 * on a daemon worker thread, decodes them scaled down by powers of two to fit the requested
 * bounds, and caches any bitmap it gets. Both a hit and a finished load go through deliver, which
 * posts to the main looper and calls onImageLoaded with a bitmap or onClearImage without one.
 */
package com.prisalor.images.google.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http or file URLs off the main thread, decoded no larger than the requested
 * size, and keeps them in memory by URL so that a URL is read once.
 */
public class ImageFetcher {

    /**
     * The capacity is counted in bytes, because sizeOf reports each bitmap's byte count; a 256 MB
     * heap limit gives a 32 MB cache, and the least recently used bitmaps are dropped beyond that.
     */
    private final LruCache<String, Bitmap> mMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
    /**
     * A cached pool starts threads as loads need them, and daemon threads keep unfinished loads
     * from holding the process open.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ImageFetcher");
        thread.setDaemon(true);
        return thread;
    });

    public void loadImage(final ImageLoadParams params) {
        // A hit still goes through deliver, so the callback runs later on the main thread and not
        // inside this call.
        final Bitmap cached = mMemoryCache.get(params.getUrl());
        if (cached != null) {
            deliver(params, cached);
            return;
        }
        mExecutor.execute(() -> {
            Bitmap bitmap = null;
            try {
                // A read or decode failure of any kind leaves bitmap null, and decodeByteArray can
                // also return null for bytes it cannot decode.
                bitmap = decode(read(params.getUrl()), params.getWidth(), params.getHeight());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            // Failures are not cached, so the next load of the same URL reads it again.
            if (bitmap != null) {
                mMemoryCache.put(params.getUrl(), bitmap);
            }
            deliver(params, bitmap);
        });
    }

    private static void deliver(final ImageLoadParams params, final Bitmap bitmap) {
        // Views may only be touched on the main thread, so the callback is posted there whichever
        // thread delivers.
        new Handler(Looper.getMainLooper()).post(() -> {
            final DefaultImageLoadCallback callback = params.getLoadCallback();
            if (bitmap != null) {
                callback.onImageLoaded(params.getUrl(), bitmap, params.getView());
            } else {
                callback.onClearImage(params.getUrl(), params.getView());
            }
        });
    }

    private static byte[] read(String url) throws IOException {
        // The whole response is held in memory because decode reads the same bytes twice; the
        // stream is closed even when reading throws.
        try (InputStream in = new URL(url).openStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Halves the image until it fits the requested width and height, each only where it is set. */
    private static Bitmap decode(byte[] data, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size, so no pixels are allocated before
        // inSampleSize is chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // An 800-wide image with width 360 is tried at 800, then 400, and stops at 4, giving about
        // 200 pixels; a width or height of 0 puts no limit on that side.
        while ((width > 0 && options.outWidth / options.inSampleSize > width)
                || (height > 0 && options.outHeight / options.inSampleSize > height)) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
