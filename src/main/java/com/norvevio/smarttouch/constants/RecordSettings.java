/*
 * Static accessors over PrefsUtils for recording options: resolution, bitrate, audio and profile
 * source, record button size and a profile image URI. A stored bitrate of 0 means automatic.
 * getBitrateIndex and setBitrateIndex translate between a stored bitrate and a position 0 to 4.
 * getDefaultBitrateForResolution picks a bitrate by matching the stored resolution string against
 * RESOLUTIONS by index.
 */
package com.norvevio.smarttouch.constants;

import android.content.Context;

import com.norvevio.smarttouch.util.PrefsUtils;

public class RecordSettings
{
    /**
     * Order matters: getDefaultBitrateForResolution compares against these by index, so reordering
     * changes which bitrate each resolution gets.
     */
    public static final String[] RESOLUTIONS = { "1920x1080", "1280x720", "960x540", "854x480", "640x360" };

    public static int getAudioSource(Context context)
    {
        return PrefsUtils.getInt(context, "pref_setting_audio_source", 1);
    }

    public static int getAutoBitrate(Context context)
    {
        return PrefsUtils.getIntDefault(context, "pref_setting_auto_bitrate");
    }

    public static int getBitrate(Context context)
    {
        return PrefsUtils.getInt(context, "pref_setting_bitrate", 0);
    }


    public static void setAutoBitrate(Context context, int bitrate)
    {
        PrefsUtils.putInt(context, "pref_setting_auto_bitrate", bitrate);
    }
    public static void setProfileImage(Context context, String uri)
    {
        PrefsUtils.putString(context, "KEY_SETTING_PROFILE_IMAGE", uri);
    }

    public static void setBitrate(Context context, int bitrate)
    {
        PrefsUtils.putInt(context, "pref_setting_bitrate", bitrate);
    }

    public static int getDefaultBitrateForResolution(Context context)
    {
        String resolution = getResolution(context);
        // This starting value is also the result for any string not in RESOLUTIONS; for example,
        // "800x600" gives 5529600.
        int defaultBitrate = 5529600;

        if (resolution.equals(RecordSettings.RESOLUTIONS[0]))
            defaultBitrate = 10000000;
        // This starts a new if chain, so "1920x1080" sets 10000000 above and then matches none of
        // these branches, keeping that value.
        if (resolution.equals(RecordSettings.RESOLUTIONS[1]))
            defaultBitrate = 5529600;
        else if (resolution.equals(RecordSettings.RESOLUTIONS[2]))
            defaultBitrate = 3110400;
        else if (resolution.equals(RecordSettings.RESOLUTIONS[3]))
            defaultBitrate = 2459520;
        else if (resolution.equals(RecordSettings.RESOLUTIONS[4]))
            defaultBitrate = 1382400;

        return defaultBitrate;
    }


    public static int getProfileSource(Context context)
    {
        return PrefsUtils.getInt(context, "pref_setting_profile_source", 2);
    }


    public static String getProfileImage(Context context)
    {
        return PrefsUtils.getString(context, "KEY_SETTING_PROFILE_IMAGE", null);
    }


    public static int getRecButtonSize(Context context)
    {
        return PrefsUtils.getInt(context, "pref_setting_recbutton_size", 100);
    }

    public static String getResolution(Context context)
    {
        return PrefsUtils.getString(context, "pref_setting_resolution_new", "1280x720");
    }

    public static boolean isBitrateAuto(Context context)
    {
        // True when the stored bitrate is 0 or was never written, since the default read here is
        // 0.
        return (PrefsUtils.getInt(context, "pref_setting_bitrate", 0) == 0);
    }

    public static boolean isProfileImageEnabled(Context context)
    {
        return PrefsUtils.getBoolean(context, "KEY_SETTING_PROFILE_IMAGE_ENABLE");
    }

    public static void setProfileImageEnabled(Context context, boolean enabled)
    {
        PrefsUtils.putBoolean(context, "KEY_SETTING_PROFILE_IMAGE_ENABLE", enabled);
    }


    public static void setRecButtonSize(Context context, int size)
    {
        PrefsUtils.putInt(context, "pref_setting_recbutton_size", size);
    }

    public static void setResolution(Context context, String resolution)
    {
        PrefsUtils.putString(context, "pref_setting_resolution_new", resolution);
    }


    public static void setAudioSource(Context context, int value)
    {
        PrefsUtils.putInt(context, "pref_setting_audio_source", value);
    }


    public static void setProfileSource(Context context, int value)
    {
        PrefsUtils.putInt(context, "pref_setting_profile_source", value);
    }

    public static int getBitrateIndex(Context context)
    {
        int bitrate = getBitrate(context);
        int index = 0;
        // A stored bitrate not listed here, such as 4000000, keeps index 0, the same index as
        // automatic.
        switch (bitrate)
        {
            case 0:
                index = 0;
                break;
            case 1000000:
                index = 4;
                break;
            case 3000000:
                index = 3;
                break;
            case 5000000:
                index = 2;
                break;
            case 6000000:
                index = 1;
                break;
        }
        return index;
    }

    public static void setBitrateIndex(Context context, int index)
    {
        int bitrate = 0;
        // Any index outside 1..4 stores 0, meaning automatic. Round trip: setBitrateIndex(2)
        // stores 5000000, and getBitrateIndex then returns 2.
        switch (index)
        {
            case 1:
                bitrate = 6000000;
                break;
            case 2:
                bitrate = 5000000;
                break;
            case 3:
                bitrate = 3000000;
                break;
            case 4:
                bitrate = 1000000;
                break;
        }
        PrefsUtils.putInt(context, "pref_setting_bitrate", bitrate);
    }
}
