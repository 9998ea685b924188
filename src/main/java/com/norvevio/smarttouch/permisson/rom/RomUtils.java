/*
 * Identifies the vendor ROM by reading system properties through the getprop command, and caches
 * the result in static fields. The first isRom call probes vendor properties in a fixed order, and
 * the first non-empty value decides the name. With none set, it checks Build.DISPLAY for "FLYME"
 * and otherwise falls back to the upper-cased manufacturer. Each is* helper compares the cached
 * name with one constant.
 */
package com.norvevio.smarttouch.permisson.rom;

import android.os.Build;
import android.text.TextUtils;

import com.norvevio.smarttouch.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RomUtils {

    /**
     * Null until the first isRom call; romVersion keeps the property value that matched, or
     * Build.UNKNOWN in the manufacturer fallback.
     */
    private static String romName;
    private static String romVersion;

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    public static boolean isRom(String rom) {
        /**
         * detect existing ROM type
         */
        if (romName == null) {
            // Order matters: a device that sets several of these properties is named after the
            // first one found.
            if (!TextUtils.isEmpty(romVersion = getSystemProperty("ro.miui.ui.version.name"))) {
                romName = "MIUI";
            } else if (!TextUtils.isEmpty(romVersion = getSystemProperty("ro.build.version.emui"))) {
                romName = "EMUI";
            } else if (!TextUtils.isEmpty(romVersion = getSystemProperty("ro.build.version.opporom"))) {
                romName = "OPPO";
            } else if (!TextUtils.isEmpty(romVersion = getSystemProperty("ro.vivo.os.version"))) {
                romName = "VIVO";
            }else if(!TextUtils.isEmpty(romVersion = getSystemProperty("ro.smartisan.version"))) {
                romName = "SMARTISAN";
            }else {
                romVersion = Build.DISPLAY;
                if (romVersion.toUpperCase().contains("FLYME")) {
                    romName = "FLYME";
                } else {
                    romVersion = Build.UNKNOWN;
                    // The manufacturer fallback is the only path that can yield names such as
                    // "QIKU" or "360", which isQikuOr360 checks.
                    romName = Build.MANUFACTURER.toUpperCase();
                }
            }
        }
        // Exact, case-sensitive match against upper-case names.
        return romName.equals(rom);
    }

    /**
     * Runs getprop and returns the first output line; an unset property gives an empty or null
     * line, both treated as absent by isRom. An IOException is logged and returns null.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            // Closed again in finally; closing twice is harmless.
            input.close();
        } catch (IOException ex) {
            Logger.error("Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closes the process's streams and ends it if getprop is still running.
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }

    public static boolean isMiui() {
        return isRom("MIUI");
    }

    public static boolean isVivo() {
        return isRom("VIVO");
    }

    public static boolean isOppo() {
        return isRom("OPPO");
    }

    public static boolean isFlyme() {
        return isRom("FLYME");
    }

    /**
     * Matches either name, since both come only from the manufacturer fallback.
     */
    public static boolean isQikuOr360() {
        return isRom("QIKU") || isRom("360");
    }

    public static boolean isSmartisan() {
        return isRom("SMARTISAN");
    }
}
