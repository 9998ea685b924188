/*
 * Robolectric tests of the gesture settings screen. The radio group must show the expand gesture
 * stored in the preferences and save each new choice at once. The back button must finish the
 * screen.
 */
package com.norvevio.smarttouch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.RadioGroup;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.FloatingConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureSettingActivityTest {
    /**
     * The Robolectric application, used as the context for FloatingConfig's static gesture getters
     * and setters.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Starts each test from the stored preferences, with no cached configuration.
        HomeScreens.resetSingletons();
    }

    /**
     * Opens the screen through its home screen row, as a user would reach it.
     */
    private static GestureSettingActivity open() {
        return HomeScreens.open(R.id.main_gesture_container, GestureSettingActivity.class).get();
    }

    @Test
    public void radioGroupShowsAndSavesTheExpandGesture() {
        // Stored before the screen opens, so the screen reads 2 when it is created and checks the
        // double tap button.
        FloatingConfig.setExpandGesture(app, 2);
        GestureSettingActivity screen = open();
        RadioGroup group = screen.findViewById(R.id.rg_expand_menu);
        assertEquals(R.id.r_double_tap, group.getCheckedRadioButtonId());

        screen.findViewById(R.id.r_single_tap).performClick();
        // Single tap is saved as 1 and double tap as 2, right on the click.
        assertEquals(1, FloatingConfig.getExpandGesture(app));
        screen.findViewById(R.id.r_double_tap).performClick();
        assertEquals(2, FloatingConfig.getExpandGesture(app));
    }

    @Test
    public void backFinishesTheScreen() {
        GestureSettingActivity screen = open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
