/*
 * Provides static helpers over Android runtime permissions for the requester classes. The grant
 * checks treat every permission as granted below API 23, and WRITE_EXTERNAL_STORAGE as granted
 * from API 33. getDeniedPermissions filters a list down to the missing permissions, and
 * isGrantResultsAllGranted reads the system's result array. The label and icon lookups resolve a
 * permission's group through PackageManager and return null when the name is unknown.
 * openAppSettings closes system dialogs and opens this app's details page in a new task.
 */
package com.norvevio.smarttouch.permisson.request;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtil {
    /**
     * Jump to the settings page for authorization
     */
    public static void openAppSettings(Context context) {
        if (context == null) {
            return;
        }

        final String packageUrlScheme = "package:";
        // Closes open system dialogs, such as the notification shade, before the settings page
        // opens.
        Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeIntent);
        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        //NEW TASK AND EXCLUDE FROM RECENTS
        appDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        appDetailsIntent.setData(Uri.parse(packageUrlScheme + context.getPackageName()));
        try {
            context.startActivity(appDetailsIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回对应权限是否已经授权了
     *
     * @return true 权限已被允许, false则相反
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // Runtime permissions exist only from API 23; below that, permissions are granted at
        // install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // From API 33 no app is granted storage writes, and the app needs none for its own media.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return true;
        }
        // A null context is reported as not granted.
        return context != null && ContextCompat.checkSelfPermission(context,
                permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断是否全部权限都满足,满足返回true
     *
     * @param context     当前传入的activity
     * @param permissions 当前判断的权限组
     * @return 返回布尔值, 判断是否全部权限都授予
     */
    public static boolean areAllPermissionsGranted(Context context, String[] permissions) {
        // An empty array is reported as all granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) return false;
        }
        return true;
    }

    /**
     * 判断是否全部权限都满足,满足返回true
     *
     * @param grantResults 权限选项类型
     * @return 返回布尔值, 判断是否全部权限都授予
     */
    public static boolean isGrantResultsAllGranted(int[] grantResults) {
        // An empty array gives false, unlike areAllPermissionsGranted, which gives true for an
        // empty array.
        if (grantResults.length < 1) return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static String[] getDeniedPermissions(Activity context, String[] permissions) {
        // Returns null, never an empty array, both here and when nothing is denied; callers must
        // check for null. Example: {CAMERA, WRITE_EXTERNAL_STORAGE} on API 33 with CAMERA denied
        // gives {CAMERA}.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.size() == 0) return null;
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * 通过权限信息得到权限组的名称
     *
     * @param context 这里传入当前Activity
     * @param permission 获取单个权限
     * @return 权限组的名称
     */
    public static String getPermissionGroupLabel(Context context, final String permission) {

        try {
            PackageManager pm = context.getPackageManager();
            // Resolves the permission's group, then the group's label; an unknown permission or
            // group throws NameNotFoundException, which yields null.
            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            // return the group's label
            return context.getResources().getString(permissionGroupInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the group's icon through the same two lookups, or null when either name is unknown.
     */
    public static Drawable getPermissionGroupIcon(final Context context, final String permission) {

        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            // get the group icon
            return permissionGroupInfo.loadIcon(pm);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
