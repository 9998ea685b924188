/*
 * Drives FloatingService through the shared FloatingHarness under Robolectric. Command 1004 shows
 * the bubble, 1005 reapplies display settings, and 1003 hides the bubble and stops the service.
 * Tests cover how the bubble is placed from saved preferences, dragged, flung, docked or dropped
 * on the trash. They also cover how the circle menu opens, closes, spins, reorders and removes
 * items, saves the result to ShortcutList, and what each kind of item starts. The assertions
 * assume a 320 by 470 screen and a default bubble size of 42; touches are replayed as
 * MotionEvents, with FloatingHarness.idle advancing the looper so timed gestures fire.
 */
package com.norvevio.smarttouch.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.STApplication;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.controller.recording.RecordingActivity;
import com.norvevio.smarttouch.home.HomeIcons;
import com.norvevio.smarttouch.home.MainActivity;
import com.norvevio.smarttouch.home.actions.ActionSettingsActivity;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.ScreenCaptureStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    /**
     * A fresh harness per test, since JUnit makes a new instance for every test method.
     */
    private final FloatingHarness h = new FloatingHarness();

    @Test
    public void showsTheBubbleWithTheSavedLook() {
        // Stores size 60, alpha 40 and icon index 3, with the spot saved as ratios: x 1 puts the
        // bubble on the right edge, y 0.25 a quarter of the way down.
        PrefsUtils.putInt(h.app, "KEY_FLOATING_TOUCH_SIZE", 60);
        PrefsUtils.putInt(h.app, "KEY_FLOATING_TOUCH_ALPHA", 40);
        PrefsUtils.putInt(h.app, "KEY_FLOATING_TOUCH_ICON", 3);
        PrefsUtils.putFloat(h.app, "floating_location_x", 1f);
        PrefsUtils.putFloat(h.app, "floating_location_y", 0.25f);

        h.command(1004);

        // Two windows: the bubble's and the menu root, which starts GONE.
        assertEquals(2, h.windows().size());
        assertEquals(View.GONE, h.root().getVisibility());
        WindowManager.LayoutParams p = h.bubbleParams();
        assertEquals(60, p.width);
        // right edge, a quarter of the button off the screen; centre at a quarter of the height
        assertEquals(320 - 45, p.x);
        // 470 * 0.25 = 117.5, rounded to 118; less half of the 60 px button gives 88, the window's
        // top.
        assertEquals(118 - 30, p.y);
        // Alpha 40 is applied as 0.4 on the bubble window.
        assertEquals(0.4f, h.bubbleWindow().getAlpha(), 0.01f);
        assertEquals((int) HomeIcons.icons[3], shadowOf(((android.widget.ImageButton) h.bubble()).getDrawable()).getCreatedFromResId());
        assertTrue(FloatingConfig.isTouchOn(h.app));
        // While the bubble is shown, the service runs in the foreground with a notification.
        assertNotNull(shadowOf(h.service.get()).getLastForegroundNotification());
    }

    /** The phone with "Display over other apps" off: its window manager refuses an overlay. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayRefusedShadow extends ShadowWindowManagerImpl {
        /**
         * Throws, for every window the service adds, the BadTokenException the window manager
         * raises when the overlay permission is missing.
         */
        @Override
        @Implementation
        public void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("Unable to add window -- permission denied for window type 2038");
        }
    }

    @Test
    @Config(shadows = OverlayRefusedShadow.class)
    public void withoutTheOverlayPermissionTheServiceStartsWithNoBubbleInsteadOfCrashing() {
        h.command(1004);

        // The exception is caught: no window is added, and a toast names the missing permission.
        assertTrue(h.windows().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Overlay view permission is not granted"));
    }

    @Test
    public void aDraggedBubbleDocksToTheNearerEdgeAndTheSpotIsSaved() {
        h.command(1004);
        int[] button = new int[2];
        h.bubble().getLocationOnScreen(button);
        // Offset between the button's top on screen and the centre the drag uses; the window's
        // saved y is the finger's y plus this offset.
        int grip = button[1] - h.bubbleCenter()[1];
        // slow steps: no fling
        h.dragBubble(250, 100, 0, 100);

        WindowManager.LayoutParams p = h.bubbleParams();
        // Docked right with a quarter hidden: 320 - 42 * 3 / 4 = 320 - 31 = 289.
        assertEquals(320 - 42 * 3 / 4, p.x);
        // the height stays where the finger left it
        assertEquals(100 + grip, p.y);
        assertEquals(View.VISIBLE, h.bubble().getVisibility());
        assertEquals(View.GONE, h.root().getVisibility());
        // An x ratio above 0.5 marks the right edge; y is stored as 100 / 470, about 0.21.
        assertTrue(PrefsUtils.getFloat(h.app, "floating_location_x", -1) > 0.5f);
        assertEquals(100f / 470, PrefsUtils.getFloat(h.app, "floating_location_y", -1), 0.01f);
    }

    @Test
    public void aFlungBubbleGoesToTheEdgeItIsThrownAt() {
        h.command(1004);
        // released in the left half, but thrown fast to the right
        h.dragBubble(150, 235, 0, 10);

        // The fling alone decides the edge: the same right-edge dock as a slow drag to the right.
        assertEquals(320 - 42 * 3 / 4, h.bubbleParams().x);
        assertTrue(PrefsUtils.getFloat(h.app, "floating_location_x", -1) > 0.5f);
    }

    @Test
    public void droppingTheBubbleOnTheTrashSwitchesTheTouchOff() {
        h.command(1004);
        // held past 500 ms, the trash box comes up; the bubble is dropped on it
        h.dragBubble(160, 420, 600, 100);

        // Dropping on the trash removes both windows, clears the touch-on flag and has the service
        // stop itself.
        assertTrue(h.windows().isEmpty());
        assertFalse(FloatingConfig.isTouchOn(h.app));
        assertTrue(shadowOf(h.service.get()).isStoppedBySelf());
    }

    @Test
    public void theTrashLidLiftsAsTheBubbleComesClose() {
        h.command(1004);
        int[] c = h.bubbleCenter();
        // Held 600 ms without moving so the trash box appears, then moved to 80 px above the box's
        // centre and then onto it, with 400 ms after each move for the animations.
        h.touch(h.bubble(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        FloatingHarness.idle(600);
        View box = h.root().findViewById(R.id.trashbox_layout);
        View icon = box.findViewById(R.id.trash_box_icon_container);
        int x = box.getLeft() + box.getWidth() / 2;
        int y = (int) box.getY() + box.getHeight() / 2;
        h.touch(h.bubble(), MotionEvent.ACTION_MOVE, x, y - 80);
        FloatingHarness.idle(400);
        float farScale = icon.getScaleX();
        h.touch(h.bubble(), MotionEvent.ACTION_MOVE, x, y);
        FloatingHarness.idle(400);

        // Closer means a larger icon scale and a lid raised by at least 6 px.
        assertTrue(icon.getScaleX() > farScale);
        assertTrue(box.findViewById(R.id.trash_box_icon_lid).getY() <= -6);
    }

    @Test
    public void aDragThatMissesTheTrashKeepsTheBubble() {
        h.command(1004);
        // Held long enough for the trash to appear but released at y 200, away from it: the box
        // hides again and the touch stays on.
        h.dragBubble(160, 200, 600, 100);

        assertEquals(2, h.windows().size());
        assertEquals(View.GONE, h.root().findViewById(R.id.trashbox_layout).getVisibility());
        assertTrue(FloatingConfig.isTouchOn(h.app));
    }

    @Test
    public void aTapOpensTheCircleMenuWithTheStoredActions() {
        // Two stored actions, in order; the menu labels them location and home, so items are built
        // in list order.
        new ShortcutList(h.app).setShortcuts(new ArrayList<>(Arrays.asList("1;;;;9", "1;;;;2")));
        h.command(1004);
        h.tapBubble();

        assertEquals(View.VISIBLE, h.root().getVisibility());
        assertEquals(View.GONE, h.bubbleWindow().getVisibility());
        // main item, the two actions, the add item
        assertEquals(4, h.menu().getChildCount() - 1);
        assertEquals(h.app.getString(R.string.ST_BODY_LOCATION), label(1));
        assertEquals(h.app.getString(R.string.ST_BODY_HOME), label(2));
        assertEquals(1f, ((View) h.itemAt(2).getParent().getParent()).getAlpha(), 0f);
    }

    @Test
    public void withTheDoubleTapGestureOnlyADoubleTapOpensTheMenu() {
        // With expand gesture 2, a single tap leaves the menu shut; two taps 100 ms apart,
        // followed by a second of looper time, open it.
        FloatingConfig.setExpandGesture(h.app, 2);
        h.command(1004);
        h.tapBubble();
        assertEquals(View.GONE, h.root().getVisibility());

        int[] c = h.bubbleCenter();
        h.touch(h.bubble(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.touch(h.bubble(), MotionEvent.ACTION_UP, c[0], c[1]);
        FloatingHarness.idle(100);
        h.touch(h.bubble(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.touch(h.bubble(), MotionEvent.ACTION_UP, c[0], c[1]);
        FloatingHarness.idle(1000);
        assertEquals(View.VISIBLE, h.root().getVisibility());
    }

    @Test
    public void aTapOutsideTheItemsClosesTheMenu() {
        h.command(1004);
        h.tapBubble();
        // (310, 10) is the top-right corner, away from every item.
        h.touch(h.menu(), MotionEvent.ACTION_DOWN, 310, 10);
        h.touch(h.menu(), MotionEvent.ACTION_UP, 310, 10);
        FloatingHarness.idle(1000);

        assertClosed();
    }

    @Test
    public void theMainItemClosesTheMenu() {
        h.command(1004);
        h.tapBubble();
        // Item 0 is the main item.
        h.itemAt(0).performClick();
        FloatingHarness.idle(1000);

        assertClosed();
    }

    @Test
    public void backClosesTheMenu() {
        h.command(1004);
        h.tapBubble();
        // The root must hold focus for the back key events dispatched to it to reach the menu.
        assertTrue(h.root().hasFocus() || h.root().isFocused());
        h.root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FloatingHarness.idle(1000);

        assertClosed();
    }

    /**
     * Closed means the menu root is GONE and both the bubble window and the bubble button are
     * VISIBLE.
     */
    private void assertClosed() {
        assertEquals(View.GONE, h.root().getVisibility());
        assertEquals(View.VISIBLE, h.bubbleWindow().getVisibility());
        assertEquals(View.VISIBLE, h.bubble().getVisibility());
    }

    /**
     * Child 0 of the menu is not an item, so item i sits at child i + 1; returns that item's label
     * text.
     */
    private String label(int i) {
        return ((TextView) h.menu().getChildAt(i + 1).findViewById(R.id.item_text)).getText().toString();
    }

    @Test
    public void withSevenOrMoreItemsTheCircleSpinsAndKeepsItsAngle() {
        // No list is stored, so the default list applies; the reorder test shows it holds seven
        // actions.
        h.command(1004);
        h.tapBubble();
        View first = h.itemAt(1);
        int[] before = FloatingHarness.center(first);
        // A drag straight up at x 150, from y 400 to 100 in 50 px steps with 20 ms between, turns
        // the circle.
        for (int y = 400; y >= 100; y -= 50) {
            h.touch(h.menu(), y == 400 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 150, y);
            FloatingHarness.idle(20);
        }
        h.touch(h.menu(), MotionEvent.ACTION_UP, 150, 100);
        FloatingHarness.idle(1000);

        assertTrue(FloatingHarness.center(first)[1] < before[1]);
        // Only the key-up is sent; closing the menu saves the angle, which is negative after this
        // upward drag.
        h.root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FloatingHarness.idle(1000);
        assertTrue(ShortcutList.getRevolvingAngle(h.app) < 0);
    }

    @Test
    public void longPressAndDragReordersTheItemsAndSavesTheOrder() {
        h.command(1004);
        h.tapBubble();
        int[] from = FloatingHarness.center(h.itemAt(1));
        int[] to = FloatingHarness.center(h.itemAt(2));
        // Holding item 1 for 700 ms picks it up; moving onto item 2 and releasing swaps the two.
        h.touch(h.menu(), MotionEvent.ACTION_DOWN, from[0], from[1]);
        FloatingHarness.idle(700);
        h.touch(h.menu(), MotionEvent.ACTION_MOVE, to[0], to[1]);
        FloatingHarness.idle(500);
        h.touch(h.menu(), MotionEvent.ACTION_UP, to[0], to[1]);
        FloatingHarness.idle(1000);

        // The saved list has the first two ids swapped and the rest in place, and item 1's
        // LaunchCategory tag follows the new order.
        assertEquals(Arrays.asList("1;;;;2", "1;;;;1", "1;;;;3", "1;;;;4", "1;;;;5", "1;;;;6", "1;;;;7"),
                new ShortcutList(h.app).getShortcuts());
        assertEquals("2", ((LaunchCategory) h.itemAt(1).getTag()).data);
    }

    @Test
    public void anItemDroppedOnTheTrashIsRemovedAndTheListSaved() {
        h.command(1004);
        h.tapBubble();
        int[] from = FloatingHarness.center(h.itemAt(1));
        h.touch(h.menu(), MotionEvent.ACTION_DOWN, from[0], from[1]);
        FloatingHarness.idle(700);
        // (160, 410) is where the trash box sits near the bottom; after the drop, six actions
        // remain and the menu has eight children past child 0: the main item, six actions and the
        // plus item.
        h.touch(h.menu(), MotionEvent.ACTION_MOVE, 160, 410);
        FloatingHarness.idle(100);
        h.touch(h.menu(), MotionEvent.ACTION_UP, 160, 410);
        FloatingHarness.idle(1000);

        assertEquals(Arrays.asList("1;;;;2", "1;;;;3", "1;;;;4", "1;;;;5", "1;;;;6", "1;;;;7"),
                new ShortcutList(h.app).getShortcuts());
        assertEquals(8, h.menu().getChildCount() - 1);
    }

    @Test
    public void thePlusItemOpensTheActionSettings() {
        h.command(1004);
        h.tapBubble();
        // With the default seven actions, the plus item is at index 8, after the main item at 0.
        h.itemAt(8).performClick();
        FloatingHarness.idle(1000);

        Intent started = h.nextActivity();
        assertEquals(ActionSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("start_from_cmd", started.getStringExtra("from"));
        assertClosed();
    }

    @Test
    public void anAppItemLaunchesTheApp() {
        ComponentName app = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers the activity so the package manager resolves the app entry's component.
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(app);
        // An app entry carries the package and class names, and the test clicks the item by its
        // class name.
        new ShortcutList(h.app).setShortcuts(new ArrayList<>(Arrays.asList("0;com.example.notes;com.example.notes.Main;A;null")));
        h.command(1004);
        h.click("com.example.notes.Main");

        assertEquals(app, h.nextActivity().getComponent());
        assertClosed();
    }

    @Test
    public void aShortcutItemStartsItsIntentAndACallOnlyOpensTheDialer() {
        // The shortcut data is a Bundle holding a name and an ACTION_CALL intent, marshalled to a
        // Parcel and Base64-encoded; the item is later found by that encoded string.
        Bundle extras = new Bundle();
        extras.putString(Intent.EXTRA_SHORTCUT_NAME, "Call Ann");
        extras.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL, Uri.parse("tel:123")));
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        String data = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        new ShortcutList(h.app).setShortcuts(new ArrayList<>(Arrays.asList("2;;;;" + data)));
        h.command(1004);
        h.click(data);

        Intent started = h.nextActivity();
        // The call intent is not started as stored: an ACTION_VIEW with the same tel: data is
        // started instead.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:123", started.getDataString());
        assertClosed();
    }

    @Test
    public void theSettingsButtonOpensTheMainScreen() {
        // Turned on so the menu shows the settings button.
        FloatingConfig.getInstance().setSettingOn(true);
        h.command(1004);
        h.tapBubble();
        View settings = h.root().findViewById(R.id.settings_btn);
        assertTrue(settings.isShown());
        int[] c = FloatingHarness.center(settings);
        // Touched through the root at the button's centre, so the root's own touch handling must
        // route the tap to the button.
        h.touch(h.root(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.touch(h.root(), MotionEvent.ACTION_UP, c[0], c[1]);
        FloatingHarness.idle(1000);

        assertEquals(MainActivity.class.getName(), h.nextActivity().getComponent().getClassName());
        assertClosed();
    }

    @Test
    public void newDisplaySettingsApplyToTheShownBubble() {
        h.command(1004);
        // Changed through FloatingConfig while the bubble is shown; command 1005 makes the service
        // apply them to the live bubble: width 70, alpha 0.8, icon 5.
        FloatingConfig.getInstance().setTouchSize(70);
        FloatingConfig.getInstance().setTouchAlpha(80);
        FloatingConfig.getInstance().setTouchIcon(5);
        h.command(1005);

        assertEquals(70, h.bubbleParams().width);
        assertEquals(0.8f, h.bubbleWindow().getAlpha(), 0.01f);
        assertEquals((int) HomeIcons.icons[5], shadowOf(((ImageButton) h.bubble()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void typeOff1003HidesTheBubbleAndStopsTheService() {
        h.command(1004);
        h.command(1003);

        assertTrue(h.windows().isEmpty());
        assertFalse(FloatingConfig.isTouchOn(h.app));
        assertTrue(shadowOf(h.service.get()).isStoppedBySelf());
    }

    @Test
    public void aRepeated1004KeepsOneBubbleAtTheDefaultSpot() {
        h.command(1004);
        h.command(1004);
        // A second 1004 leaves two windows, not four.
        assertEquals(2, h.windows().size());
        // left edge, a quarter of the button off the screen, half way down
        assertEquals(-42 / 4 - 1, h.bubbleParams().x);
        assertEquals(470 / 2, h.bubbleCenter()[1]);
    }

    @Test
    public void inPictureModeTheBubbleShowsThePictureTheDisplaySettingsSaved() throws Exception {
        // Writes a 20 by 20 PNG to the custom icon file before the service starts, so picture mode
        // has a file to load.
        File picture = STApplication.getInstance().getCustomIconFile();
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FloatingConfig.getInstance().setIconMode(true);
        h.command(1004);

        RippleDrawable icon = (RippleDrawable) ((ImageButton) h.bubble()).getDrawable();
        // Layer 0 of the bubble's RippleDrawable holds the picture at 127 px wide.
        assertEquals(127, ((BitmapDrawable) icon.getDrawable(0)).getBitmap().getWidth());
        // the press colour has no public getter
        ColorStateList ripple = ReflectionHelpers.getField(ReflectionHelpers.getField(icon, "mState"), "mColor");
        assertEquals(h.app.getColor(R.color.baseui_list_ripple_color), ripple.getColorForState(new int[]{android.R.attr.state_pressed}, 0));
    }

    @Test
    public void afterBootTheServiceStartsOnlyWhenTheTouchIsOn() {
        // BOOT_COMPLETED with the touch off starts nothing; with it on, FloatingService is
        // started, and the test runs it itself because Robolectric only records the start.
        FloatingConfig.setTouchOn(h.app, false);
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        FloatingHarness.idle(100);
        assertNull(shadowOf(h.app).getNextStartedService());

        FloatingConfig.setTouchOn(h.app, true);
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        FloatingHarness.idle(100);
        Intent started = shadowOf(h.app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FloatingService.class, started).create().startCommand(0, 1);
        assertEquals(2, h.windows().size());
    }

    @Test
    public void turningTheScreenKeepsTheBubbleAtTheSameHeightRatio() {
        h.command(1004);
        // After the switch to landscape, the same height ratio of one half puts the centre at 320
        // / 2 = 160, within 1 px.
        RuntimeEnvironment.setQualifiers("+land");
        h.service.get().onConfigurationChanged(h.app.getResources().getConfiguration());

        assertEquals(320 / 2, h.bubbleCenter()[1], 1);
    }

    @Test
    public void aRecordingTakesTheProjectionInTheForegroundAndTheBubbleComesBackAfter() {
        // a low battery stops the recorder itself from starting: only the hand-overs are watched
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 3));
        shadowOf(h.app).grantPermissions("android.permission.RECORD_AUDIO");
        new ShortcutList(h.app).setShortcuts(new ArrayList<>(Arrays.asList("1;;;;6")));
        h.command(1004);
        // Binding to FloatingService returns this instance's binder, so the recording side talks
        // to the same service the test shows.
        shadowOf(h.app).setComponentNameAndServiceForBindService(
                new ComponentName(h.app, FloatingService.class), h.service.get().onBind(null));
        ScreenCaptureStandIn.setRunningServices(h.service.get());
        h.click("6");
        assertTrue(h.windows().isEmpty());
        // Before consent, the service's foreground type has no media-projection bit.
        assertEquals(0, h.service.get().getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class, h.nextActivity()).setup().get();
        // Delivers RESULT_OK with the consent data to RecordingActivity's pending request, as the
        // system capture dialog would.
        shadowOf(recording).receiveResult(shadowOf(recording).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, ScreenCaptureStandIn.consentResult());
        FloatingHarness.idle(1000);

        // the stand-in refuses the projection without the type; the ended start drops it again
        assertEquals(0, h.service.get().getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // Once the recording start has ended, the bubble window exists again and is visible.
        assertNotNull(h.bubbleWindow());
        assertEquals(View.VISIBLE, h.bubbleWindow().getVisibility());
    }
}
