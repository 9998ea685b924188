/*
 * Static helpers for folder theming and bitmaps. Two read folder type values from integer theme
 * resources, and the title color choice depends on both of them, falling back to a fixed title
 * text color. The others build a padded copy of a view's drawing cache for drag outlines, check
 * whether a component's package is installed and enabled, and build a single-color silhouette of a
 * drawable resource.
 */
package com.norvevio.smarttouch.epanel.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.norvevio.smarttouch.R;

public class FolderThemeHelper {

    private static SharedPreferences preferences;

    /**
     * A null Resources yields 0, which getFolderTitleColor treats the same as a theme open type of
     * 0.
     */
    public static int getOpenFolderType(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            return 0;
        }
        return resources.getInteger(R.integer.theme_open_folder_type);
    }

    public static int getCloseFolderType(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            return 0;
        }
        return resources.getInteger(R.integer.theme_close_folder_type);
    }

    public static int getFolderTitleColor(Context context, int index) {
        int openFolderType = getOpenFolderType(context);
        int closeFolderType = getCloseFolderType(context);
        int color;
        // The per-index color is used only when the close type is not 1 and the open type is 0.
        // For example, open 0, close 2 and index 1 give the blue picker color, while open 1 gives
        // the fixed title color for every index. An out-of-range index on the first path gives 0.
        if (closeFolderType != 1 && openFolderType == 0) {
            color = FolderResourceHelper.getFolderColor(context, index);
        } else {
            color = ContextCompat.getColor(context, R.color.folder_title_text_color);
        }
        return color;
    }

    /**
     * Copies the view's drawing cache onto a bitmap grown by padding on each axis and centered,
     * leaving a margin around the icon for a shadow; turning the cache off then frees it. Padding is
     * 2dp, for example 6 px at density 3.0, and 8 px when resources are unavailable.
     */
    public static Bitmap createDragBitmap(Context context, View v) {
        int padding;
        Resources resources = context.getResources();
        if (resources != null) {
            // The int cast truncates, so density 1.5 gives 3 px, not 3.0 rounded up.
            padding = (int)(resources.getDisplayMetrics().density * 2f);
        } else {
            padding = 8;
        }
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        Bitmap shadowBmp = Bitmap.createBitmap(
                cacheBitmap.getWidth() + padding,
                cacheBitmap.getHeight() + padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBmp);
        // Half the padding on each side centers the copy; an odd padding such as 3 gives a 1.5 px
        // offset, so the copy is drawn at a half pixel.
        float left = padding / 2f;
        float top = padding / 2f;
        canvas.drawBitmap(cacheBitmap, left, top, new Paint());
        v.setDrawingCacheEnabled(false);
        return shadowBmp;
    }


    /**
     * Only the component's package is checked; its class name plays no part. A package that is not
     * found gives false, and otherwise the result is the application's enabled flag.
     */
    public static boolean isAppEnabled(Context context, ComponentName componentName) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(componentName.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return (appInfo != null && appInfo.enabled);
    }

    /**
     * Returns null when there are no resources or decoding fails. A tint of -1 (opaque white as
     * ARGB) returns the decoded bitmap untinted, so white itself can't be used as a tint.
     * Otherwise the original's alpha channel is painted in the tint color, which gives a
     * same-shaped silhouette in a new bitmap owned by the caller.
     */
    public static Bitmap createTintedBitmap(Resources res, int resId, int tint) {
        if (res == null) {
            return null;
        }
        Bitmap original = BitmapFactory.decodeResource(res, resId);
        if (original == null) {
            return null;
        }
        if (tint == -1) {
            return original;
        }
        Paint tintPaint = new Paint();
        tintPaint.setAntiAlias(true);
        tintPaint.setColor(tint);
        Bitmap tinted = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tinted);
        canvas.drawBitmap(original.extractAlpha(), 0f, 0f, tintPaint);
        // The decoded bitmap is recycled only on the tinted path. On the tint == -1 path it is the
        // returned value and has to stay usable.
        original.recycle();
        return tinted;
    }

}
