package com.norvevio.smarttouch.util;

/**
 * Byte counts in megabytes, the unit the recording's free-space floor is given in.
 */
public class SizeUnits {
    public static long convert(long bytes) {
        return bytes / (1024 * 1024);
    }
}
