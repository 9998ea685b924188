/*
 * Hands out File locations in a private cache directory and tracks ordinary entries in an
 * in-memory list, oldest first. The singleton's constructor trims the existing files to a total
 * size budget and seeds the list from them. getCacheFile then maps each name to a file and evicts
 * the oldest tracked file once the count limit or the free-space floor is crossed. Names starting
 * with thumb_ or icon_ bypass tracking and eviction, and all list access locks cachedFileNames.
 */
package com.norvevio.smarttouch.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class DiskCache {
    private final long maxCacheSize = 13 * 1024 * 1024; // 13 MiB
    private final long minFreeSpace = 2 * 1024 * 1024; // 2MiB
    private final ArrayList<String> cachedFileNames = new ArrayList<>();
    private File cacheDir;
    /**
     * The constructor raises this to 1000 before any lookup can happen.
     */
    private long maxFileCount = 50;
    private static DiskCache instance = null;


    private DiskCache(Context context) {
        cacheDir = new File(context.getFilesDir(), "chche");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        setMaxFileCount(1000);
        trimCache();
    }

    public synchronized static DiskCache getInstance(Context context) {
        if (instance == null) {
            instance = new DiskCache(context);
        }
        return instance;
    }

    private void trimCache() {
        synchronized (cachedFileNames) {
            long usedCacheSize = 0L;
            // Files are summed in listing order, so which ones survive depends on that order.
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles == null) {
                return;
            }
            for (File file : cacheFiles) {
                String fileName = file.getName();
                //skip thumbnail files. e.g. thumb_ or icon_
                if (!fileName.startsWith("thumb_") && !fileName.startsWith("icon_")) {
                    //delete files that go over the max cache size
                    usedCacheSize += file.length();
                    if (usedCacheSize > maxCacheSize) {
                        // Worked example with the 13 MiB budget: files of 10, 4 and 2 MiB keep the
                        // 10, delete the 4 (the total would be 14), then keep the 2 (total 12).
                        usedCacheSize -= file.length();
                        file.delete();
                    } else {
                        cachedFileNames.add(file.getName());
                    }
                }
            }
        }
    }

    public File getCacheFile(String name) {
        synchronized (cachedFileNames) {
            String cacheFileName = null;
            boolean skipCache = false;
            if (name.startsWith("thumb_") || name.startsWith("icon_")) {
                cacheFileName = name;
                skipCache = true;
            } else {
                // Other names become the decimal form of their hashCode, which can be negative,
                // for example "-1234".
                cacheFileName = String.valueOf(name.hashCode());
            }
            //caching
            if (!skipCache) {
                // A name that is already tracked keeps its place, so a hit neither evicts anything
                // nor moves the name to the end.
                if(!cachedFileNames.contains(cacheFileName)) {
                    // if file count is over the limit or free disk space is under threshold, drop the oldest file
                    if ((cachedFileNames.size() > maxFileCount || (cacheDir.getFreeSpace() < minFreeSpace))
                            && !cachedFileNames.isEmpty()) {
                        // At most one file is evicted per call, and because the count test is
                        // strictly greater, the list settles at maxFileCount + 1 entries.
                        String fileName = cachedFileNames.remove(0);
                        try {
                            new File(cacheDir, fileName).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    cachedFileNames.add(cacheFileName);
                }
            }
            // The File is returned whether or not it exists yet; the caller reads or writes it.
            return new File(cacheDir, cacheFileName);
        }
    }

    public void setMaxFileCount(long count) {
        maxFileCount = count;
    }

}
