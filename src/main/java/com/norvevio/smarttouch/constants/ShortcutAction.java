/*
 * Enumerates the actions a shortcut can trigger. Each constant carries a numeric id plus a label
 * string resource, a ripple drawable resource and an icon drawable resource. Ids run from 1 to 27
 * in declaration order, and each one is distinct. fromId looks constants up by this id rather than
 * by ordinal, so the id, not the position in the list, is the value to keep stable when constants
 * are added or reordered.
 */
package com.norvevio.smarttouch.constants;

import com.norvevio.smarttouch.R;

public enum ShortcutAction {
    /**
     * Each constructor call takes, in order: the id, the label string, the ripple drawable and the
     * icon drawable.
     */
    ACTION_BACK_KEY(1, R.string.ST_BODY_BACK, R.drawable.drawable_back_ripple, R.drawable.st_tools_back),
    ACTION_HOME_KEY(2, R.string.ST_BODY_HOME, R.drawable.drawable_home_ripple, R.drawable.st_tools_home),
    ACTION_POWER_KEY(3, R.string.ST_BODY_POWER, R.drawable.drawable_power_ripple, R.drawable.st_tools_power),
    ACTION_LOCKSCREEN_KEY(4, R.string.ST_BODY_LOCKSCREEN, R.drawable.drawable_lockscreen_ripple, R.drawable.st_tools_lockscreen),
    ACTION_SCREEN_SHOT(5, R.string.ST_BODY_SCREENSHOT, R.drawable.drawable_screenshot_ripple, R.drawable.st_tools_screenshot),
    ACTION_RECORDING_KEY(6, R.string.ST_BODY_RECORD, R.drawable.drawable_rec_ripple, R.drawable.st_tools_rec),
    ACTION_RECENT_KEY(7, R.string.ST_BODY_RECENT, R.drawable.drawable_recent_ripple, R.drawable.st_tools_recent),
    ACTION_NOTIFICATION_KEY(8, R.string.ST_BODY_NOTIFICATION, R.drawable.drawable_notification_ripple, R.drawable.st_tools_notification),
    ACTION_LOCATION_ST(9, R.string.ST_BODY_LOCATION, R.drawable.drawable_location_ripple, R.drawable.st_tools_location_on),
    ACTION_WIFI_ST(10, R.string.ST_BODY_WIFI, R.drawable.drawable_wifi_ripple, R.drawable.st_tools_wifi_on),
    ACTION_AIRPLANE_ST(11, R.string.ST_BODY_AIRPLANE, R.drawable.drawable_airplane_ripple, R.drawable.st_tools_airplane_on),
    ACTION_BLUETOOTH_ST(12, R.string.ST_BODY_BLUETOOTH, R.drawable.drawable_bluetooth_ripple, R.drawable.st_tools_bluetooth_on),
    ACTION_FLASHLIGHT_ST(13, R.string.ST_BODY_FLASHLIGHT, R.drawable.drawable_flashlight_ripple, R.drawable.st_tools_flashlight_on),
    ACTION_DATA_ST(14, R.string.ST_BODY_DATA, R.drawable.drawable_data_ripple, R.drawable.st_tools_data),
    ACTION_SOUND_ST(15, R.string.ST_BODY_SOUND, R.drawable.drawable_sound_ripple, R.drawable.st_tools_sound_control),
    ACTION_VOLUME_UP_ST(16, R.string.ST_BODY_VOLUME_UP, R.drawable.drawable_volume_up_ripple, R.drawable.st_tools_volume_up),
    ACTION_VOLUME_DOWN_ST(17, R.string.ST_BODY_VOLUME_DOWN, R.drawable.drawable_volume_down_ripple, R.drawable.st_tools_volume_down),
    ACTION_SOUND_MODE_ST(18, R.string.ST_BODY_SOUND_MODE, R.drawable.drawable_soundmode_ripple, R.drawable.st_tools_soundmode_normal),
    ACTION_BRIGHTNESS_ST(19, R.string.ST_BODY_BRIGHTNESS, R.drawable.drawable_brightness_ripple, R.drawable.st_tools_brightness),
    ACTION_FAV_APP_KEY(20, R.string.ST_BODY_FAV_APP, R.drawable.drawable_apps_ripple, R.drawable.st_tools_app),
    ACTION_SETTING_KEY(21, R.string.ST_BODY_SETTINGS, R.drawable.drawable_settings_ripple, R.drawable.st_tools_settings),
    ACTION_ROTATE_ST(22, R.string.ST_BODY_AUTOROTATE, R.drawable.drawable_rotate_ripple, R.drawable.st_tools_rotate_on),
    ACTION_RAM_CLEAN_ST(23, R.string.ST_BODY_RAM_CLEAN, R.drawable.drawable_ram_clean_ripple, R.drawable.st_tools_ram_clean),
    ACTION_SCREEN_ROTATE_ST(24, R.string.ST_BODY_SCREEN_ROTATE, R.drawable.drawable_screen_rotation_ripple, R.drawable.st_tools_screen_rotation),
    ACTION_TOUCH_LOCK_ST(25, R.string.ST_BODY_TOUCH_LOCK, R.drawable.drawable_key_lock_ripple, R.drawable.st_tools_keylock_on),
    ACTION_HOTSPOT_ST(26, R.string.ST_BODY_KEY_HOTSPOT, R.drawable.drawable_access_point_ripple, R.drawable.st_tools_ap_on),
    ACTION_SOS_SIGNAL(27, R.string.ST_BODY_SOS, R.drawable.drawable_sos_signal_ripple, R.drawable.st_tools_sos_on);

    /**
     * The key that fromId matches on; it is independent of ordinal(), which only happens to equal
     * id - 1 for the current order.
     */
    private final int id;
    /**
     * Android resource ids, which the caller turns into text or drawables through a Context.
     */
    private final int labelResId;
    private final int rippleResId;
    private final int iconResId;

    ShortcutAction(int id, int labelResId, int rippleResId, int iconResId) {
        this.id = id;
        this.labelResId = labelResId;
        this.rippleResId = rippleResId;
        this.iconResId = iconResId;
    }

    /**
     * A linear scan over values(), which builds a new array on each call. An unknown id such as 0
     * or 28 returns null, so callers must check for null before use.
     */
    public static ShortcutAction fromId(int id) {
        for (ShortcutAction action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getRippleResId() {
        return rippleResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
