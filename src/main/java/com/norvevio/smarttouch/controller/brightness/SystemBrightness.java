/*
 * Static helpers that read and write the screen brightness and brightness mode in Settings.System.
 * Reads fall back to a value rather than throw. Writes only go through when
 * WriteSettingsPermission grants them; otherwise they ask for that permission and leave the
 * setting unchanged.
 */
package com.norvevio.smarttouch.controller.brightness;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.norvevio.smarttouch.util.WriteSettingsPermission;

public class SystemBrightness {

    // Brightness
    public static int readBrightness (ContentResolver contentResolver, boolean autoMode) {
        // Returns the stored 0..255 value, 100 when the setting is missing, and 0 if the read
        // throws.
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brightness;
    }

    public static void setManualMode (Context context) {
        // Writes require the permission checked by WriteSettingsPermission; without it the request
        // is raised and the value is not written.
        if (WriteSettingsPermission.hasPermission(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } else {
            WriteSettingsPermission.requestPermission(context);
        }
    }

    public static void writeBrightness (Context context, int brightness) {
        if (WriteSettingsPermission.hasPermission(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        } else {
            WriteSettingsPermission.requestPermission(context);
        }
    }

    public static boolean isAutoMode (ContentResolver contentResolver) {
        try {
            // This getInt overload has no default and throws SettingNotFoundException when the
            // setting is missing. That case is reported as not automatic.
            int current = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            return current == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setAutoMode (Context context) {
        if (WriteSettingsPermission.hasPermission(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } else {
            WriteSettingsPermission.requestPermission(context);
        }
    }
}
