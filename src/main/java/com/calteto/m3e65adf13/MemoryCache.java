package com.calteto.m3e65adf13;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL string, shared between the loading threads and the UI thread.
 */
public class MemoryCache {
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String id) {
        return cache.get(id);
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
