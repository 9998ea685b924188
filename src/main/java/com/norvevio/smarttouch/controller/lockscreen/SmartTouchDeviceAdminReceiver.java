package com.norvevio.smarttouch.controller.lockscreen;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the app lock the screen (res/xml/device_admin.xml: force-lock).
 */
public class SmartTouchDeviceAdminReceiver extends DeviceAdminReceiver {
}
