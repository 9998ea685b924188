/*
 * Reads and writes typed values in the app's default SharedPreferences, plus device helpers for
 * the external cache directory, call state and file existence. Getters fall back to the caller's
 * default when a NullPointerException occurs, such as for a null context. The Int, String, Boolean
 * and Float setters share putValue, which picks the editor method by the boxed runtime type and
 * saves with apply. A string list is stored as one JSON array string under a single key:
 * putStringList writes it and getStringList parses it back.
 */
package com.norvevio.smarttouch.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("NewApi")
public class PrefsUtils {

    public static float getFloat(Context context, String key, float defaultValue) {
        float val;
        try {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            // Only NullPointerException is caught; if a value of another type is stored under this
            // key, SharedPreferences still throws ClassCastException.
            val = preference.getFloat(key, defaultValue);
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
            val = defaultValue;
        }
        return val;
    }

    public static boolean isFirstLaunch(Context context) {
        // Reads true until clearFirstLaunch has written false.
        return getBoolean(context, "key_first_time_launch", true);
    }

    public static void clearFirstLaunch(Context context) {
        putBoolean(context, "key_first_time_launch", false);
    }

    public static int getIntDefault(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int val;
        try {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            val = preference.getInt(key, defaultValue);
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
            val = defaultValue;
        }
        return val;
    }

    public static void putString(Context context, String key, String val) {
        putValue(context, key, val);
    }

    public static void putBoolean(Context context, String key, boolean val) {
        putValue(context, key, val);
    }

    public static void putFloat(Context context, String key, float val) {
        putValue(context, key, val);
    }

    public static void putInt(Context context, String key, int val) {
        putValue(context, key, val);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        String val;
        try {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            val = preference.getString(key, defaultValue);
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
            val = defaultValue;
        }
        return val;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean val;
        try {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
            val = preference.getBoolean(key, defaultValue);
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
            val = defaultValue;
        }
        return val;
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    private static void putValue(Context context, String key, Object value) {
        // With a null context every put is a silent no-op.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The put wrappers autobox their argument, so this instanceof chain selects the matching
        // editor method; Long is accepted here as well.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            throw new IllegalArgumentException("Not supported data type");
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting failure.
        editor.apply();
    }

    public static void putStringList(Context context, String key, ArrayList<String> values) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String result = null;
        // An empty list stores a null string, which SharedPreferences treats as removing the key,
        // so getStringList then returns an empty list. A list of a and b is stored as the JSON
        // text ["a","b"].
        if (!values.isEmpty()) {
            JSONArray json = new JSONArray();
            for (int i = 0, j = values.size(); i < j; i++) {
                json.put(values.get(i));
            }
            result = json.toString();
        }
        editor.putString(key, result);
        editor.apply();
    }

    public static ArrayList<String> getStringList(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key and malformed JSON both yield an empty list; a parse error is printed, not
        // thrown.
        String con = prefs.getString(key, null);
        ArrayList<String> values = new ArrayList<String>();
        if (con != null) {
            try {
                JSONArray json = new JSONArray(con);
                for (int i = 0, j = json.length(); i < j; i++) {
                    values.add(json.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    public static File getExternalCacheDirectory(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable, so the fallback
        // builds the conventional Android/data/<package>/cache path by hand.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache/";
            dir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean isPhoneInCall(Context context) {
        TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as being in a call; only idle returns false.
        if (tmanager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return true;
        }
        return false;
    }

    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file != null && file.exists();
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The key is removed in memory at once and on disk asynchronously; removing a missing key
        // does nothing.
        editor.remove(key);
        editor.apply();
    }
}
