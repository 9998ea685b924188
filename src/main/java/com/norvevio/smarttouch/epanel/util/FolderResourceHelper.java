/*
 * Maps a folder color index from 0 to 4 either to a folder icon drawable resource or to a resolved
 * color value. Both methods use the same index order, so index 2 gives the green icon and the
 * green picker color.
 */
package com.norvevio.smarttouch.epanel.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.norvevio.smarttouch.R;

public class FolderResourceHelper {

    /**
     * Resource id 0 is never a valid drawable, and it comes back for any index outside 0 to 4, for
     * example -1 or 5, so callers have to check for it before loading the icon.
     */
    public static int getFolderIconRes(int index) {
        int iconRes;
        switch (index) {
            case 0:
                iconRes = R.drawable.homescreen_ic_folder_default;
                break;
            case 1:
                iconRes = R.drawable.homescreen_ic_folder_blue;
                break;
            case 2:
                iconRes = R.drawable.homescreen_ic_folder_green;
                break;
            case 3:
                iconRes = R.drawable.homescreen_ic_folder_orange;
                break;
            case 4:
                iconRes = R.drawable.homescreen_ic_folder_yellow;
                break;
            default:
                iconRes = 0;
        }
        return iconRes;
    }

    /**
     * The color resource is resolved through the context, so the returned int is an ARGB color
     * value, not a resource id.
     */
    public static int getFolderColor(Context context, int index) {
        int color;
        int colorRes;

        switch (index) {
            case 0:
                colorRes = R.color.folder_colorPicker_color_gray;
                break;
            case 1:
                colorRes = R.color.folder_colorPicker_color_blue;
                break;
            case 2:
                colorRes = R.color.folder_colorPicker_color_green;
                break;
            case 3:
                colorRes = R.color.folder_colorPicker_color_orange;
                break;
            case 4:
                colorRes = R.color.folder_colorPicker_color_yellow;
                break;
            // Returns early because colorRes is never assigned on this path; the value 0 is a
            // fully transparent color.
            default:
                color = 0;
                return  color;
        }
        // The context is touched only here, on the in-range path; an out-of-range index returns
        // before any lookup.
        color = ContextCompat.getColor(context, colorRes);
        return color;

    }
}
