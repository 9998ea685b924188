/*
 * Opens the accessibility hint screen and checks that its one button sends the user to the system
 * accessibility settings.
 */
package com.norvevio.smarttouch.controller.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.norvevio.smarttouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityHintActivityTest {

    @Test
    public void theButtonOpensTheAccessibilitySettings() {
        AccessibilityHintActivity activity = Robolectric.buildActivity(AccessibilityHintActivity.class).setup().get();
        activity.findViewById(R.id.btn).performClick();

        // The one click both starts the settings screen and finishes the hint activity, so the
        // hint does not stay behind it.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
