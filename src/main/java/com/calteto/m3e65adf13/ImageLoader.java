package com.calteto.m3e65adf13;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads row images off the UI thread and keeps them in a MemoryCache.
 */
public class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();
    // The URL each view wants now: a ListView recycles its rows while images still load.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the cached image, or the stub until the image is loaded. An empty URL or a failed load
     * leaves the stub.
     */
    public void DisplayImage(final String url, final ImageView imageView, int stubId) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        imageView.setImageResource(stubId);

        if (url == null || url.isEmpty()) return;

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded;

                try (InputStream in = new URL(url).openStream()) {
                    loaded = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                if (loaded == null) return;

                memoryCache.put(url, loaded);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
