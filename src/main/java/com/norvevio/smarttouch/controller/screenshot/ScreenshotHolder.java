package com.norvevio.smarttouch.controller.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Plain data holder for one screenshot being saved; fields are package visible and set directly by
 * callers.
 */
class ScreenshotHolder {
    Bitmap bitmap;
    String label;
    Runnable callback;
    Context context;
    int previewHeight;
    int previewWidth;

    Uri uri;
    int iconSize, result;

    /**
     * Only the bitmap, URI and iconSize are reset; result and the other fields keep their values.
     */
    void clearCapture() {
        bitmap = null;
        uri = null;
        iconSize = 0;
    }

    void releaseContext() {
        context = null;
    }
}
