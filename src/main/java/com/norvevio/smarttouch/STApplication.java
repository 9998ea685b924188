package com.norvevio.smarttouch;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;

import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the process-wide instance and the app's files.
 */
public class STApplication extends Application {
    /**
     * Set in onCreate, so it is null until the application has been created. getInstance and
     * getAppContext both return this one object.
     */
    private static STApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static STApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The user's own floating-button picture: the camera, the crop and the settings write it. */
    public File getCustomIconFile() {
        // The name is fixed, so each new picture replaces the previous one.
        return new File(getExternalFilesDir(null), "custom_touch_icon.jpg");
    }

    public void deleteCustomIconFile() {
        // The result of delete is ignored, so a file that is already missing is simply left
        // missing.
        getCustomIconFile().delete();
    }

    /** Creates the public folders that recordings and screenshots go to. */
    public void onStoragePermissionGranted() {
        FileUtils.createDirectory(FileUtils.getMediaDirectory());
        FileUtils.createDirectory(FileUtils.getScreenshotsPath());
    }

    /**
     * The recording sizes, highest first: with all false only those that fit on this screen, and
     * at least the smallest.
     */
    public String[] getSupportedResolutions(boolean all) {
        Point size = DisplayUtils.getDisplaySize(this);
        int longSide = Math.max(size.x, size.y);
        int shortSide = Math.min(size.x, size.y);
        List<String> list = new ArrayList<String>();
        for (String resolution : RecordSettings.RESOLUTIONS) {
            // Each entry is split as "WIDTHxHEIGHT". Width is checked against the long side and
            // height against the short side. For example, on a 1080x2340 screen, 1920x1080 is kept
            // (1920 ≤ 2340, 1080 ≤ 1080) and 2560x1440 is dropped (1440 > 1080).
            String[] wh = resolution.split("x");
            if (all || (Integer.parseInt(wh[0]) <= longSide && Integer.parseInt(wh[1]) <= shortSide)) {
                list.add(resolution);
            }
        }
        if (list.isEmpty()) {
            // If nothing fits, the last entry is used. With the list ordered highest first, that
            // is the smallest size.
            list.add(RecordSettings.RESOLUTIONS[RecordSettings.RESOLUTIONS.length - 1]);
        }
        return list.toArray(new String[0]);
    }
}
