package com.norvevio.smarttouch.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.floating.FloatingIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** Test helper: starts the home screen as the launcher does and opens its rows. */
public final class HomeScreens {
    private HomeScreens() {
    }

    /** Drops the app's process-wide singletons so each test starts from stored preferences. */
    public static void resetSingletons() throws Exception {
        // Clearing the cached instance makes the next getInstance read the preferences again.
        java.lang.reflect.Field f = FloatingConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // This cache holds the never-ask permissions. Clearing it makes a preference written
        // before launch take effect.
        f = Class.forName("com.norvevio.smarttouch.permisson.request.PermissionRequester")
                .getDeclaredField("neverAskCache");
        f.setAccessible(true);
        f.set(null, null);
        // the FileProvider's roots, which lie in each test's own folder
        f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    /** The manifest's launcher activity, started by the launcher's intent. */
    public static ActivityController<MainActivity> launch(boolean overlayPermission) {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, because it checks the permission while starting up.
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher entry is still MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Taps a row of the home screen and starts the screen it asks for, with that intent. */
    public static <T extends Activity> ActivityController<T> open(int rowId, Class<T> screen) {
        // Launched with overlay permission, so the home screen does not go off to the permission
        // settings first.
        MainActivity main = launch(true).get();
        main.findViewById(rowId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Discards the service starts from launching the home screen, so callers count only their
        // own.
        serviceTypes();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The "type" extras of the FloatingIntentService starts since the last call. */
    public static List<Integer> serviceTypes() {
        // Runs the main looper first so that starts posted to it are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> types = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(FloatingIntentService.class.getName(), intent.getComponent().getClassName());
            // -1 when the start has no "type" extra.
            types.add(intent.getIntExtra("type", -1));
        }
        return types;
    }
}
