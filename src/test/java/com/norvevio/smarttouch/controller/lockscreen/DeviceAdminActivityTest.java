/*
 * Drives DeviceAdminActivity through the device-admin request. Its button asks the system to add
 * SmartTouchDeviceAdminReceiver as an admin, and the result of that request decides whether the
 * screen is locked before the activity finishes.
 */
package com.norvevio.smarttouch.controller.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norvevio.smarttouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminActivityTest {

    /**
     * Clicks the button and returns the request that was started for a result, so each test can
     * answer it with its own result code.
     */
    private Intent askForTheAdmin(DeviceAdminActivity activity) {
        activity.findViewById(R.id.btn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        return request;
    }

    @Test
    public void grantingTheAdminLocksTheScreen() {
        DeviceAdminActivity activity = Robolectric.buildActivity(DeviceAdminActivity.class).setup().get();
        Intent request = askForTheAdmin(activity);
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(SmartTouchDeviceAdminReceiver.class.getName(), admin.getClassName());

        // The admin is made active before the result comes back, so the lock on the OK result runs
        // as it would once the user has granted the admin.
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        // An OK result locks the screen, seen here through the keyguard, and closes the activity.
        assertTrue(((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingTheAdminOnlyCloses() {
        DeviceAdminActivity activity = Robolectric.buildActivity(DeviceAdminActivity.class).setup().get();
        shadowOf(activity).receiveResult(askForTheAdmin(activity), Activity.RESULT_CANCELED, null);

        // A cancelled request leaves the screen unlocked but still closes the activity.
        assertFalse(((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }
}
