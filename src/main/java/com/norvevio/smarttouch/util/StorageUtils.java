/*
 * Reports free space on a file system through StatFs, in bytes or whole megabytes, for a given
 * path or for external storage; any failure yields 0.
 */
package com.norvevio.smarttouch.util;

import android.os.Environment;
import android.os.StatFs;

import com.norvevio.smarttouch.log.Logger;

public class StorageUtils {
    public static long getFreeBytes(StatFs stats) {
        long availableSpace = 0;
        try {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                // Both int values are widened before multiplying: 4096-byte blocks times 1,000,000
                // blocks is 4,096,000,000, which is past the int range.
                availableSpace = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
            }else{
                availableSpace = stats.getAvailableBytes();
            }
        }catch (Exception ex){
            Logger.error(ex);
        }
        return availableSpace;
    }

    public static long getFreeBytesAt(String path) {
        StatFs stat;
        try {
            stat = new StatFs(path);
        } catch (Exception e) {
            return 0;
        }
        return getFreeBytes(stat);
    }

    public static long getExternalFreeBytes() {
        return getFreeBytesAt(Environment.getExternalStorageDirectory().getPath());
    }

    public static long getExternalFreeMegabytes() {
        // Integer division truncates, so 1.9 MiB free reports 1.
        return getExternalFreeBytes() / (1024 * 1024);
    }

    public static long getFreeMegabytesAt(String path) {
        return getFreeBytesAt(path) / (1024 * 1024);
    }
}
