/*
 * Locks the screen at once through DevicePolicyManager when SmartTouchDeviceAdminReceiver is an
 * active admin. Otherwise it starts DeviceAdminActivity to ask for that right, and that activity
 * calls lockIfAdminActive again once the user accepts.
 */
package com.norvevio.smarttouch.controller.lockscreen;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ScreenLocker {


    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public ScreenLocker(Context context) {
        this.context = context;

    }

    private void lockScreenNow() {
        devicePolicyManager.lockNow();

    }

    public void lockIfAdminActive() {
        // The manager and component are looked up on every call, and lockScreenNow relies on them
        // being set here first.
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, SmartTouchDeviceAdminReceiver.class);

        if (devicePolicyManager.isAdminActive(adminComponent)) {
            lockScreenNow();
        } else {
            Intent intent = new Intent(context, DeviceAdminActivity.class);
            // NEW_TASK is needed because the stored context need not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
