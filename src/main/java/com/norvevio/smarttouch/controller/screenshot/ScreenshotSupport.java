/*
 * Prepares screenshot saving: the constructor reads the notification large-icon size, the display
 * width, a 256 dp preview height and the notification service once, and saveScreenshot packs these
 * with the bitmap and a callback into a holder for a ScreenshotSaveTask. hasEnoughStorage is a
 * separate static check of free external storage.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.util.DisplayUtils;

import java.io.File;

public class ScreenshotSupport {

    private Context context;
    /**
     * Passed as the holder's label, from which the task builds the file name and the album text of
     * the notification.
     */
    private String folderName;
    private int iconSize;
    private int screenWidth;
    private int previewHeight;
    private NotificationManager notificationManager;
    private AsyncTask<ScreenshotHolder, Void, ScreenshotHolder> saveTask;

    public ScreenshotSupport(Context context) {
        this.context = context;

        this.folderName = "MyScreen";
        Resources r = context.getResources();
        iconSize = r.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize reports the app-usable display area in pixels, so the preview width follows the
        // visible width.
        display.getSize(size);
        screenWidth = size.x;
        previewHeight = DisplayUtils.dpToPx(context, 256.0);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static boolean hasEnoughStorage(Context context) {
        File f = Environment.getExternalStorageDirectory();

        // A null storage directory or a path that StatFs rejects counts as not enough space.
        if (f != null) {
            StatFs stat;
            try {
                stat = new StatFs(f.getPath());
            } catch (IllegalArgumentException e) {
                return false;
            }
            @SuppressWarnings("deprecation")
            long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();
            @SuppressWarnings("deprecation")
            long availableSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();

            // Requires at least 10,000,000 free bytes; 2,000 blocks of 4,096 bytes give 8,192,000
            // and return false.
            if (availableSize * blockSize < 10000000L) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Call on the main thread: AsyncTask.execute requires it, and the task's constructor draws the
     * bitmaps and cancels the previous notification synchronously. The callback runs on the main
     * thread once saving ends, whether it succeeded or failed.
     */
    public void saveScreenshot(Runnable callback, Bitmap bitmap) {
        ScreenshotHolder holder = new ScreenshotHolder();
        holder.context = context;
        holder.bitmap = bitmap;
        holder.iconSize = iconSize;
        holder.callback = callback;
        holder.previewWidth = screenWidth;
        holder.previewHeight = previewHeight;
        holder.label = folderName;
        // Every capture uses the same notification id, so a newer capture replaces the previous
        // notification; saveTask keeps only the latest task.
        saveTask = new ScreenshotSaveTask(context, holder, notificationManager, R.id.notification_screenshot).execute(new ScreenshotHolder[]{holder});
    }
}
