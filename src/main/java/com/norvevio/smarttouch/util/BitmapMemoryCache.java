package com.norvevio.smarttouch.util;

import android.annotation.TargetApi;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.norvevio.smarttouch.controller.recording.view.RecordingDrawable;

/**
 * In-memory LRU of drawables sized in KiB. Keys are the key concatenated with offset, so "a1"+1
 * and "a"+11 collide.
 */
public class BitmapMemoryCache {

    private LruCache<String, BitmapDrawable> memoryCache;


    public BitmapMemoryCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        int maxMemory = (int) Runtime.getRuntime().maxMemory() / 5 / 1024;

        // Use 1/5th of the available memory for this memory cache,
        // capped at 10 MiB.
        int maxCacheSize = 10240;
        int cacheSize = Math.min(maxMemory, maxCacheSize);
        memoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int bitmapSize = getBitmapSize(bitmap) / 1024;
                // Entries under 1 KiB count as 1 so that every entry still takes space.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                releaseDrawable(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * Marks a recycling drawable as no longer held by the cache once it is removed.
     */
    protected void releaseDrawable(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
        // Runs for eviction, removal and replacement alike; oldValue is the drawable that left.
        if (RecordingDrawable.class.isInstance(oldValue)) {
            RecordingDrawable drawable = (RecordingDrawable)oldValue;
            drawable.setCached(false);
        }
    }

    /**
     * getAllocationByteCount needs API 19.
     */
    @TargetApi(19)
    public static int getBitmapSize(BitmapDrawable value) {
        return value.getBitmap().getAllocationByteCount();
    }

    public BitmapDrawable getBitmap(String key, int offset) {
        BitmapDrawable drawable = null;
        if (memoryCache != null) {
            drawable = memoryCache.get(key + offset);
        }
        return drawable;
    }

    public void putBitmap(String key, BitmapDrawable drawable, int offset) {
        if (key == null || drawable == null) {
            return;
        }
        if (memoryCache != null) {
            if (RecordingDrawable.class.isInstance(drawable)) {
                RecordingDrawable d = (RecordingDrawable)drawable;
                // Marked as cached before the put, so the flag is cleared again if the put
                // replaces the same key.
                d.setCached(true);
            }
            memoryCache.put(key + offset, drawable);
        }
    }
}
