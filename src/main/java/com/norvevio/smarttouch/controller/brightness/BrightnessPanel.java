/*
 * Shows a floating overlay panel for changing the system screen brightness, and writes each change
 * straight to the system settings through SystemBrightness. show inflates a fresh view, builds the
 * window params and attaches the overlay through FloatingWindowManager; hide detaches it. The
 * shared brightness value is moved by dragging the seek bar, by taps on the up and down buttons,
 * which jump between fixed levels, and by long presses that start a background thread ramping the
 * value. That thread posts message 1 to the main handler, which updates the seek bar and settings.
 * The adjusting flag ties a ramp to button release and clicks. Nearly every interaction renews a
 * ten-second screen wake lock.
 */
package com.norvevio.smarttouch.controller.brightness;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.widget.CustomSeekBar;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

import java.util.List;

public class BrightnessPanel implements View.OnClickListener, View.OnTouchListener {

    // offset between seek bar progress and brightness; never assigned, so 0
    private int minBrightness;

    private Context                                            context               = null;
    private WindowManager.LayoutParams  layoutParams         = null;
    private RelativeLayout                    overlayLayout         = null;
    private RelativeLayout                    panelLayout             = null;
    private AppCompatImageButton                                upButton                = null;
    private AppCompatImageButton                                downButton               = null;
    private LinearLayout                                        closeLayout             = null;

    private SeekBar seekBar                         = null;
    private SeekBar autoSeekBar                = null;
    private ImageView autoSeekBarBackground        = null;

    private LinearLayout seekBarTopMarginLayout = null;
    private TextView noSupportText        = null;

    private CheckBox autoCheckBox            = null;
    private TextView autoLabel          = null;
    private ContentResolver contentResolver          = null;

    /**
     * Current brightness on the 0..255 Settings.System.SCREEN_BRIGHTNESS scale. It is volatile
     * because the ramp thread writes it and the main thread reads it.
     */
    private volatile int brightness                 = 0;
    private int targetBrightness           = 0;
    /**
     * Per-tick increment of a long-press ramp. In manual mode it grows by 1 on each 100 ms tick,
     * so the moves are 1, 2, 3 and so on. It is reset to 0 when a release or click ends the ramp.
     */
    private volatile float speedStep               = 0.0f;

    /**
     * Mirrors the checkbox and the automatic brightness mode. The ramp thread reads it to choose a
     * fixed or growing step.
     */
    private boolean autoMode                 = false;
    /**
     * Set while a long-press ramp runs. Clearing it makes the ramp loop exit after its current
     * sleep. It also keeps updateVisibility from re-enabling the controls mid-ramp.
     */
    private volatile boolean adjusting          = false;

    private boolean autoDisabled             = false;
    private boolean keyboardHidden            = false;

    /**
     * Lowest value applyBrightness writes to settings. Anything at or below it is written as 2.
     */
    private final int minLevel                = 2;

    /**
     * Top of the settings scale. The seek bar max is this minus the offset.
     */
    private final int maxLevel                = 255;

    private final int zeroLevel              = 0;

    /**
     * Floor the down ramp uses in auto mode.
     */
    private final int nullLevel              = 0;

    private final int sensorMaxLevel   = 200;

    private final int autoMinStep              = 10;

    /**
     * Gap between the fixed tap levels 30, 55, ..., 230 chosen by nextStepBrightness.
     */
    private final int stepSize                       = 25;
    /**
     * Multiplier on the fixed levels. At 1, the thresholds are raw brightness values.
     */
    private final int unitLevel                     = 1;
    private ScreenWakeLock wakeLock                = null;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the panel. Ramp
     * threads post what=1 here so the seek bar and views are only touched on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case 1:
                    // Converts brightness back to progress by subtracting the offset, then
                    // refreshes the controls and commits the value to settings.
                    seekBar.setProgress(brightness - minBrightness);

