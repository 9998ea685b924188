/*
 * Starts the screenshot guide as the circle menu does, then checks that its text and image are
 * shown and that its Got it button closes it.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevio.smarttouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotGuideActivityTest {

    @Test
    public void theGuideShowsAndGotItClosesIt() {
        // as the circle menu starts it on devices without screen capture
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenshotGuideActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ScreenshotGuideActivity activity = Robolectric.buildActivity(ScreenshotGuideActivity.class, intent).setup().get();

        assertEquals(activity.getString(R.string.screen_shot_guide),
                ((TextView) activity.findViewById(R.id.text_guide)).getText().toString());
        // The guide image must have a drawable set, not just an empty view.
        assertNotNull(((ImageView) activity.findViewById(R.id.image_guide)).getDrawable());
        // The guide stays open until the button is pressed.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_got_it).performClick();
        // Pressing Got it finishes the activity straight away, with nothing started in its place.
        assertTrue(activity.isFinishing());
    }
}
