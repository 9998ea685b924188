package com.norvevio.smarttouch;

import android.Manifest;
import android.os.Environment;

/**
 * The public folders the app writes to, and the runtime permissions it asks for.
 */
public class AppDirs {
    /** Recordings: a folder inside DCIM. */
    public static final String MEDIA_DIR = Environment.DIRECTORY_DCIM + "/SmartTouch";
    /** Screenshots: a folder inside Pictures. */
    public static final String SCREENSHOTS_DIR = Environment.DIRECTORY_PICTURES + "/SmartTouch";
    /** A small marker file in MEDIA_DIR, rewritten before each recording. */
    public static final String APP_FILE_NAME = "smarttouch.txt";

    /**
     * Asked for as one set at runtime. Once storage is granted, onStoragePermissionGranted creates
     * MEDIA_DIR and SCREENSHOTS_DIR.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
}
