/*
 * Runs the circle-menu actions through the floating service under Robolectric. A test stores a
 * shortcut list, sends command 1004 through the shared FloatingHarness to show the bubble, and
 * clicks an item by its id. It then checks the system effect through Robolectric shadows: started
 * intents, global accessibility actions, settings values, torch, audio and toasts. Helpers set up
 * conditions that some actions check first, such as a connected accessibility service, a camera
 * with a flash or a baseline brightness. Two custom shadows record what the service did, one for
 * the status bar panel and one for memory figures. Many tests also assert that afterwards the menu
 * root is gone and the bubble window is visible again.
 */
package com.norvevio.smarttouch.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.StatusBarManager;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.controller.accessibility.AccessibilityHintActivity;
import com.norvevio.smarttouch.controller.accessibility.KeyAccessibilityService;
import com.norvevio.smarttouch.controller.lockscreen.DeviceAdminActivity;
import com.norvevio.smarttouch.controller.lockscreen.SmartTouchDeviceAdminReceiver;
import com.norvevio.smarttouch.controller.recording.RecordingActivity;
import com.norvevio.smarttouch.controller.screenshot.ScreenshotActivity;
import com.norvevio.smarttouch.controller.torch.DistressSignalManager;
import com.norvevio.smarttouch.controller.torch.DistressSignalService;
import com.norvevio.smarttouch.controller.torch.TorchController;
import com.norvevio.smarttouch.epanel.EPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Each circle-menu action, clicked in the menu the service shows. */
@RunWith(RobolectricTestRunner.class)
public class FloatingMenuActionsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own harness.
     */
    private final FloatingHarness h = new FloatingHarness();

    /**
     * Saves one entry per id, each built as "1;;;;" followed by the id, then sends command 1004 so
     * the service shows the bubble with that list.
     */
    private void menuWith(String... actionIds) {
        ArrayList<String> items = new ArrayList<>();
        for (String id : actionIds) items.add("1;;;;" + id);
        new ShortcutList(h.app).setShortcuts(items);
        h.command(1004);
    }

    /**
     * Names the next activity the app started by its action, or by its component's class name when
     * the intent has no action, and fails if nothing was started. The hint screen, for example, is
     * started by an explicit intent, so its class name comes back.
     */
    private String startedAction() {
        Intent started = h.nextActivity();
        assertNotNull(started);
        return started.getAction() != null ? started.getAction() : started.getComponent().getClassName();
    }

    /**
     * The menu counts as closed when the root window is GONE and the bubble window is VISIBLE
     * again.
     */
    private void assertMenuClosed() {
        assertEquals(View.GONE, h.root().getVisibility());
        assertEquals(View.VISIBLE, h.bubbleWindow().getVisibility());
    }

    /**
     * Makes the app's own accessibility service appear enabled. The AccessibilityServiceInfo gets
     * a ResolveInfo whose package is this app, set through reflection because the field has no
     * public setter, and the shadow's enabled list holds only that entry. The service is then
     * created, and its protected onServiceConnected is called by reflection, as the system would
     * after binding. Tests that skip this see the service as off.
     */
    private KeyAccessibilityService connectAccessibility() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = h.app.getPackageName();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf((AccessibilityManager) h.app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        KeyAccessibilityService service = Robolectric.buildService(KeyAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /**
     * Reads, in order, the global actions the service performed, from Robolectric's
     * ShadowAccessibilityService.
     */
    private java.util.List<Integer> globalActions(KeyAccessibilityService service) {
        return ((ShadowAccessibilityService) Shadow.extract(service)).getGlobalActionsPerformed();
    }

    /**
     * Without connectAccessibility the back action cannot run, so the hint activity opens and the
     * menu still closes.
     */
    @Test
    public void backWithoutTheAccessibilityServiceShowsTheHint() {
        menuWith("1");
        h.click("1");
        assertEquals(AccessibilityHintActivity.class.getName(), startedAction());
        assertMenuClosed();
    }

    /**
     * With the service connected, exactly one GLOBAL_ACTION_BACK is recorded, which shows that the
     * click reached the connected instance.
     */
    @Test
    public void backRunsTheGlobalBackAction() {
        KeyAccessibilityService service = connectAccessibility();
        menuWith("1");
        h.click("1");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), globalActions(service));
    }

    @Test
    public void powerOpensThePowerDialog() {
        KeyAccessibilityService service = connectAccessibility();
        menuWith("3");
        h.click("3");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), globalActions(service));
        assertMenuClosed();
    }

    @Test
    public void recentsOpensTheRecentApps() {
        KeyAccessibilityService service = connectAccessibility();
        menuWith("7");
        h.click("7");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS), globalActions(service));
        assertMenuClosed();
    }

    /** The status bar's panel, which the notifications action opens. */
    @Implements(StatusBarManager.class)
    public static class ShadowShade {
        /**
         * Static so the test can read it after the service's own StatusBarManager call; it
         * outlives a single test, so the test resets it first.
         */
        static boolean expanded;

        @Implementation
        protected void expandNotificationsPanel() {
            expanded = true;
        }
    }

    @Test
    @Config(shadows = ShadowShade.class)
    public void notificationsOpensTheNotificationShade() {
        // Reset because the static flag may still be true from an earlier test in the same JVM.
        ShadowShade.expanded = false;
        menuWith("8");
        h.click("8");
        assertTrue(ShadowShade.expanded);
        assertMenuClosed();
    }

    @Test
    public void homeGoesToTheHomeScreen() {
        menuWith("2");
        h.click("2");
        Intent started = h.nextActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertMenuClosed();
    }

    @Test
    public void lockScreenAsksForTheAdminFirstThenLocks() {
        // With no active device admin, the first click asks for one by opening DeviceAdminActivity
        // instead of locking.
        menuWith("4");
        h.click("4");
        assertEquals(DeviceAdminActivity.class.getName(), startedAction());

        // Once the receiver is an active admin, the same action locks, and the assertion reads
        // that lock through KeyguardManager.
        shadowOf((DevicePolicyManager) h.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(h.app, SmartTouchDeviceAdminReceiver.class));
        h.click("4");
        assertTrue(((KeyguardManager) h.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void screenshotHidesTheMenuAndStartsTheCapture() {
        // Registers 100000 blocks, with 50000 free and 50000 available, for the external storage
        // directory, so the capture's free-space check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        menuWith("5");
        h.click("5");
        assertEquals(ScreenshotActivity.class.getName(), startedAction());
        // Both floating windows are removed, not just hidden, when the capture activity starts.
        assertTrue(h.windows().isEmpty());
    }

    @Test
    public void screenshotWithFullStorageSaysSo() {
        // Only 10 available blocks: the action shows the storage toast and starts nothing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
        menuWith("5");
        h.click("5");
        assertEquals(h.app.getString(R.string.ST_POP_UNABLE_TO_CAPTURE_THE_SCREEN_DELETE_SOME_FILES_AND_TRY_AGAIN),
                ShadowToast.getTextOfLatestToast());
        assertNull(h.nextActivity());
    }

    @Test
    public void recordWithoutPermissionsOpensTheAppSettings() {
        // RECORD_AUDIO is not granted here, so the app's details settings open instead of the
        // recorder.
        menuWith("6");
        h.click("6");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedAction());
        assertMenuClosed();
    }

    @Test
    public void recordHidesTheMenuAndStartsTheRecording() {
        // With RECORD_AUDIO granted, the action starts RecordingActivity, and, as with the
        // screenshot, every floating window is removed.
        shadowOf(h.app).grantPermissions("android.permission.RECORD_AUDIO");
        menuWith("6");
        h.click("6");
        assertEquals(RecordingActivity.class.getName(), startedAction());
        assertTrue(h.windows().isEmpty());
    }

    @Test
    public void settingsActionsOpenTheirSettingsScreens() {
        // One menu holds five items clicked in turn, and each click is matched against the next
        // started intent, so the clicks and assertions must stay paired in this order.
        menuWith("9", "11", "14", "15", "21");
        h.click("9");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", startedAction());
        h.click("11");
        assertEquals("android.settings.AIRPLANE_MODE_SETTINGS", startedAction());
        h.click("14");
        // The data usage screen is started by explicit component with no action, so startedAction
        // returns its class name.
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", startedAction());
        h.click("15");
        assertEquals("android.settings.SOUND_SETTINGS", startedAction());
        h.click("21");
        assertEquals("android.settings.SETTINGS", startedAction());
        assertMenuClosed();
    }

    @Test
    public void withoutADataUsageScreenTheDataActionSaysSo() {
        // checkActivities(true) makes startActivity fail for intents that no activity resolves.
        // The data usage component is not registered, so the action falls back to the
        // not-supported toast.
        shadowOf(h.app).checkActivities(true);
        menuWith("14");
        h.click("14");
        assertEquals(h.app.getString(R.string.str_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiTogglesTheWifi() {
        WifiManager wifi = (WifiManager) h.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so a single click must turn it on.
        wifi.setWifiEnabled(false);
        menuWith("10");
        h.click("10");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void bluetoothTogglesTheBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        menuWith("12");
        h.click("12");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * Registers camera "0" with FLASH_INFO_AVAILABLE set to true, so the torch code finds a camera
     * with a flash; tests then read the torch state of that id from the shadow.
     */
    private CameraManager flashCamera() {
        CameraManager cameras = (CameraManager) h.app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", c);
        return cameras;
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOffAndTheTouchOffPutsItOut() {
        CameraManager cameras = flashCamera();
        menuWith("13");
        h.click("13");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Later clicks go straight to the same item through h.item: off, then on again before
        // command 1003.
        h.item("13").performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        h.item("13").performClick();
        // switching the touch off puts the torch out
        h.command(1003);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void volumeUpAndDownStepTheMediaVolume() {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        // Media volume starts at 5, so one step up gives 6 and one step down returns to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        menuWith("16", "17");
        h.click("16");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        h.item("17").performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void soundModeCyclesNormalVibrateSilent() {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        menuWith("18");
        // h.click returns the clicked button, which is reused for the rest of the cycle and for
        // checking its background drawable.
        View button = h.click("18");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(R.drawable.st_tools_soundmode_vibrate, shadowOf(button.getBackground()).getCreatedFromResId());

        // silent needs the Do Not Disturb access: without it its settings open
        button.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedAction());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Once the access is granted, the same click moves on to silent, and the next one wraps
        // round to normal.
        shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    private View brightnessPanel() {
        // Brightness 100 is the baseline that brightnessPanel callers and longPressUp compare
        // against to detect a change.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        menuWith("19");
        h.click("19");
        View panel = null;
        // The panel is the window holding the up button; if several held it, the last one in the
        // list would be kept.
        for (View w : h.windows()) {
            if (w.findViewById(R.id.gridbrightnessControlButtonUp) != null) panel = w;
        }
        assertNotNull(panel);
        return panel;
    }

    @Test
    public void brightnessShowsThePanelWhoseButtonsSetTheBrightness() {
        View panel = brightnessPanel();
        panel.findViewById(R.id.gridbrightnessControlButtonUp).performClick();
        assertTrue(Settings.System.getInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) > 100);
        // The close button removes the panel's window from the window list.
        panel.findViewById(R.id.grid_BrightnessClosed).performClick();
        assertFalse(h.windows().contains(panel));
    }

    @Test
    public void releasingALongPressedBrightnessButtonEndsTheRampWithoutAnotherStep() throws Exception {
        // the ramp went up a step or two (101, 103); a band step on the release would give 105
        int level = longPressUp(brightnessPanel());
        // The level is also the failure message, so a wrong result shows its value.
        assertTrue(String.valueOf(level), level > 100 && level < 105);
    }

    @Test
    public void withAutoBrightnessALongPressOnUpRaisesTheBrightness() throws Exception {
        // Automatic mode does not block the ramp: the same long press still raises the level above
        // 100.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        int level = longPressUp(brightnessPanel());
        assertTrue(String.valueOf(level), level > 100);
    }

    /** Holds the panel's up button until the ramp's first step, releases it; gives the brightness. */
    private int longPressUp(View panel) throws Exception {
        // The press goes to the panel at the button's centre, so it runs through the panel's touch
        // handling rather than through performClick.
        int[] up = FloatingHarness.center(panel.findViewById(R.id.gridbrightnessControlButtonUp));
        h.touch(panel, MotionEvent.ACTION_DOWN, up[0], up[1]);
        // Advances the looper past the long-press timeout plus 50 ms, so the long press fires.
        FloatingHarness.idle(ViewConfiguration.getLongPressTimeout() + 50);
        // the ramp's first step
        for (int i = 0; i < 200 && Settings.System.getInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) == 100; i++) {
            // Real sleeps alongside 1 ms looper steps, up to 200 rounds of about 10 ms, wait for
            // the level to leave 100.
            Thread.sleep(10);
            FloatingHarness.idle(1);
        }
        // After the release, the looper and 150 ms of real time both get a chance to run, so any
        // step caused by the release would show in the returned level.
        h.touch(panel, MotionEvent.ACTION_UP, up[0], up[1]);
        FloatingHarness.idle(10);
        Thread.sleep(150);
        FloatingHarness.idle(10);
        return Settings.System.getInt(h.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    @Test
    public void favouriteAppsOpensThePanel() {
        menuWith("20");
        h.click("20");
        assertEquals(EPanelActivity.class.getName(), startedAction());
        assertMenuClosed();
    }

    @Test
    public void autoRotateTogglesTheSettingAndItsLabel() {
        // Auto-rotate starts off. The first click turns it on and the label shows the autorotate
        // text; the second click turns it off and the label shows portrait.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        menuWith("22");
        View button = h.click("22");
        assertEquals(1, Settings.System.getInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        // The label sits two parents above the button, in the item's own layout.
        TextView label = ((View) button.getParent().getParent()).findViewById(R.id.item_text);
        assertEquals(h.app.getString(R.string.ST_BODY_AUTOROTATE), label.getText().toString());
        button.performClick();
        assertEquals(0, Settings.System.getInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(h.app.getString(R.string.ST_BODY_PORTRAIT), label.getText().toString());
    }

    @Test
    public void withoutTheModifySettingsPermissionRotationAsksForIt() {
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // WRITE_SETTINGS is set to MODE_ERRORED for this app's uid, so the write check fails: the
        // action opens ACTION_MANAGE_WRITE_SETTINGS and leaves rotation at 0.
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        menuWith("22");
        h.click("22");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, startedAction());
        assertEquals(0, Settings.System.getInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
    }

    @Test
    public void screenRotateTurnsTheScreenAQuarter() {
        // With auto-rotate on, the first click turns it off and sets USER_ROTATION to 1; the
        // second click sets USER_ROTATION back to 0.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        menuWith("24");
        View button = h.click("24");
        assertEquals(0, Settings.System.getInt(h.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(1, Settings.System.getInt(h.app.getContentResolver(), Settings.System.USER_ROTATION, -1));
        button.performClick();
        assertEquals(0, Settings.System.getInt(h.app.getContentResolver(), Settings.System.USER_ROTATION, -1));
    }

    @Test
    public void touchLockCoversTheScreenUntilALongPressOnTheLock() {
        menuWith("25");
        h.click("25");
        // While locked, the lock overlay is the only window.
        assertEquals(1, h.windows().size());
        View lock = h.windows().get(0).findViewById(R.id.lock_icon);
        assertNotNull(lock);
        // A long click on the lock icon ends the lock, and after a second of looper time the two
        // usual windows are back.
        lock.performLongClick();
        FloatingHarness.idle(1000);
        assertEquals(2, h.windows().size());
        assertEquals(View.VISIBLE, h.bubbleWindow().getVisibility());
    }

    @Test
    public void hotspotSaysWhenTheDeviceCannotSwitchIt() {
        WifiManager wifi = (WifiManager) h.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on beforehand; the not-supported toast appears and Wi-Fi is still on
        // afterwards.
        wifi.setWifiEnabled(true);
        menuWith("26");
        h.click("26");
        assertEquals(h.app.getString(R.string.str_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void sosFlashesTheTorchUntilSwitchedOff() {
        CameraManager cameras = flashCamera();
        menuWith("27");
        View button = h.click("27");
        // Robolectric records started services without running them, so the test builds
        // DistressSignalService from the recorded intent and delivers the start command itself;
        // the stop intent below is handled the same way, with start id 2.
        Intent start = shadowOf(h.app).getNextStartedService();
        assertEquals(DistressSignalService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DistressSignalService.class, start).create().startCommand(0, 1);
        FloatingHarness.idle(100);
        // After 100 ms of looper time the manager reports it is running and the torch of camera
        // "0" is on.
        assertTrue(DistressSignalManager.getInstance(h.app).isRunning());
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // A second click on the same item sends ACTION_STOP_DISTRESS; once that intent is handled,
        // the manager stops and the torch goes out.
        button.performClick();
        FloatingHarness.idle(100);
        Intent stop = shadowOf(h.app).getNextStartedService();
        assertEquals(DistressSignalService.ACTION_STOP_DISTRESS, stop.getAction());
        Robolectric.buildService(DistressSignalService.class, stop).create().startCommand(0, 2);
        assertFalse(DistressSignalManager.getInstance(h.app).isRunning());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void togglesShowTheDeviceState() {
        ((WifiManager) h.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        flashCamera();
        TorchController.getInstance(h.app).toggle();
        menuWith("10", "12", "11", "13", "26");
        // tapBubble opens the menu so each ToggleButton's checked state can be read.
        h.tapBubble();
        for (String on : new String[]{"10", "12", "11", "13"}) {
            assertTrue(on, ((ToggleButton) h.item(on)).isChecked());
        }
        assertFalse(((ToggleButton) h.item("26")).isChecked());
    }

    /** Killing a background app frees 12.3 MB. */
    @Implements(ActivityManager.class)
    public static class ShadowFreeingActivityManager extends ShadowActivityManager {
        /**
         * Reported free memory starts at 100 MB (100 << 20 bytes). Each killBackgroundProcesses
         * call adds 12.3 MB, which is 12897484 bytes after the cast to long.
         */
        private long available = 100L << 20;

        @Override
        @Implementation
        protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
            info.availMem = available;
        }

        @Override
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // super records the killed package, which the test reads back through
            // getBackgroundPackage.
            super.killBackgroundProcesses(packageName);
            available += (long) (12.3 * (1 << 20));
        }
    }

    /**
     * Waits up to 250 rounds, each 10 ms of looper time plus 20 ms of real sleep, about 5 s of
     * real time, for a window holding tv_text. Returns that text view, or null if none appears.
     */
    private TextView toastText() {
        // the cleaning runs on a background thread
        for (int i = 0; i < 250; i++) {
            for (View w : h.windows()) {
                if (w.findViewById(R.id.tv_text) != null) return w.findViewById(R.id.tv_text);
            }
            FloatingHarness.idle(10);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return null;
    }

    @Test
    @Config(shadows = ShadowFreeingActivityManager.class)
    public void ramCleanStopsBackgroundAppsAndTellsTheFreedMemory() {
        // A running service from another package gives the clean action exactly one background
        // package to stop.
        ActivityManager.RunningServiceInfo game = new ActivityManager.RunningServiceInfo();
        game.service = new ComponentName("com.example.game", "com.example.game.Music");
        ActivityManager am = (ActivityManager) h.app.getSystemService(Context.ACTIVITY_SERVICE);
        ((ShadowActivityManager) Shadow.extract(am)).setServices(Collections.singletonList(game));
        menuWith("23");
        View button = h.click("23");

        TextView text = toastText();
        // 12.3MB is the difference between the two readings of the shadow's memory: 100 MB before
        // the kill and 112.3 MB after it.
        assertEquals("Freed RAM: 12.3MB", text.getText().toString());
        assertEquals("com.example.game", ((ShadowActivityManager) Shadow.extract(am)).getBackgroundPackage());
        // a tap closes the message
        ((View) text.getParent()).findViewById(R.id.layout_toast).performClick();
        // The message window is removed, not just hidden.
        assertFalse(h.windows().contains(text.getRootView()));

        // again within a minute: nothing more to free
        button.performClick();
        assertEquals("Your phone is in good condition.", toastText().getText().toString());
    }
}
