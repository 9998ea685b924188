/*
 * Resolves icons for apps and legacy launcher shortcuts, and starts activities on their behalf.
 * getShortcutIcon tries the intent's bitmap, then its icon resource, then the owning package's
 * application icon. getAppIcon picks a density-specific icon, a component icon or the application
 * icon. On Android O and later, adaptive icons from either path go through validateAdaptiveIcon,
 * which turns an icon missing a layer into null. launchShortcut starts a LaunchItem either as an
 * explicit launcher component or as an intent unpacked from a Base64 parcel, and shows a toast and
 * returns false when the start fails.
 */
package com.norvevio.smarttouch.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;
import android.widget.Toast;

import com.norvevio.smarttouch.home.MainActivity;
import com.norvevio.smarttouch.home.actions.ActionSettingsActivity;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.model.action.LaunchItem;

public class ShortcutHelper {
    public static Drawable getShortcutIcon(Context context, Intent intent){
        // A bitmap extra takes precedence; the resource extra is read only when no bitmap was
        // sent.
        Bitmap bitmap = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Drawable res = null;
        if (bitmap == null){
            Intent.ShortcutIconResource shortcutIconResource = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (shortcutIconResource != null) {
                try {
                    Resources resources = context.getPackageManager().getResourcesForApplication(shortcutIconResource.packageName);
                    // getIdentifier returns 0 for an unknown name, and loading id 0 throws
                    // Resources.NotFoundException, which is caught below and leaves res null.
                    int id = resources.getIdentifier(shortcutIconResource.resourceName, "drawable", shortcutIconResource.packageName);
                    // The id is looked up in the shortcut package's Resources but loaded through
                    // context, so it only resolves if that context can reach the same
                    // resource id.
                    res = ContextCompat.getDrawable(context, id);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }else {
            res =  new BitmapDrawable(context.getResources(), bitmap);
        }
        // Also reached when the bitmap or resource lookup failed, so the application icon is the
        // last fallback.
        if (res == null) {
            Intent.ShortcutIconResource shortcutIconResource = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // The package comes from the icon resource when there is one, otherwise from a plain
            // "EXTRA_PACKAGE_NAME" string extra.
            String packageName = shortcutIconResource != null ? shortcutIconResource.packageName : intent.getStringExtra("EXTRA_PACKAGE_NAME");
            try {
                final PackageManager packageManager = context.getPackageManager();
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    res = ai.loadIcon(packageManager);
                    if (res != null && res instanceof AdaptiveIconDrawable) {
                        // An adaptive icon without both layers becomes null here, so this method
                        // can still return null.
                        res = validateAdaptiveIcon((AdaptiveIconDrawable) res);
                    }
                } else {
                    res = ai.loadIcon(packageManager);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static Drawable getAppIcon(final PackageManager packageManager, final ComponentInfo info, int iconDpi) {
        Drawable result = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(info.packageName, 0);
            if (applicationInfo != null) {
                // -1 means no specific density; any other value loads the icon resource at that
                // dpi from the package's own Resources.
                if (iconDpi != -1) {
                    result = ShortcutHelper.loadIconFromResources(packageManager, info, iconDpi);
                } else if (info.getIconResource() != applicationInfo.icon) {
                    result = info.loadIcon(packageManager);
                } else {
                    result = packageManager.getApplicationIcon(info.packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException error) {
            Logger.error(error.toString());
        } catch (OutOfMemoryError outofMemoryError) {
            Logger.error(outofMemoryError.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (result != null && result instanceof AdaptiveIconDrawable) {
                result = ShortcutHelper.validateAdaptiveIcon((AdaptiveIconDrawable)result);
            }
        }
        return result;
    }

    public static Drawable validateAdaptiveIcon(AdaptiveIconDrawable icon) {
        try {
            // Both layers must be present; a NullPointerException while reading them is logged and
            // also yields null.
            if (icon.getBackground() != null && icon.getForeground() != null) {
                return icon;
            }
        } catch (NullPointerException e) {
            Logger.error("getAppIconDrawableO can't get resources" + e.getMessage());
        }
        return null;
    }

    public static void startSettingsActivity(Context context) {
        Intent intent = new Intent(context, ActionSettingsActivity.class);
        intent.putExtra("from", "start_from_cmd");
        // NEW_TASK allows the start from a non-Activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean launchShortcut(Context context, LaunchItem item){
        String packageName = item.packageName;
        String className = item.className;
        String error;
        // kind 0 launches an installed activity and kind 2 a stored shortcut intent; any other
        // kind returns false without trying.
        if (item.kind == 0) {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));
            // Clearing the package restriction leaves the explicit component alone to select the
            // target.
            intent.setPackage(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the app already has a task, it is brought forward in its launch state, as when it
            // is started from the home screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                context.startActivity(intent);
                return true;
            } catch (android.content.ActivityNotFoundException e) {
                error = "Error: ";
                Toast.makeText(context, error + e.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            } catch (SecurityException ex) {
                error = "Error: ";
                Toast.makeText(context, error + ex.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (item.kind != 2) {
            return false;
        }
        // item.data holds a marshalled Bundle encoded in Base64 with the DEFAULT flags.
        byte[] bytes = Base64.decode(item.data, 0);
        Bundle bundle = new Bundle();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end, so it is rewound before the Bundle is
        // read.
        parcel.setDataPosition(0);
        bundle.readFromParcel(parcel);
        Intent intent = (Intent)bundle.get(Intent.EXTRA_SHORTCUT_INTENT);
        // Any intent whose URI text contains the ACTION_CALL string is switched to ACTION_VIEW, so
        // the call is not placed directly, which ACTION_CALL does and which needs the CALL_PHONE
        // permission.
        boolean isCall = intent.toUri(0).contains(Intent.ACTION_CALL);
        if (isCall) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        // setFlags replaces any flags stored with the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            error = "Error: ";
            Toast.makeText(context, error + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        } catch (SecurityException ex) {
            error = "Error: ";
            Toast.makeText(context, error + ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Returns true whenever the package manager knows the package; GET_ACTIVITIES only
            // widens what is fetched, not the result.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException notFoundException) {
            return false;
        }
    }

    private static Drawable loadIconFromResources(PackageManager packageManager, ComponentInfo info, final int iconDpi) {
        if (info == null) {
            return null;
        }
        try {
            //load resources from PackageName
            Resources resources = packageManager.getResourcesForApplication(info.packageName);
            // getIconResource gives the component's icon id, or the application's if the component
            // has none, and the null theme loads it unthemed.
            return ResourcesCompat.getDrawableForDensity(resources,
                    info.getIconResource(),
                    iconDpi, null);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("NameNotFoundException can't get resources : " + info.packageName);
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            Logger.error("Resources.NotFoundException can't get resources : " + info.packageName);
            e.printStackTrace();
        }
        return null;
    }

    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK allows the start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
