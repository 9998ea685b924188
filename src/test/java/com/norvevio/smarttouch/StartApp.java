package com.norvevio.smarttouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app the way the launcher does: finds the manifest's MAIN/LAUNCHER activity, grants the
 * overlay permission as the user would in the system settings, creates the activity and prints
 * the texts of its screen. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no MAIN/LAUNCHER
        // activity, and the test then fails here with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());

        // Granted before the activity is built, so its creation already sees the overlay
        // permission as given.
        ShadowSettings.setCanDrawOverlays(true);

        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is handed to the activity so that it starts with the same intent the
        // launcher would send.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs what the setup posted to the main looper, so the printed screen includes it.
        ShadowLooper.idleMainLooper();

        print(activity.getWindow().getDecorView());
    }

    /**
     * Prints depth first. A hidden view is skipped with all its children. A compound button prints
     * its on/off state even when it has no text. Other text views with empty text print nothing.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String state = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[on] " : "[off] ") : "";
            if (text.length() > 0 || !state.isEmpty()) {
                System.out.println(state + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
