/*
 * Robolectric tests of the home screen as the launcher starts it. The tests cover the overlay
 * permission gate, the runtime permission requests and the on/off switch with its
 * FloatingIntentService starts of types 1004 and 1003. They also check the settings rows, the
 * store, browser, uninstall and share actions. Started activities are read one at a time from the
 * activity shadow. Package manager entries and checkActivities decide whether a VIEW intent can
 * resolve, or whether the screen must fall back or show a toast.
 */
package com.norvevio.smarttouch.home;

import static com.norvevio.smarttouch.home.HomeScreens.launch;
import static com.norvevio.smarttouch.home.HomeScreens.serviceTypes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.controller.lockscreen.SmartTouchDeviceAdminReceiver;
import com.norvevio.smarttouch.epanel.settings.PanelSettingsActivity;
import com.norvevio.smarttouch.home.actions.ActionSettingsActivity;
import com.norvevio.smarttouch.home.recordsettings.SettingsRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        HomeScreens.resetSingletons();
    }

    /**
     * Takes the next recorded activity start, or null when none is left.
     */
    private static Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    private static void drain(MainActivity main) {
        // The empty body just discards every start recorded so far, such as the launch's
        // permission screens.
        while (next(main) != null) {
        }
    }

    /**
     * Registers an activity with a default VIEW filter for the scheme, so a URL of that scheme
     * resolves once activity checking is on.
     */
    private void addBrowser(String scheme) {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The package manager only keeps a filter for an activity it already knows.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void startWithOverlayPermissionTurnsTheButtonOnAndAsksForTheRuntimePermissions() {
        MainActivity main = launch(true).get();

        // Launching with the overlay permission starts the service once with type 1004 and saves
        // the button as on.
        assertEquals(Collections.singletonList(1004), serviceTypes());
        assertTrue(((SwitchCompat) main.findViewById(R.id.main_switch_sw_onoff)).isChecked());
        assertTrue(FloatingConfig.isTouchOn(app));
        // Microphone and camera are asked for together, in that order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startWithoutOverlayPermissionOpensItsSettingsScreen() {
        MainActivity main = launch(false).get();

        Intent intent = next(main);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings screen is aimed at this app's own package.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue(serviceTypes().isEmpty());
    }

    @Test
    public void runtimePermissionsRefusedForGoodLeadToTheAppSettings() {
        // Written with commit before launch, so the app finds the permission already marked as
        // never asked again. resetSingletons has dropped the cache that would hide it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("NEVER_ASK_PERMISSIONS",
                Collections.singleton(Manifest.permission.RECORD_AUDIO)).commit();
        MainActivity main = launch(true).get();
        // Clears the launch's starts, so after the dialog the next start is the app settings.
        drain(main);

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click may post the settings start to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = next(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void switchRowTurnsTheButtonOffAndOnAndTheChoiceSurvivesResume() {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity main = controller.get();
        SwitchCompat sw = main.findViewById(R.id.main_switch_sw_onoff);
        // Discards the 1004 start from launch, so the next check sees only the switch's own start.
        serviceTypes();

        main.findViewById(R.id.main_switch_container).performClick();
        // Turning off starts the service with type 1003 and saves touch as off.
        assertEquals(Collections.singletonList(1003), serviceTypes());
        assertFalse(FloatingConfig.isTouchOn(app));

        // A resume must not turn the button back on or start the service again.
        controller.pause().resume();
        assertFalse(sw.isChecked());
        assertTrue(serviceTypes().isEmpty());

        sw.performClick();
        assertEquals(Collections.singletonList(1004), serviceTypes());
        assertTrue(FloatingConfig.isTouchOn(app));
    }

    @Test
    public void switchTurnedOnWithoutPermissionAsksForItAndStartsTheButtonOnceGranted() {
        ActivityController<MainActivity> controller = launch(false);
        MainActivity main = controller.get();
        // Discards the overlay settings start from launch.
        next(main);
        // Begins with the button stored as off, so the click below turns it on.
        FloatingConfig.setTouchOn(app, false);

        main.findViewById(R.id.main_switch_sw_onoff).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(main).getAction());
        // The choice to turn on is saved even though the button can't start yet, and the switch
        // stays unchecked.
        assertTrue(FloatingConfig.isTouchOn(app));
        assertTrue(serviceTypes().isEmpty());
        assertFalse(((SwitchCompat) main.findViewById(R.id.main_switch_sw_onoff)).isChecked());

        controller.pause();
        // Granting the permission while paused makes the next resume start the button.
        ShadowSettings.setCanDrawOverlays(true);
        controller.resume();
        // On resume the saved choice and the new permission together start the service with type
        // 1004 and check the switch.
        assertEquals(Collections.singletonList(1004), serviceTypes());
        assertTrue(((SwitchCompat) main.findViewById(R.id.main_switch_sw_onoff)).isChecked());
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        MainActivity main = launch(true).get();
        // Parallel arrays: row i must open screens[i].
        int[] rows = {R.id.main_display_container, R.id.main_gesture_container, R.id.main_actions_container,
                R.id.function_record_settings_container, R.id.function_favorite_app_settings_container};
        Class<?>[] screens = {DisplaySettingActivity.class, GestureSettingActivity.class,
                ActionSettingsActivity.class, SettingsRecordActivity.class, PanelSettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
    }

    @Test
    public void vipRateAndMoreRowsOpenTheStore() {
        MainActivity main = launch(true).get();
        addBrowser("market");
        addBrowser("https");
        // With checking on, a start that resolves to no registered activity fails instead of being
        // recorded.
        shadowOf(app).checkActivities(true);

        main.findViewById(R.id.main_other_vip_container).performClick();
        // The VIP row opens the market page of a separate package, not the app's own.
        assertEquals("market://details?id=com.example.smarttouch.pro", next(main).getDataString());
        main.findViewById(R.id.main_other_rate_container).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), next(main).getDataString());
        main.findViewById(R.id.main_other_more_container).performClick();
        Intent more = next(main);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // The more row opens the developer page on the web, not through the market scheme.
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
    }

    @Test
    public void rateRowFallsBackToTheWebStoreWithoutAStoreApp() {
        // Only an http handler is registered, so the market URI can't resolve and the rate row
        // falls back to the http store page.
        MainActivity main = launch(true).get();
        addBrowser("http");
        shadowOf(app).checkActivities(true);

        main.findViewById(R.id.main_other_rate_container).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                next(main).getDataString());
    }

    @Test
    public void privacyAndMoreRowsToastWithoutABrowser() {
        MainActivity main = launch(true).get();
        // Clears the launch's starts, so null below means the click started nothing.
        drain(main);
        shadowOf(app).checkActivities(true);

        main.findViewById(R.id.main_other_privacy_container).performClick();
        assertNull(next(main));
        assertEquals("You should have at least one browser to open URLs", ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the next check can only pass on a toast from the more row.
        ShadowToast.reset();
        main.findViewById(R.id.main_other_more_container).performClick();
        assertNull(next(main));
        assertEquals("You should have at least one browser to open URLs", ShadowToast.getTextOfLatestToast());

        // With an https handler the privacy link opens normally.
        addBrowser("https");
        main.findViewById(R.id.main_other_privacy_container).performClick();
        assertTrue(next(main).getDataString().startsWith("https://"));
    }

    @Test
    public void uninstallAsksThenRemovesTheAdminAndDeletesThePackage() {
        MainActivity main = launch(true).get();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, SmartTouchDeviceAdminReceiver.class);
        // Makes the app an active device admin, which the uninstall must remove before deleting.
        shadowOf(dpm).setActiveAdmin(admin);
        drain(main);

        main.findViewById(R.id.main_other_uninstall_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling leaves the admin active and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dpm.isAdminActive(admin));
        assertNull(next(main));

        main.findViewById(R.id.main_other_uninstall_container).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the admin first, then asks the system to delete this app's package.
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = next(main);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void shareItemSendsAChooser() {
        MainActivity main = launch(true).get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();

        // Runs the share item's handler as if the menu item were tapped.
        menu.performIdentifierAction(R.id.action_share, 0);

        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text must name the app's own package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
    }
}