                    updateVisibility();
                    applyBrightness(true);
                    break;
            }
        }
    };

    /**
     * Long press on up or down starts a thread that changes brightness every 100 ms until
     * adjusting is cleared or a limit is reached.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick (View v) {
            switch (v.getId()) {
                case R.id.gridbrightnessControlButtonUp:
                    // A long press while adjusting is already set starts no new thread.
                    if (adjusting) break;
                    adjusting = true;
                    Thread upRampThread = new Thread(new Runnable() {

                        @Override
                        public void run () {
                            // Example in manual mode starting at 100: speedStep becomes 1, 2, 3,
                            // so brightness goes 101, 103, 106. In auto mode every tick moves by
                            // 1.
                            while (adjusting) {
                                if (autoMode) {
                                    speedStep = 1.0f;
                                } else {
                                    speedStep += 1.0f;
                                }

                                brightness = (int) (brightness + speedStep);

                                // The ceiling is 255 in both modes, the scale brightness is read
                                // and written in.
                                if (brightness > maxLevel) {
                                    brightness = maxLevel;
                                    // The clamped value is posted once more before the thread
                                    // returns. adjusting stays set until onTouch or onClick clears
                                    // it, so further long presses start nothing until then.
                                    handler.sendEmptyMessage(1);
                                    return;
                                }

                                handler.sendEmptyMessage(1);

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    upRampThread.start();
                    break;
                case R.id.gridbrightnessControlButtonDown:
                    if (adjusting) break;
                    adjusting = true;
                    Thread downRampThread = new Thread(new Runnable() {

                        @Override
                        public void run () {
                            while (adjusting) {
                                if (autoMode) {
                                    speedStep = 1.0f;
                                } else {
                                    speedStep += 1.0f;
                                }

                                brightness = (int) (brightness - speedStep);

                                // This local shadows the minLevel field. In manual mode the floor
                                // is the offset. applyBrightness still lifts any written value of
                                // 2 or less to 2.
                                int minLevel = autoMode ? nullLevel : minBrightness;

                                if (brightness < minLevel) {
                                    brightness = minLevel;
                                    handler.sendEmptyMessage(1);
                                    return;
                                }

                                handler.sendEmptyMessage(1);

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    downRampThread.start();
                    break;
            }
            // Returning false leaves the long press unhandled, so releasing the button still
            // delivers onClick. onClick sees adjusting set and stops the ramp instead of stepping
            // again.
            wakeLock.acquireWakeLock();
            return false;
        }
    };

    /**
     * Shared by seekBar and autoSeekBar, which createView attaches it to.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A user drag switches both the checkbox and the system mode to manual before the
                // new value is written, so the written brightness is not overridden by automatic
                // mode.
                autoCheckBox.setChecked(autoMode = false);
                applyBrightnessMode();
                updateVisibility();
                // Progress 0..max maps back to brightness by adding the offset.
                brightness = progress + minBrightness;
                applyBrightness(true);
            }
            wakeLock.acquireWakeLock();
        }

        @Override
        public void onStartTrackingTouch (SeekBar seekBar) {
            wakeLock.acquireWakeLock();
        }

        @Override
        public void onStopTrackingTouch (SeekBar seekBar) {
            wakeLock.acquireWakeLock();
        }
    };

    private CustomSeekBar.OnSeekBarChangeListener autoSeekBarListener = new CustomSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged () {
            // Takes brightness directly from autoSeekBar progress with no offset, then commits it.
            brightness = autoSeekBar.getProgress();
            applyBrightness(true);
            onSeekFinished();
            wakeLock.acquireWakeLock();
        }

        @Override
        public void onStopTrackingTouch () {
            wakeLock.acquireWakeLock();
        }
    };

    public BrightnessPanel (Context context) {
        this.context  = context;
        wakeLock = ScreenWakeLock.getInstance(context);
    }

    /**
     * Only writes when commit is true. Values at or below minLevel are raised to 2 both in the
     * field and in settings; for example, 0 from a down ramp is stored as 2.
     */
    private void applyBrightness (boolean commit) {
        if (commit) {
            if (brightness <= minLevel) brightness = minLevel;
            SystemBrightness.writeBrightness(context, brightness);
        }
    }

    private void onSeekFinished () {
    }

    /**
     * Scans the full sensor list for a light sensor; an empty list gives false. updateVisibility
     * calls it on every refresh.
     */
    public static boolean hasLightSensor (Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        boolean found = false;
        for (int i = 0; i < deviceSensors.size(); i++) {
            if (deviceSensors.get(i).getType() == Sensor.TYPE_LIGHT) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Re-reads brightness from settings, so any in-memory value is replaced by the stored one. It
     * then rebuilds the seek bar range from it and writes the mode taken from the checkbox.
     */
    private void syncFromSystem () {
        autoMode = autoCheckBox.isChecked();
        brightness = SystemBrightness.readBrightness(contentResolver, autoMode);

        seekBar.setMax(maxLevel - minBrightness);
        seekBar.setProgress(brightness - minBrightness);

        updateVisibility();
        applyBrightnessMode();
    }

    /**
     * Returns the smallest fixed level among 30, 55, ..., 230 and 255 that is at least brightness,
     * and records it in targetBrightness. Examples: 100 gives 105, 105 gives 105, 231 gives 255,
     * and anything up to 30 gives 30.
     */
    private int nextStepBrightness () {
        int level;
        if (brightness > 30 * unitLevel) {
            if (brightness > 55 * unitLevel) {
                if (brightness > 80 * unitLevel) {
                    if (brightness > 105 * unitLevel) {
                        if (brightness > 130 * unitLevel) {
                            if (brightness > 155 * unitLevel) {
                                if (brightness > 180 * unitLevel) {
                                    if (brightness > 205 * unitLevel) {
                                        if (brightness > 230 * unitLevel) {
                                            level = maxLevel;
                                        } else {
                                            level = 230 * unitLevel;
                                        }
                                    } else {
                                        level = 205 * unitLevel;
                                    }
                                } else {
                                    level = 180 * unitLevel;
                                }
                            } else {
                                level = 155 * unitLevel;
                            }
                        } else {
                            level = 130 * unitLevel;
                        }
                    } else {
                        level = 105 * unitLevel;
                    }
                } else {
                    level = 80 * unitLevel;
                }
            } else {
                level = 55 * unitLevel;
            }
        } else {
            level = 30 * unitLevel;
        }
        targetBrightness = level;
        return targetBrightness;
    }

    /**
     * Builds the view tree for one show call. It reads the current mode, inflates the layout,
     * positions the panel, wires listeners and loads brightness from settings.
     */
    private void createView () {

        contentResolver = context.getContentResolver();
        autoMode = SystemBrightness.isAutoMode(contentResolver);

        overlayLayout = (RelativeLayout) View.inflate(context, R.layout.grid_brightnesscontrol, null);
        panelLayout = (RelativeLayout) overlayLayout.findViewById(R.id.gridBrightnessControlLayout);
        keyboardHidden = (context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES);

        int screen_height = context.getResources().getDimensionPixelSize(R.dimen.screen_height);
        int screen_width = context.getResources().getDimensionPixelSize(R.dimen.screen_width);
        // The panel goes to the end side when cornerRight exceeds half of screen_width, otherwise
        // to the start side.
        int cornerRight = screen_height - context.getResources().getDimensionPixelSize(R.dimen.cornertab_width);
        int windows_center_x = context.getResources().getDimensionPixelSize(R.dimen.screen_width) / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_width),
                context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_height));
        if (cornerRight > windows_center_x) {
            // ALIGN_PARENT_END and START exist from API 17. Older versions fall back to RIGHT and
            // LEFT.
            params.addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT);
            MarginLayoutParamsCompat.setMarginEnd(params, context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_right_margin));
        } else {
            params.addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT);
            MarginLayoutParamsCompat.setMarginStart(params, context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_left_margin));
        }
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_bottom_margin);
        // Keeps the bottom margin no lower than minus half the panel height, so at most half the
        // panel extends below the bottom edge.
        if (params.bottomMargin + context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_height) / 2 < 0) {
            params.bottomMargin = 0 - context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_height) / 2;
        }
        // Caps the bottom margin at screen_width minus the configured bottom margin minus the
        // panel height.
        params.bottomMargin = (params.bottomMargin <= (screen_width
                - context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_bottom_margin)
                - context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_height)))
                ? params.bottomMargin
                : screen_width
                - context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_bottom_margin)
                - context.getResources().getDimensionPixelSize(R.dimen.brightnessmenu_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        panelLayout.setLayoutParams(params);

        upButton = (AppCompatImageButton) overlayLayout.findViewById(R.id.gridbrightnessControlButtonUp);
        downButton = (AppCompatImageButton) overlayLayout.findViewById(R.id.gridbrightnessControlButtonDown);

        closeLayout = (LinearLayout) overlayLayout.findViewById(R.id.grid_BrightnessClosed);
        autoCheckBox = (CheckBox) overlayLayout.findViewById(R.id.auto_Check);

        autoLabel = (TextView) overlayLayout.findViewById(R.id.checkBoxBrightness_button);

        seekBarTopMarginLayout = (LinearLayout) overlayLayout.findViewById(R.id.seekbar_topmargin_layout);

        seekBar = (SeekBar) overlayLayout.findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        noSupportText = (TextView) overlayLayout.findViewById(R.id.noSupportLightSensor);

        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        closeLayout.setOnClickListener(this);

        autoCheckBox.setOnClickListener(this);
        autoLabel.setOnClickListener(this);

        upButton.setOnLongClickListener(longClickListener);
        downButton.setOnLongClickListener(longClickListener);

        upButton.setOnTouchListener(this);
        downButton.setOnTouchListener(this);

        // The full-screen background takes taps outside the panel and closes it through
        // onBackgroundTapped.
        overlayLayout.findViewById(R.id.gridBrightnessControlLayoutBackground).setOnClickListener(this);
        panelLayout.setOnTouchListener(this);

        overlayLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        autoSeekBar = (SeekBar) overlayLayout.findViewById(R.id.auto_seekBar);
        // The auto seek bar reuses seekBarListener, so a drag on it also forces manual mode.
        autoSeekBar.setOnSeekBarChangeListener(seekBarListener);

        autoSeekBarBackground = (ImageView) overlayLayout.findViewById(R.id.auto_seekbar_bg);

        // Brightness is read fresh on every show, so the panel starts from the current system
        // value.
        brightness = SystemBrightness.readBrightness(contentResolver, autoMode);

        seekBar.setMax(maxLevel - minBrightness);
        seekBar.setProgress(brightness - minBrightness);

        updateVisibility();
    }

    /**
     * Refreshes enablement and visibility after each change. With a light sensor, it shows the
     * seek bar and checkbox and syncs the checkbox to autoMode. Without one, it hides the checkbox
     * and shows the no-support text.
     */
    private void updateVisibility () {
        if (!adjusting) {
            enableControls();
        }

        if (hasLightSensor(context)) {
            seekBar.setVisibility(View.VISIBLE);
            autoSeekBar.setVisibility(View.GONE);
            autoSeekBarBackground.setVisibility(View.GONE);
            seekBarTopMarginLayout.setVisibility(View.GONE);
            autoLabel.setVisibility(View.GONE);
            autoCheckBox.setVisibility(View.VISIBLE);

            if ((autoMode)) {
                autoCheckBox.setChecked(true);
            } else {
                if (autoDisabled && keyboardHidden) {
                    autoCheckBox.setEnabled(false);

                    autoLabel.setVisibility(View.VISIBLE);
                    noSupportText.setEnabled(false);

                } else {
                    autoCheckBox.setChecked(false);
                }
            }
        } else {
            autoCheckBox.setVisibility(View.GONE);
            autoSeekBar.setVisibility(View.GONE);
            autoSeekBarBackground.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            noSupportText.setVisibility(View.VISIBLE);
        }
    }

    private void enableControls () {
        downButton.setEnabled(true);
        upButton.setEnabled(true);
        seekBar.setEnabled(true);
        autoSeekBar.setEnabled(true);
        autoCheckBox.setEnabled(true);
        autoLabel.setEnabled(true);
    }

    private void applyBrightnessMode () {
        if (autoMode) {
            SystemBrightness.setAutoMode(context);
        } else {
            SystemBrightness.setManualMode(context);
        }
    }

    private void onBackgroundTapped () {
        hide();
    }

    /**
     * The window is full screen so the background can catch outside taps. FLAG_NOT_FOCUSABLE keeps
     * key input away from the overlay.
     */
    private void createLayoutParams () {
        // Built once and reused on later show calls.
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    DisplayUtils.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        }
    }

    /**
     * Inflates a fresh view each call, so hide must run before the next show or the old overlay
     * stays attached.
     */
    public void show () {
        createView();
        createLayoutParams();
        // The tag names this overlay in FloatingWindowManager. hide removes it by view reference.
        FloatingWindowManager.getInstance(context).addTaggedView(overlayLayout, layoutParams, "brightnessControlUI");
        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
        panelLayout.startAnimation(fadeInAnimation);
        wakeLock.acquireWakeLock();
    }

    /**
     * Any exception from removing the view is logged and swallowed, so hide never throws.
     */
    public void hide () {
        wakeLock.acquireWakeLock();
        try {
            FloatingWindowManager.getInstance(context).removeView(overlayLayout);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onClick (View view) {
        switch (view.getId()) {
            case R.id.gridBrightnessControlLayoutBackground:
                onBackgroundTapped();
                return;
            case R.id.grid_BrightnessClosed:
                hide();
                break;
            case R.id.auto_Check:
                syncFromSystem();
                break;
            case R.id.checkBoxBrightness_button:
                Toast.makeText(context, R.string.automatic_brightness_message, Toast.LENGTH_SHORT).show();
                break;
            // A tap first forces manual mode and re-reads the stored brightness, then steps from
            // that value.
            case R.id.gridbrightnessControlButtonUp:
                autoCheckBox.setChecked(autoMode = false);
                syncFromSystem();
                // If the other button is held at the same time, the tap does nothing.
                if (downButton.isPressed()) {
                    break;
                } else {
                    // A click that follows a long press ends the ramp here and does not step.
                    if (adjusting) {
                        adjusting = false;
                        speedStep = 0.0f;
                        break;
                    }
                    if (autoMode) {
                        brightness = brightness + 1;
                    } else {
                        // Moves up to the next fixed level, or one gap higher when already on a
                        // level. Examples: 100 becomes 105, 105 becomes 130, and 255 becomes 280,
                        // which is then clamped to 255.
                        int next_level = nextStepBrightness();
                        if (next_level != brightness) {
                            brightness += (next_level - brightness);
                        } else {
                            brightness += stepSize;
                        }
                    }

                    if (brightness > maxLevel) {
                        brightness = maxLevel;
                        seekBar.setProgress(brightness - minBrightness);
                        updateVisibility();
                        applyBrightness(true);
                    } else {
                        seekBar.setProgress(brightness - minBrightness);
                        updateVisibility();
                        applyBrightness(true);
                    }
                }
                break;
            case R.id.gridbrightnessControlButtonDown:
                autoCheckBox.setChecked(autoMode = false);
                syncFromSystem();
                if (upButton.isPressed()) {
                    break;
                } else {
                    if (adjusting) {
                        adjusting = false;
                        speedStep = 0.0f;
                        break;
                    }
                    if (autoMode) {
                        brightness = brightness - 1;
                    } else {
                        // At or below 30, brightness drops to the offset, which applyBrightness
                        // writes as 2.
                        if (brightness <= 30 * unitLevel) {
                            brightness = minBrightness;
                        } else {
                            // Moves to the level below. Examples: 100 gives next level 105, so 105
                            // - 25 = 80; 105 equals its level and also becomes 80; 255 becomes
                            // 230.
                            int next_level = nextStepBrightness();
                            if (next_level != brightness) {
                                brightness -= (brightness - (next_level - stepSize));
                            } else {
                                brightness -= stepSize;
                            }
                        }
                    }
                    if (brightness < minBrightness) {
                        brightness = minBrightness;
                        seekBar.setProgress(brightness - minBrightness);
                        updateVisibility();
                        applyBrightness(true);
                    } else {
                        seekBar.setProgress(brightness - minBrightness);
                        updateVisibility();
                        applyBrightness(true);
                    }
                }
                break;
        }
        wakeLock.acquireWakeLock();
    }

    /**
     * Returning false everywhere lets the view's own press and click handling run after the wake
     * lock is renewed.
     */
    @Override
    public boolean onTouch (View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                wakeLock.acquireWakeLock();
                return false;
            case MotionEvent.ACTION_UP:
                // Releasing a button ends any running long-press ramp; a button still pressed
                // clicks next, and onClick ends the ramp there so the click does not step again.
                if (!view.isPressed()) {
                    adjusting = false;
                    speedStep = 0.0f;
                }
                wakeLock.acquireWakeLock();
                return false;
        }
        wakeLock.acquireWakeLock();
        return false;
    }
}
