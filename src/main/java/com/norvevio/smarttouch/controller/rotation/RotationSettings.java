/*
 * Static helpers over the system rotation settings. The locked user rotation is read with a
 * default of 0. The accelerometer auto-rotation switch is written as 1 or 0 and counts as enabled
 * only when it reads exactly 1.
 */
package com.norvevio.smarttouch.controller.rotation;

import android.content.Context;
import android.provider.Settings;

import com.norvevio.smarttouch.util.WriteSettingsPermission;

public class RotationSettings {

    public static int getUserRotation(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.USER_ROTATION, 0);
    }

    public static void setUserRotation(Context context, int rotation) {
        // Writes happen only when WriteSettingsPermission reports permission; otherwise nothing is
        // written and a permission request is started instead.
        if (WriteSettingsPermission.hasPermission(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, rotation);
        } else {
            WriteSettingsPermission.requestPermission(context);
        }
    }

    public static void setAutoRotation(Context context, boolean isEnabled) {
        // Without permission the switch keeps its current value and only the request is started.
        if (WriteSettingsPermission.hasPermission(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, isEnabled ? 1 : 0);
        } else {
            WriteSettingsPermission.requestPermission(context);
        }
    }

    public static boolean isAutoRotationEnabled(Context context) {
        // A missing setting is logged and leaves result at 0, so auto-rotation is reported as
        // disabled.
        int result = 0;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result == 1;
    }
}
