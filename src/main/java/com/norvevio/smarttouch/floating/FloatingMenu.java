/*
 * Runs a floating touch bubble and the circular shortcut menu it opens, using two overlay windows:
 * a bubble window holding the small button, and a root window holding the command layout, trash
 * box, settings button and a draggable copy of the bubble. Touches on the bubble flow through
 * handleTouch, which drags the copy, drops it in the trash box to close everything, or on release
 * flings it or returns it to a screen edge; a tap or a double tap, as configured, opens the menu.
 * Visual and window changes are driven by the inner state machine, whose flags hold a bubble state
 * in the low byte and a panel state in the high byte; delayed steps travel as handler messages
 * tagged by byte, so each kind can be cancelled alone. Menu items are rebuilt lazily from the
 * stored shortcut list when it changes or something marks them dirty, and item clicks launch apps,
 * shortcuts or built-in device actions. show must attach both windows before any state is
 * dispatched, and hide or hideAll detach them again.
 */
package com.norvevio.smarttouch.floating;

import android.accessibilityservice.AccessibilityService;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.STApplication;
import com.norvevio.smarttouch.controller.accessibility.AccessibilityUtils;
import com.norvevio.smarttouch.controller.brightness.BrightnessPanel;
import com.norvevio.smarttouch.controller.connectivity.ConnectivityUtils;
import com.norvevio.smarttouch.controller.hotspot.WifiHotspotController;
import com.norvevio.smarttouch.controller.lockscreen.ScreenLocker;
import com.norvevio.smarttouch.controller.lockscreen2.FloatingLockScreen;
import com.norvevio.smarttouch.controller.memory.MemoryCleaner;
import com.norvevio.smarttouch.controller.recording.RecordingActivity;
import com.norvevio.smarttouch.controller.ringer.RingerController;
import com.norvevio.smarttouch.controller.rotation.RotationSettings;
import com.norvevio.smarttouch.controller.screenshot.ScreenshotActivity;
import com.norvevio.smarttouch.controller.screenshot.ScreenshotGuideActivity;
import com.norvevio.smarttouch.controller.screenshot.ScreenshotSupport;
import com.norvevio.smarttouch.controller.torch.DistressSignalManager;
import com.norvevio.smarttouch.controller.torch.DistressSignalService;
import com.norvevio.smarttouch.controller.torch.TorchController;
import com.norvevio.smarttouch.epanel.EPanelActivity;
import com.norvevio.smarttouch.external.firebase.analytics.AnalyticsTracker;
import com.norvevio.smarttouch.floating.widget.CircleCmdLayout;
import com.norvevio.smarttouch.floating.widget.ShortcutAdapter;
import com.norvevio.smarttouch.floating.widget.TrashBoxLayout;
import com.norvevio.smarttouch.home.HomeIcons;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.constants.FloatingConfig;
import com.norvevio.smarttouch.constants.ShortcutAction;
import com.norvevio.smarttouch.constants.ShortcutList;
import com.norvevio.smarttouch.model.action.ItemClickListener;
import com.norvevio.smarttouch.model.action.LaunchCategory;
import com.norvevio.smarttouch.model.action.LaunchItem;
import com.norvevio.smarttouch.permisson.request.PermissionUtil;
import com.norvevio.smarttouch.util.BackgroundHandler;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.ShortcutHelper;
import com.norvevio.smarttouch.util.ViewUtils;
import com.norvevio.smarttouch.widget.animator.AnimatorInterpolators;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as the click, key and touch listener for its own views and as the item and reorder
 * listener of the command layout, so all menu input funnels into this one object and its shared
 * fields.
 */
public class FloatingMenu implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener, ItemClickListener,
        CircleCmdLayout.ItemChangeListener {
    /**
     * Feeds the command layout; its items are replaced by refreshConfiguration on each show or
     * expand.
     */
    ShortcutAdapter adapter = null;
    /**
     * Created on the first brightness action and reused afterwards.
     */
    BrightnessPanel brightnessController;
    /**
     * Created on the first touch lock action and reused afterwards; hide(true) removes its
     * overlay.
     */
    FloatingLockScreen touchLockController;
    private ShortcutList shortcutStore = null;
    /**
     * True from a successful attach of both windows in show until hide(true) or hideAll detaches
     * them; show attaches only while this is false.
     */
    private boolean visible = false;
    /**
     * Passed on to the command layout's expand; each show and expand call overwrites it.
     */
    private boolean fromTouch = false;
    /**
     * 1 docks the bubble on the right edge and 2 on the left, as computeSideX shows; handleTouch
     * sets it from the half of the screen where the finger lifted, and refreshConfiguration from
     * the stored edge side.
     */
    private int dockSide = 1;
    /**
     * Set when the locale changes; refreshConfiguration then reloads descriptions once and clears
     * it.
     */
    private boolean needsReload = false;
    /**
     * Kept as a copy, so later comparisons see the configuration as it was rather than the live
     * object.
     */
    private Configuration lastConfiguration = new Configuration();
    private FloatingWindow rootPanel = null;
    private FloatingWindow subPanel = null;
    private FrameLayout rootLayout;
    /**
     * Shown with the open menu only when the settings option is on; hidden when a drag starts or
     * the menu minimizes.
     */
    private View miscLayout;
    private TrashBoxLayout trashBox;
    /**
     * A copy of the bubble inside the root window; it is what the user drags and what animates to
     * an edge, while subMinimizedButton stays in the bubble window.
     */
    private ImageButton minimizedButton;
    private ImageButton settingsButton;
    private ImageButton subMinimizedButton;
    private FrameLayout subLayout;
    private View spacerView;
    private CircleCmdLayout cmdLayout;
    private final MenuStateMachine stateMachine = new MenuStateMachine();
    /**
     * The ratio pair last applied by updatePosition; -1 in both slots means the default centred
     * spot. The array passed in is kept, not copied.
     */
    private float[] lastPosition = new float[2];
    /**
     * Bubble's top-left corner minus the finger's raw position at touch down, so the dragged copy
     * keeps the same grip point under the finger.
     */
    private Point touchOffset = new Point();
    private Point touchStart = new Point();
    private Point buttonPosition = new Point();
    /**
     * Becomes true once the finger moves past the touch threshold; until then the gesture counts
     * as a tap.
     */
    private boolean dragging = false;
    /**
     * True only for gestures that began while the menu was collapsed; move and up events are
     * ignored otherwise.
     */
    private boolean touchActive = false;
    /**
     * 0 is the faded idle look of the bubble and 1 the fully awake look.
     */
    private float animationProgress = 0F;
    /**
     * Idle opacity of the bubble, the configured touch alpha percent divided by 100;
     * setAnimationProgress adds up to 0.55 on top.
     */
    private float baseAlpha;
    /**
     * Starts at -1 so the first setAnimationProgress call always applies a stroke; afterwards a
     * stroke is set only when the computed width changes.
     */
    private int strokeWidth = -1;
    private GestureDetector gestureDetector;
    /**
     * Button edge in pixels, set by refresh; computeSideX and the position clamps read it, so
     * refresh must run before any positioning.
     */
    private int buttonSize;
    private SwipeTracker swipeTracker = null;
    private VisibilityListener listener = null;
    private TrashBoxController trashBoxController = null;
    /**
     * Shortcut ids the current items were built from; buildItems compares the stored list against
     * it to detect changes.
     */
    private ArrayList<String> lastItems = null;
    /**
     * Cached item list reused by buildItems while neither the ids nor the dirty flag call for a
     * rebuild.
     */
    private ArrayList<LaunchCategory> items = null;
    private boolean itemsDirty = false;
    /**
     * Last seen add-action setting; refresh marks items dirty when the configured value differs.
     */
    private boolean addActionOn = false;
    /**
     * Posted 500 ms after a touch down on the bubble and removed on release, so the trash box
     * appears only for a press held that long.
     */
    private final Runnable showTrashBoxRunnable = new Runnable() {
        public void run() {
            FloatingMenu.this.trashBoxController.show();
        }
    };
    private Context context;
    private FloatingHandler handler;

    /**
     * Builds both windows without attaching them; show does that later. initViews has to run
     * first, since the adapter hookup and the trash box controller use views it creates.
     */
    public FloatingMenu(Context context) {
        this.context = context;
        this.handler = new FloatingHandler(this);
        this.swipeTracker = new SwipeTracker(this.context);
        this.lastConfiguration = new Configuration(context.getResources().getConfiguration());
        this.shortcutStore = new ShortcutList(this.context);
        this.initViews();
        this.adapter = new ShortcutAdapter(null, this);
        this.cmdLayout.setItemAdapter(this.adapter);
        this.trashBoxController = new TrashBoxController(this.trashBox, this.spacerView);
        this.cmdLayout.setTrashBoxUIController(this.trashBoxController);
        this.cmdLayout.setOnItemChangedListener(this);
        this.cmdLayout.setOnBackgroundClickListener(this);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.rootPanel = new FloatingWindow(this.context, this.rootLayout, windowManager, 1);
        // Only the root window is set to pass touches through; the bubble window keeps the
        // default.
        this.rootPanel.setPassTouches(true);
        this.subPanel = new FloatingWindow(this.context, subLayout, windowManager, 2);
        this.addActionOn = FloatingConfig.getInstance().isAddActionOn();
    }

    private int getVerticalOffset(Resources res) {
        return res.getDimensionPixelSize(R.dimen.minimized_button_verical_offset);
    }

    /**
     * Scales the source to a 127 dp square and keeps its pixels only where the mask resource has
     * alpha. Throws IllegalArgumentException when the context or bitmap is null or maskRes is not
     * positive. The scaled copies and the decoded mask are recycled before returning.
     */
    private Bitmap createMaskedBitmap(Bitmap origBitmap, Context context, int maskRes) {
        if (context != null && origBitmap != null && maskRes > 0) {
            Canvas canvas = new Canvas();
            int maskWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 127F, context.getResources().getDisplayMetrics());
            int maskHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 127F, context.getResources().getDisplayMetrics());

            Bitmap bitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(origBitmap, maskWidth, maskHeight, true);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
            // DST_IN keeps the icon already on the canvas, scaled by the alpha of what is drawn
            // next, which is the mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(), maskRes);
            Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, maskWidth, maskHeight, true);

            canvas.drawBitmap(scaledMask, 0, 0, paint);
            paint.setXfermode(null);
            maskBitmap.recycle();
            scaledMask.recycle();
            scaledBitmap.recycle();

            return bitmap;
        } else {
            throw new IllegalArgumentException("Context is " + context + " and Bitmap object is " + origBitmap);
        }
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns the view's FrameLayout params, installing fresh WRAP_CONTENT ones when it has
     * another type, which drops the old width and height. For a null view the params belong to no
     * view, so setting fields on them has no visible effect.
     */
    private FrameLayout.LayoutParams ensureLayoutParams(View view) {
        if (view == null)
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) layoutParams;
        } else {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(frameLayoutParams);
            return frameLayoutParams;
        }
    }

    /**
     * Maps progress 0..1 onto the bubble's look: stroke width from full to 0, layout alpha from
     * baseAlpha to baseAlpha + 0.55, scale from 0.875 to 1. Example with baseAlpha 0.4 and
     * progress 0.5: alpha 0.675, scale 0.9375, stroke alpha 255 - 127 = 128. The state machine's
     * animator calls it on each frame.
     */
    private void setAnimationProgress(float progress) {
        Drawable background = this.subMinimizedButton.getBackground();
        int value;
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) background;
            value = this.context.getResources().getDimensionPixelSize(R.dimen.minimized_button_stroke_width);
            // stroke fades out and thins as the progress grows
            int color = 255 - (int) (255.0F * progress) << 24 | 0xFAFAFA;
            int width = value - (int) (value * progress);
            if (this.strokeWidth != width) {
                this.strokeWidth = width;
                drawable.setStroke(width, color);
                drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            }
        }

        // Alpha and scale are written only when they differ from the current values, skipping
        // redundant view updates on each animator frame.
        if (this.subLayout.getAlpha() != this.baseAlpha + 0.55F * progress) {
            this.subLayout.setAlpha(this.baseAlpha + 0.55F * progress);
        }

        boolean sameScale = this.subLayout.getScaleX() == 0.875F + 0.125F * progress;
        if (!sameScale) {
            this.subLayout.setScaleX(0.875F + 0.125F * progress);
            this.subLayout.setScaleY(0.875F + 0.125F * progress);
        }

        this.animationProgress = progress;
    }

    /**
     * With no bitmap both buttons fall back to the default icon; otherwise both show the icon,
     * masked first when asked. From Lollipop on the icon is wrapped in a ripple using the list
     * ripple colour for the pressed state, and that one ripple drawable is set on both buttons.
     */
    private void setIcon(Bitmap bitmap, boolean masked) {
        if (bitmap == null) {
            subMinimizedButton.setImageResource(R.drawable.st_touch_icon_0);
            minimizedButton.setImageResource(R.drawable.st_touch_icon_0);
        } else {
            Bitmap icon = bitmap;
            if (masked) {
                icon = createMaskedBitmap(bitmap, this.context, R.drawable.dashboard_appbar_user);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int[][] states = new int[][]{{android.R.attr.state_pressed}};
                int[] colors = new int[]{this.context.getResources().getColor(R.color.baseui_list_ripple_color)};
                Drawable ripple = new RippleDrawable(new ColorStateList(states, colors), this.toDrawable(icon), null);
                this.subMinimizedButton.setImageDrawable(ripple);
                this.minimizedButton.setImageDrawable(ripple);
            } else {
                this.subMinimizedButton.setImageDrawable(this.toDrawable(icon));
                this.minimizedButton.setImageDrawable(this.toDrawable(icon));
            }

        }
    }

    /**
     * what 1 carries a state code in arg1 from sendDelayed and feeds it to the state machine; what
     * 2 comes from scheduleOpenSettings and opens the settings screen.
     */
    private void dispatchMessage(Message message) {
        switch (message.what) {
            case 1:
                this.stateMachine.dispatch(message.arg1);
                break;
            case 2:
                ShortcutHelper.startSettingsActivity(this.context);
                break;
            default:
                Logger.error("Handler msg is not available : " + message.what);
        }

    }

    /**
     * Runs for every event on the bubble before the gesture detector sees it. Down prepares the
     * root window and the draggable copy, move starts and follows the drag, and up or cancel
     * either drops the bubble in the trash box, treats the gesture as a tap, or sends the copy to
     * an edge.
     */
    private void handleTouch(MotionEvent event) {
        int action = event.getAction();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            // Hover enter wakes the bubble at once; hover exit fades it after 30 ms, which a new
            // hover enter or touch down cancels through cancelPending.
            this.stateMachine.dispatch(3);
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            this.stateMachine.sendDelayed(1, 30L);
        } else if (action == MotionEvent.ACTION_DOWN) {
            this.dragging = false;
            // A gesture that starts while the menu is open is ignored until the next down.
            this.touchActive = this.cmdLayout.isCollapsed();
            if (!touchActive) {
                return;
            }

            // Drops a pending fade-out and any trash box timer left from an earlier press before
            // arming a new one.
            this.stateMachine.cancelPending();
            this.handler.removeCallbacks(this.showTrashBoxRunnable);

            this.handler.postDelayed(this.showTrashBoxRunnable, 500L);
            if (this.cmdLayout.isCollapsed() && this.cmdLayout.getVisibility() != View.GONE) {
                this.cmdLayout.setVisibility(View.GONE);
            }

            if (this.miscLayout != null && this.miscLayout.getVisibility() != View.GONE) {
                this.miscLayout.setVisibility(View.GONE);
            }

            // Example: finger at (500, 800) and bubble at (480, 770) give offset (-20, -30), so
            // the copy starts exactly over the bubble and then follows the finger with that
            // offset.
            this.touchStart.x = rawX;
            this.touchStart.y = rawY;
            int[] location = new int[2];
            this.subMinimizedButton.getLocationOnScreen(location);
            this.touchOffset.x = location[0] - rawX;
            this.touchOffset.y = location[1] - rawY;
            this.buttonPosition.x = rawX + this.touchOffset.x;
            this.buttonPosition.y = rawY + this.touchOffset.y;
            this.minimizedButton.setX(this.buttonPosition.x);
            this.minimizedButton.setY(this.buttonPosition.y);
            this.minimizedButton.setScaleX(1F);
            this.minimizedButton.setScaleY(1F);
            this.minimizedButton.setAlpha(0.85F);
            // The copy stays hidden until the move threshold is crossed, so a plain tap shows no
            // dragged button; the root window is shown but neither focusable nor dimmed.
            this.minimizedButton.setVisibility(View.GONE);
            this.rootPanel.setVisibility(View.VISIBLE);
            this.rootPanel.setFocusable(false);
            this.rootPanel.setBackgroundDim(false);
            this.swipeTracker.clear();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!touchActive) {
                return;
            }

            if (!this.dragging) {
                // Movement up to this distance still counts as a tap.
                int threshold = context.getResources().getDimensionPixelSize(R.dimen.minimized_button_touch_threshold);
                if (ViewUtils.distance(this.touchStart.x, this.touchStart.y, rawX, rawY) > threshold) {
                    this.dragging = true;
                    this.minimizedButton.setVisibility(View.VISIBLE);
                    rootPanel.setVisibility(View.VISIBLE);

                    if (this.subMinimizedButton.getVisibility() == View.VISIBLE) {
                        // INVISIBLE keeps the bubble's layout while the copy stands in for it on
                        // screen.
                        this.subMinimizedButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (this.dragging) {
                this.buttonPosition.x = rawX + this.touchOffset.x;
                this.buttonPosition.y = rawY + this.touchOffset.y;
                // Only y is clamped, keeping the copy vertically on screen; x may go past either
                // side.
                int maxY = context.getResources().getDisplayMetrics().heightPixels - this.minimizedButton.getHeight();
                this.buttonPosition.y = Math.max(this.buttonPosition.y, 0);
                this.buttonPosition.y = Math.min(this.buttonPosition.y, maxY);
                this.minimizedButton.setX(this.buttonPosition.x);
                this.minimizedButton.setY(this.buttonPosition.y);
                this.trashBoxController.onDragMove(this.getButtonRect());
                this.swipeTracker.addEvent(event);
            }
        } else {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return;
            }

            if (!this.touchActive) {
                return;
            }

            this.handler.removeCallbacks(this.showTrashBoxRunnable);
            Rect buttonRect = this.getButtonRect();
            // A release inside the active trash box plays the removal with a snapshot of the copy
            // and then fully hides the menu through hide(true), ending the gesture here.
            if (this.trashBoxController.isActive() && this.trashBoxController.isInTrashBox(buttonRect)) {
                this.minimizedButton.setVisibility(View.GONE);
                final BitmapDrawable snapshot = this.captureView(this.minimizedButton);
                this.trashBoxController.playRemoveAnimation(snapshot, new Runnable() {
                    public void run() {
                        FloatingMenu.this.hide(true);
                    }
                });
                return;
            }

            this.trashBoxController.hide();
            // A lift left of the middle docks to side 2, otherwise side 1; expand and
            // setGravityForSide use this side.
            if (rawX < this.context.getResources().getDisplayMetrics().widthPixels / 2) {
                this.dockSide = 2;
            } else {
                this.dockSide = 1;
            }

            if (!this.dragging) {
                // expand gesture 1: single tap
                if (FloatingConfig.getExpandGesture(this.context) == 1) {
                    // expand returns true in the code shown, so with a collapsed layout a tap
                    // opens the menu; the root window is removed and the bubble faded only when
                    // the layout was already open.
                    if (!this.cmdLayout.isCollapsed() || !this.expand(this.dockSide, false)) {
                        this.rootPanel.setVisibility(View.GONE);
                        this.stateMachine.dispatch(1);
                    }
                } else if (this.cmdLayout.isCollapsed()) {
                    // A tap that opens nothing takes down the full-screen window shown on touch
                    // down, which would otherwise stay over the screen.
                    this.rootPanel.setVisibility(View.GONE);
                }
            } else {
                float[] velocity = new float[2];
                // A fling with a computed velocity throws the copy toward an edge through state 8;
                // otherwise state 6 slides it to the nearer side.
                if (this.swipeTracker.computeVelocity(velocity)) {
                    this.stateMachine.transition(8, velocity);
                } else {
                    this.stateMachine.dispatch(6);
                }

                if (this.subMinimizedButton.getVisibility() == View.VISIBLE) {
                    this.subMinimizedButton.setVisibility(View.INVISIBLE);
                }
            }

            // Runs for both taps and drags, ending the tracker's use for this gesture.
            this.swipeTracker.release();
        }

    }

    /**
     * Places the bubble window from an [x, y] ratio pair. x always comes from the dock side; y is
     * top for 0, bottom for 1, centred plus an offset for -1, and otherwise centred on ratio times
     * screen height. A null or short array falls back to the window's current ratio, and a y
     * outside 0..1 other than -1 resets both slots to -1 in the caller's array.
     */
    private void updatePosition(float[] positionRatio) {
        Resources res = this.context.getResources();

        if (positionRatio == null || positionRatio.length <= 1) {
            positionRatio = this.subPanel.getPositionRatio();
        } else if (positionRatio[1] != -1F && (positionRatio[1] < 0F || positionRatio[1] > 1F)) {
            positionRatio[0] = -1F;
            positionRatio[1] = -1F;
        }

        this.lastPosition = positionRatio;
        int[] winSize = this.subPanel.getSize();
        // Margin between window width and button, so the computed positions line the button, not
        // the window edge, up with the sides.
        int halfSize = (winSize[0] - this.buttonSize) / 2;
        int screenHeight = res.getDisplayMetrics().heightPixels;

        int x;
        int y;
        if (positionRatio[0] == -1F && positionRatio[1] == -1F) {
            x = (int) (this.dockSide == 2 ? this.computeSideX(2) : this.computeSideX(1)) - halfSize;
            y = (int) (0.5F * screenHeight + 0.5D) - winSize[1] / 2 + this.getVerticalOffset(res);
        } else {
            x = (int) (this.dockSide == 2 ? this.computeSideX(2) : this.computeSideX(1)) - halfSize;
            // Example: screen height 2000, window height 48 and y ratio 0.25 give 500 - 24 = 476
            // before clamping; the result stays between -halfSize and screenHeight - buttonSize -
            // halfSize.
            y = Math.max(-halfSize, positionRatio[1] == 0.0F ? -halfSize : (positionRatio[1] == 1.0F ? screenHeight - winSize[1] + halfSize : (positionRatio[1] == -1.0F ? (int) (0.5F * screenHeight + 0.5D) - winSize[1] / 2 + this.getVerticalOffset(res) : (int) (screenHeight * positionRatio[1] + 0.5D) - winSize[1] / 2)));
            y = Math.min(screenHeight - this.buttonSize - halfSize, y);
        }

        this.subPanel.setPosition(x, y);
    }

    /**
     * Entries missing either label or icon still need loadLabelAndIcon.
     */
    private boolean isIncomplete(LaunchCategory entry) {
        return entry.label == null || entry.icon == null;
    }

    /**
     * Draws the view into a new bitmap of its current size; a view with zero width or height makes
     * createBitmap throw IllegalArgumentException.
     */
    private BitmapDrawable captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(this.context.getResources(), bitmap);
    }

    private void setGravityForSide(int side) {
        // The settings button goes to the bottom corner opposite the docked bubble: right for side
        // 2, which is the left edge, and left otherwise.
        this.ensureLayoutParams(this.settingsButton).gravity = side == 2 ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.BOTTOM | Gravity.LEFT;
    }

    /**
     * Refreshes a toggle's look after its action ran and marks items dirty so rebuilt items
     * reflect the new state. Rotation relabels the item text found through the button's
     * grandparent; sound mode picks the background from the ringer mode and leaves it unchanged
     * for an unknown mode.
     */
    private void updateToggleState(ShortcutAction action, ToggleButton button) {
        this.markItemsDirty();
        switch (action) {
            case ACTION_ROTATE_ST:
                View root = (View) button.getParent().getParent();
                ((TextView) root.findViewById(R.id.item_text)).setText(context.getResources().getString(button.isChecked() ? R.string.ST_BODY_AUTOROTATE : R.string.ST_BODY_PORTRAIT));
                break;
            case ACTION_SOUND_MODE_ST:
                int ringerMode = RingerController.getInstance(this.context).getRingerMode();
                int backgroundRes;
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    backgroundRes = R.drawable.st_tools_soundmode_silent;
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    backgroundRes = R.drawable.st_tools_soundmode_vibrate;
                } else {
                    if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                        return;
                    }

                    backgroundRes = R.drawable.st_tools_soundmode_normal;
                }

                button.setBackgroundResource(backgroundRes);
        }

    }

    /**
     * Left x for side 2 is inset - buttonSize and right x for side 1 is screenWidth - inset, with
     * inset three quarters of the button, so a quarter of the button hangs past either edge.
     * Example: a 48 px button on a 1080 px screen gives -12 and 1044.
     */
    private float computeSideX(int side) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int inset = buttonSize * 3 / 4;
        return side == 2 ? inset - buttonSize : screenWidth - inset;
    }

    /**
     * Inflates both layouts, registers this object as their listener, and adds the command layout
     * and an empty spacer view into the root layout.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        this.rootLayout = (FrameLayout) inflater.inflate(R.layout.main_floating_layout, null);
        this.miscLayout = this.rootLayout.findViewById(R.id.misc_layout);
        this.trashBox = this.rootLayout.findViewById(R.id.trashbox_layout);
        this.minimizedButton = this.rootLayout.findViewById(R.id.main_minimized_btn);
        this.settingsButton = this.rootLayout.findViewById(R.id.settings_btn);
        this.subLayout = (FrameLayout) inflater.inflate(R.layout.sub_floating_layout, null);
        this.subMinimizedButton = this.subLayout.findViewById(R.id.sub_minimized_btn);
        this.settingsButton.setOnClickListener(this);
        this.rootLayout.setOnTouchListener(this);
        this.rootLayout.setOnClickListener(this);
        this.rootLayout.setOnKeyListener(this);
        this.subMinimizedButton.setOnTouchListener(this);
        // Double tap opens the menu only when the configured expand gesture is 2; single taps are
        // handled in handleTouch.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // expand gesture 2: double tap
                if (FloatingConfig.getExpandGesture(FloatingMenu.this.context) == 2) {
                    if (!FloatingMenu.this.cmdLayout.isCollapsed() || !FloatingMenu.this.expand(FloatingMenu.this.dockSide, false)) {
                        FloatingMenu.this.rootPanel.setVisibility(View.GONE);
                        FloatingMenu.this.stateMachine.dispatch(1);
                    }
                }

                return super.onDoubleTap(event);
            }
        });
        this.cmdLayout = new CircleCmdLayout(this.context, this.minimizedButton);
        this.cmdLayout.setId(R.id.cmd_layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserted at child index 2, so its drawing order among the inflated children depends on
        // that position, and the root layout must already hold at least two children.
        this.rootLayout.addView(this.cmdLayout, 2, params);
        this.spacerView = new View(this.context);
        // The spacer is handed to the trash box controller in the constructor.
        this.rootLayout.addView(this.spacerView);
    }

    /**
     * decodeFile yields null when the file is missing or unreadable, and setIcon then uses the
     * default icon.
     */
    private void loadBackground() {
        File iconFile = STApplication.getInstance().getCustomIconFile();
        Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        this.setIcon(bitmap, true);
    }

    /**
     * Catches locale changes not seen by onConfigurationChanged, reloads descriptions once when
     * needed, reads the stored edge side into dockSide, and gives the adapter a rebuilt or cached
     * item list. show and expand call it before positioning, so dockSide is current by then.
     */
    private void refreshConfiguration() {
        Configuration configuration = new Configuration(this.context.getResources().getConfiguration());
        if (!configuration.locale.equals(this.lastConfiguration.locale)) {
            this.needsReload = true;
        }

        this.lastConfiguration = configuration;
        this.dockSide = FloatingConfig.getInstance().getEdgeSide();
        if (this.needsReload) {
            this.updateDescriptions();
            this.needsReload = false;
        }

        this.adapter.setItems(this.buildItems());
    }

    /**
     * A tap outside the items minimizes an open menu and does nothing while the menu is collapsed.
     */
    private void onBackgroundTap() {
        if (!this.isCmdLayoutCollapsed()) {
            this.minimize(false);
        }

    }

    /**
     * Rebuilds when the stored ids differ from lastItems or itemsDirty is set: the main category
     * first, one entry per non-empty id, then the add entry if enabled. Otherwise the cached list
     * is reused. Entries lacking label or icon are then loaded, and those that fail or throw
     * NameNotFoundException are removed, so a cached list stays without them until the next
     * rebuild.
     */
    private ArrayList<LaunchCategory> buildItems() {
        ArrayList<String> shortcuts = this.shortcutStore.getShortcuts();
        boolean changed = false;
        if (this.lastItems == null || !this.lastItems.equals(shortcuts)) {
            this.lastItems = shortcuts;
            changed = true;
        }

        ArrayList<LaunchCategory> result;
        if (changed || this.itemsDirty) {
            this.itemsDirty = false;
            result = new ArrayList<>();
            result.add(LaunchCategory.createMainCategory());
            for (String shortcut : shortcuts) {
                if (!TextUtils.isEmpty(shortcut)) {
                    result.add(new LaunchCategory(shortcut, true));
                }
            }

            if (FloatingConfig.getInstance().isAddActionOn()) {
                result.add(LaunchCategory.createAddCategory());
            }
        } else {
            result = this.items;
        }

        ArrayList<LaunchCategory> invalid = new ArrayList<>();
        for (LaunchCategory entry : result) {
            // the add (1) and close (2) entries carry no loadable resources
            if (entry.category != 2 && entry.category != 1 && this.isIncomplete(entry)) {
                try {
                    if (!entry.loadLabelAndIcon(this.context)) {
                        invalid.add(entry);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    invalid.add(entry);
                    Logger.debug("Failed to load item resource." + e);
                }
            }
        }

        // Removal waits until after the loop, since removing inside the for-each loop would break
        // its iteration.
        for (LaunchCategory entry : invalid) {
            result.remove(entry);
        }

        this.items = result;
        return this.items;
    }

    /**
     * Needs the storage permission; without it the menu minimizes, a permission message shows and
     * the app's settings page opens. With too little storage only a toast appears. Otherwise both
     * windows are detached first and the capture activity starts 50 ms later from the background
     * handler.
     */
    private void startScreenshot() {
        if (PermissionUtil.areAllPermissionsGranted(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            if (!ScreenshotSupport.hasEnoughStorage(this.context)) {
                this.showToast(R.string.ST_POP_UNABLE_TO_CAPTURE_THE_SCREEN_DELETE_SOME_FILES_AND_TRY_AGAIN);
            } else {
                this.hideAll();
                try {
                    BackgroundHandler.postDelayed(0, new Runnable() {
                        public void run() {
                            Intent intent = new Intent(context, ScreenshotActivity.class);
                            // NEW_TASK is required when starting an activity from a context that
                            // is not an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            FloatingMenu.this.context.startActivity(intent);
                        }
                    }, 50L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.minimize(false);
            showToast(R.string.msg_recording_permission_request);
            PermissionUtil.openAppSettings(context);
        }
    }

    /**
     * Same pattern as startScreenshot with audio and storage permissions, but the recording
     * activity starts right after the windows are detached.
     */
    private void startRecording() {
        if (PermissionUtil.areAllPermissionsGranted(context,
                new String[]{"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            hideAll();
            Intent intent = new Intent(this.context, RecordingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);

        } else {

            this.minimize(false);
            showToast(R.string.msg_recording_permission_request);
            PermissionUtil.openAppSettings(context);
        }
    }

    private void openLocationSettings() {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void openAirplaneSettings() {
        try {
            Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.showToast(R.string.str_not_supported);
        }

    }

    /**
     * Targets a settings component by explicit class name; where the device lacks it,
     * ActivityNotFoundException becomes a not-supported toast.
     */
    private void openDataSettings() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.showToast(R.string.str_not_supported);
        }

    }

    private void openSoundSettings() {
        try {
            Intent intent = new Intent("android.settings.SOUND_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.showToast(R.string.str_not_supported);
        }

    }

    private void openSettings() {
        try {
            Intent intent = new Intent("android.settings.SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.showToast(R.string.str_not_supported);
        }

    }

    /**
     * Marks items dirty so labels reload in the new locale, and refreshes the accessibility
     * descriptions of the two buttons that exist.
     */
    private void updateDescriptions() {
        this.markItemsDirty();
        if (this.settingsButton != null) {
            this.settingsButton.setContentDescription(this.context.getText(R.string.button_settings));
        }

        if (this.subMinimizedButton != null) {
            this.subMinimizedButton.setContentDescription(this.context.getText(R.string.app_name));
        }

    }

    /**
     * Moves the draggable copy onto the bubble: window position plus the centring margin. Example:
     * window at (1044, 900) with width 60 and a 48 px button gives margin 6 and places the copy at
     * (1050, 906).
     */
    private void snapButtonToSub() {
        int[] position = this.subPanel.getPosition();
        int[] size = this.subPanel.getSize();
        int offset = (size[0] - this.buttonSize) / 2;
        int x = position[0] + offset;
        int y = position[1] + offset;
        this.minimizedButton.setX(x);
        this.minimizedButton.setY(y);
    }

    /**
     * Reverse of snapButtonToSub: turns the copy's position back into a window position, clamps x
     * between the two dock positions and y to the screen, and moves the bubble window there.
     */
    private void saveSubPosition() {
        int[] size = this.subPanel.getSize();
        int offset = (size[0] - this.buttonSize) / 2;
        int x = (int) this.minimizedButton.getX() - offset;
        int y = (int) this.minimizedButton.getY() - offset;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int minX = (int) this.computeSideX(2) - offset;
        int maxX = (int) this.computeSideX(1) - offset;
        x = Math.min(maxX, Math.max(minX, x));
        y = Math.max(-offset, y);
        y = Math.min(screenHeight - this.buttonSize - offset, y);
        this.subPanel.setPosition(x, y);
    }

    private Rect getButtonRect() {
        int left = (int) this.minimizedButton.getX();
        int top = (int) this.minimizedButton.getY();
        int width = this.minimizedButton.getWidth();
        int height = this.minimizedButton.getHeight();
        return new Rect(left, top, left + width, top + height);
    }

    private float getProgress() {
        return this.animationProgress;
    }

    /**
     * Reapplies appearance settings: icon from a preset index or the custom image, button size in
     * pixels, bubble window size, idle alpha and dim amount. It must run before positioning, since
     * buttonSize feeds computeSideX and the clamps.
     */
    public void refresh() {
        if (!FloatingConfig.getInstance().isIconMode()) {
            // The stored touch icon value must be a valid index into HomeIcons.icons.
            int iconRes = HomeIcons.icons[FloatingConfig.getInstance().getTouchIcon()];
            this.subMinimizedButton.setImageResource(iconRes);
            this.minimizedButton.setImageResource(iconRes);
        } else {
            this.loadBackground();
        }

        this.buttonSize = DisplayUtils.dpToPx(context, FloatingConfig.getInstance().getTouchSize());
        // The cast holds because the bubble button sits directly in the inflated FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.subMinimizedButton.getLayoutParams();
        params.width = this.buttonSize;
        params.height = this.buttonSize;
        this.subMinimizedButton.setLayoutParams(params);
        this.subPanel.setSize(this.buttonSize, this.buttonSize);
        this.baseAlpha = FloatingConfig.getInstance().getTouchAlpha() / 100F;
        if (this.addActionOn != FloatingConfig.getInstance().isAddActionOn()) {
            this.addActionOn = FloatingConfig.getInstance().isAddActionOn();
            this.markItemsDirty();
        }

        this.rootPanel.setDimAmount(FloatingConfig.getInstance().getDimAmount());
    }

    /**
     * Posts to the looper of the calling thread, so it must be called from a thread that has one.
     */
    void showToast(final int strId) {
        new Handler().post(new Runnable() {
            public void run() {
                Toast.makeText(FloatingMenu.this.context, strId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A locale change only records the new locale and sets needsReload; the reload itself happens
     * in refreshConfiguration. Otherwise an orientation change repositions the bubble: with no
     * saved location y is forced to -1 so it recentres vertically, and with one the window's
     * current ratio is reused. An open menu also gets the copy, the layout's anchor and the
     * settings button realigned.
     */
    public void onConfigurationChanged(Configuration configuration) {
        if (!configuration.locale.equals(this.lastConfiguration.locale)) {
            this.lastConfiguration.locale = configuration.locale;
            this.needsReload = true;
            if (this.isCmdLayoutCollapsed() && this.subMinimizedButton != null) {
                this.subMinimizedButton.setContentDescription(this.context.getText(R.string.app_name));
            }
        } else if (configuration.orientation != this.lastConfiguration.orientation) {
            this.lastConfiguration.orientation = configuration.orientation;
            float[] savedLocation = FloatingConfig.getInstance().getLocation();
            float[] ratio;
            if (savedLocation[0] == -1F && savedLocation[1] == -1F) {
                ratio = this.subPanel.getPositionRatio();
                ratio[1] = -1F;
            } else {
                ratio = null;
            }

            this.updatePosition(ratio);
            if (this.isShown() && !this.isCmdLayoutCollapsed()) {
                this.snapButtonToSub();
                float x = this.minimizedButton.getX();
                float y = this.minimizedButton.getY();
                this.cmdLayout.setFloatingBtnMinimizedLocation(x, y);
                this.setGravityForSide(this.dockSide);
            }
        }

    }

    /**
     * Routes by category: 1 opens the app's settings screen 300 ms later while minimizing, 2 only
     * minimizes, 3 and 5 launch an app or a shortcut, and 4 runs a built-in action. A failed
     * launch marks items dirty so the next show rebuilds the list. Each branch logs an analytics
     * event, using the launch result as the value where there is one.
     */
    @Override
    public void onItemClick(LaunchItem item, View view) {
        if (item != null && item instanceof LaunchCategory) {
            LaunchCategory entry = (LaunchCategory) item;
            Logger.debug("itemSelected." + entry.category);
            if (entry.category == 1) {
                this.markItemsDirty();
                this.handler.scheduleOpenSettings(300L);
                this.minimize(false);
                AnalyticsTracker.getInstance().logEvent("Category_Action", "Action_Add", "Action_Add", 1L);
            } else {
                boolean launched;
                if (entry.category == 2) {
                    this.minimize(false);
                } else if (entry.category == 3) {
                    launched = ShortcutHelper.launchShortcut(this.context, entry);
                    if (!launched) {
                        this.markItemsDirty();
                    }

                    this.minimize(false);
                    AnalyticsTracker.getInstance().logEvent("Category_Action", "Action_App_Launching", entry.packageName, launched ? 1L : 0L);
                } else {
                    int actionId;
                    ShortcutAction action;
                    if (entry.category == 4) {
                        // For category 4, entry.data must hold the action id as decimal text, and
                        // the clicked view must be a ToggleButton.
                        actionId = Integer.parseInt(entry.data);
                        action = ShortcutAction.fromId(actionId);
                        this.handleAction(action, (ToggleButton) view);
                        AnalyticsTracker.getInstance().logEvent("Category_Action", "Action_Defined", action.name(), actionId);
                    } else if (entry.category == 5) {
                        launched = ShortcutHelper.launchShortcut(this.context, entry);
                        if (!launched) {
                            this.markItemsDirty();
                        }

                        this.minimize(false);
                        AnalyticsTracker.getInstance().logEvent("Category_Action", "Action_Shortcut_Launching", entry.label, launched ? 1L : 0L);
                    }
                }
            }
        } else {
            Logger.error("Selected Item is invalid.");
        }

    }

    /**
     * Runs one built-in action. Most actions that start another screen minimize the menu first;
     * toggles, volume, torch, rotation and memory cleaning leave it open. Toggle cases read the
     * wanted state from button.isChecked(), so button must be non-null for them.
     */
    public void handleAction(ShortcutAction action, ToggleButton button) {
        switch (action) {
            case ACTION_BRIGHTNESS_ST:
                this.minimize(false);
                if (this.brightnessController == null) {
                    this.brightnessController = new BrightnessPanel(this.context);
                }

                this.brightnessController.show();
                return;
            case ACTION_SOS_SIGNAL:
                Intent sosIntent = new Intent("com.norvevio.android.smarttouch.torch.SOS_ONOFF");
                sosIntent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // The extra carries the switch state the user just selected.
                sosIntent.putExtra("sos_enabled", button.isChecked());
                this.context.sendBroadcast(sosIntent);
                return;
            case ACTION_HOTSPOT_ST:
                if (WifiHotspotController.getInstance(this.context).setHotspotEnabled(button.isChecked())) {
                    this.showToast(button.isChecked() ? R.string.hotspot_enable_msg : R.string.hotspot_disable_msg);
                } else {
                    this.showToast(R.string.str_not_supported);
                }

                return;
            case ACTION_TOUCH_LOCK_ST:
                if (touchLockController == null) {
                    touchLockController = new FloatingLockScreen(context);
                    // Long-pressing the lock overlay's icon removes it and brings back the bubble
                    // alone in mode 1, since hideAll detached both windows when the lock was
                    // shown.
                    touchLockController.setIconLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            touchLockController.dismissOverlay();
                            show(1, false);
                            return false;
                        }
                    });
                }

                try {
                    this.touchLockController.showOverlay();
                    this.hideAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            case ACTION_WIFI_ST:
                ConnectivityUtils.setWifiEnabled(this.context, button.isChecked());
                return;
            case ACTION_SOUND_MODE_ST:
                RingerController.getInstance(this.context).toggleRingerMode();
                this.updateToggleState(action, button);
                return;
            case ACTION_BACK_KEY:
                // Back minimizes the menu only when the global action fails; after a success the
                // menu stays as it was.
                if (!AccessibilityUtils.runGlobalAction(this.context, AccessibilityService.GLOBAL_ACTION_BACK)) {
                    this.minimize(false);
                }
                return;
            case ACTION_HOME_KEY:
                this.minimize(false);
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(homeIntent);
                return;
            case ACTION_RECENT_KEY:
                this.minimize(false);
                if (!AccessibilityUtils.performSystemAction(this.context, AccessibilityService.GLOBAL_ACTION_RECENTS)) {
                    this.showToast(R.string.str_not_supported);
                }
                return;
            case ACTION_FLASHLIGHT_ST:
                TorchController.getInstance(this.context).toggle();
                return;
            case ACTION_VOLUME_DOWN_ST:
                RingerController.getInstance(this.context).decreaseMusicVolume();
                return;
            case ACTION_POWER_KEY:
                this.minimize(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AccessibilityUtils.runGlobalAction(this.context, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                } else {
                    this.showToast(R.string.str_not_supported);
                }
                return;
            case ACTION_NOTIFICATION_KEY:
                this.minimize(false);
                if (!AccessibilityUtils.performSystemAction(this.context, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)) {
                    this.showToast(R.string.str_not_supported);
                }
                return;
            case ACTION_DATA_ST:
                this.minimize(false);
                this.openDataSettings();
                return;
            case ACTION_LOCATION_ST:
                this.minimize(false);
                this.openLocationSettings();
                return;
            case ACTION_RECORDING_KEY:
                this.startRecording();
                return;
            case ACTION_LOCKSCREEN_KEY:
                this.minimize(false);
                (new ScreenLocker(this.context)).lockIfAdminActive();
                return;
            case ACTION_ROTATE_ST:
                RotationSettings.setAutoRotation(this.context, button.isChecked());
                this.updateToggleState(action, button);
                return;
            case ACTION_SCREEN_SHOT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.startScreenshot();
                } else {
                    this.minimize(false);
                    Intent guideIntent = new Intent(this.context, ScreenshotGuideActivity.class);
                    guideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(guideIntent);
                }
                return;
            case ACTION_SCREEN_ROTATE_ST:
                RotationSettings.setAutoRotation(this.context, false);
                // Alternates between user rotations 0 and 1 with auto-rotate off: 0 becomes 1, and
                // 1 or any higher value becomes 0.
                int rotation = RotationSettings.getUserRotation(this.context) + 1;
                if (rotation > 1) {
                    rotation = 0;
                }

                RotationSettings.setUserRotation(this.context, rotation);
                return;
            case ACTION_SOUND_ST:
                this.minimize(false);
                this.openSoundSettings();
                return;
            case ACTION_BLUETOOTH_ST:
                ConnectivityUtils.setBluetoothEnabled(this.context, button.isChecked());
                return;
            case ACTION_AIRPLANE_ST:
                this.minimize(false);
                this.openAirplaneSettings();
                return;
            case ACTION_SETTING_KEY:
                this.minimize(false);
                this.openSettings();
                return;
            case ACTION_RAM_CLEAN_ST:
                (new MemoryCleaner(this.context)).cleanMemory();
                return;
            case ACTION_FAV_APP_KEY:
                this.minimize(false);
                Intent panelIntent = new Intent(this.context, EPanelActivity.class);
                panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(panelIntent);
                return;
            case ACTION_VOLUME_UP_ST:
                RingerController.getInstance(this.context).increaseMusicVolume();
                return;
            default:
                return;
        }

    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Marks items dirty when itemId matches the package name of any current entry, so the next
     * build reloads them. Does nothing for a null id, before items exist, when already dirty, or
     * when nothing matches.
     */
    public void setSelectedItem(String itemId) {
        if (itemId != null && this.items != null) {
            if (this.itemsDirty) {
                return;
            }

            Iterator<LaunchCategory> iterator = this.items.iterator();

            LaunchCategory entry;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                entry = iterator.next();
            } while (entry == null || !itemId.equals(entry.packageName));

            this.itemsDirty = true;
        }

    }

    /**
     * Saves the reordered ids and records them as lastItems, then marks the items dirty so the
     * next build still rebuilds from them.
     */
    @Override
    public void onItemsChanged(ArrayList<String> shortcuts) {
        this.shortcutStore.setShortcuts(shortcuts);
        this.lastItems = shortcuts;
        this.markItemsDirty();
    }

    /**
     * With immediate set: collapses at once, detaches both windows, switches off the torch and any
     * running distress signal, removes the touch lock overlay and notifies the listener. Otherwise
     * dispatches 1792, which collapses, animated if enabled, and comes back here with immediate
     * set through state 2048.
     */
    public void hide(boolean immediate) {
        if (immediate) {
            if (!this.cmdLayout.isCollapsed()) {
                this.cmdLayout.collapse(false, false, null);
            }

            this.rootPanel.detachWindow();
            this.subPanel.detachWindow();
            this.visible = false;
            if (TorchController.getInstance(this.context).isOn()) {
                TorchController.getInstance(this.context).toggle();
            }

            if (DistressSignalManager.getInstance(this.context).isRunning()) {
                Intent intent = new Intent(this.context, DistressSignalService.class);
                intent.setAction(DistressSignalService.ACTION_STOP_DISTRESS);
                // The stop request reaches the service as a start command with
                // ACTION_STOP_DISTRESS, and stopService then ends it.
                this.context.startService(intent);
                this.context.stopService(intent);
            }

            if (touchLockController != null) {
                touchLockController.dismissOverlay();
            }

            if (this.listener != null) {
                this.listener.onHide();
            }
        } else {
            this.stateMachine.dispatch(1792);
        }

    }

    /**
     * Refreshes appearance, items and position, then attaches both windows if not yet shown,
     * calling onShow only on that first attach. Returns false after detaching both when either
     * attach fails, and true otherwise.
     */
    public boolean show(int mode, boolean fromTouch) {
        this.fromTouch = fromTouch;
        this.refresh();
        this.refreshConfiguration();
        // refresh and refreshConfiguration come first because updatePosition reads buttonSize and
        // dockSide.
        this.updatePosition(FloatingConfig.getInstance().getLocation());
        this.minimizedButton.setVisibility(View.GONE);
        if (!this.visible) {
            // If the root window attaches but the bubble window does not, both are still detached,
            // so no half-shown state remains.
            if (!this.rootPanel.attachWindow() || !this.subPanel.attachWindow()) {
                this.rootPanel.detachWindow();
                this.subPanel.detachWindow();
                this.visible = false;
                return false;
            }

            this.visible = true;
            if (this.listener != null) {
                this.listener.onShow();
            }
        }

        this.setGravityForSide(this.dockSide);
        // mode 1: bubble only, mode 2: bubble hidden, otherwise open the menu
        if (mode == 1) {
            this.rootPanel.setVisibility(View.GONE);
            this.rootPanel.setFocusable(false);
            this.subPanel.setVisibility(View.VISIBLE);
            this.subMinimizedButton.setVisibility(View.VISIBLE);
            this.miscLayout.setVisibility(View.GONE);
            this.stateMachine.dispatch(1);
        } else if (mode == 2) {
            this.rootPanel.setVisibility(View.GONE);
            this.rootPanel.setFocusable(false);
            this.subPanel.setVisibility(View.VISIBLE);
            this.subMinimizedButton.setVisibility(View.VISIBLE);
            this.miscLayout.setVisibility(View.GONE);
            this.stateMachine.dispatch(2);
            this.setSubPanelHidden(true);
        } else {
            this.stateMachine.dispatch(256);
        }

        return true;
    }

    /**
     * Detaches both windows as hide(true) does, but leaves the torch, distress signal, touch lock
     * overlay and listener alone; used before the screenshot, recording and lock overlay start.
     */
    public void hideAll() {
        if (!this.cmdLayout.isCollapsed()) {
            this.cmdLayout.collapse(false, false, null);
        }

        this.rootPanel.detachWindow();
        this.subPanel.detachWindow();
        this.visible = false;
    }

    /**
     * Minimizing only happens while isCmdLayoutCollapsed is false. The immediate path skips the
     * collapse animation, and the other path runs the 768 chain.
     */
    public void minimize(boolean immediate) {
        if (!this.isCmdLayoutCollapsed()) {
            if (immediate) {
                // 1536 collapses without animation; the bubble is then shown and state 1 fades it.
                this.stateMachine.dispatch(1536);
                this.rootPanel.setVisibility(View.GONE);
                this.subPanel.setVisibility(View.VISIBLE);
                this.subMinimizedButton.setVisibility(View.VISIBLE);
                this.stateMachine.dispatch(1);
            } else {
                this.stateMachine.dispatch(768);
            }

        }
    }

    /**
     * Opens the menu from the bubble through state 512 after refreshing items and the dock side,
     * and always reports true.
     */
    public boolean expand(int side, boolean fromTouch) {
        this.fromTouch = fromTouch;
        this.refreshConfiguration();
        this.setGravityForSide(this.dockSide);
        this.stateMachine.dispatch(512);
        return true;
    }

    public boolean isShown() {
        return this.visible;
    }

    public void setSubPanelHidden(boolean hidden) {
        if (hidden) {
            // INVISIBLE keeps the window attached and laid out, ready to be shown again.
            this.subPanel.setVisibility(View.INVISIBLE);
        } else {
            this.subPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True while the command layout is collapsed, that is while only the bubble shows.
     */
    public boolean isCmdLayoutCollapsed() {
        return cmdLayout != null && cmdLayout.isCollapsed();
    }

    /**
     * Forces the next buildItems to rebuild even when the shortcut ids are unchanged, for example
     * after a locale change or after a toggle changed system state.
     */
    public void markItemsDirty() {
        this.itemsDirty = true;
    }

    /**
     * Clicks on the command layout or the root layout count as background taps; the settings
     * button opens the main screen and minimizes; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.cmd_layout && id != R.id.main_root_layout) {
            if (id != R.id.settings_btn) {
                return;
            }
            this.markItemsDirty();
            ShortcutHelper.startMainActivity(this.context);
            this.minimize(false);
            return;
        }
        this.onBackgroundTap();
    }

    /**
     * Home and Back minimize an open menu on key up and are consumed in both phases; volume keys
     * minimize on key down but return false so the event continues to default handling; every
     * other key is consumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_UP) {
                    this.onBackgroundTap();
                }

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    this.minimize(false);
                }

                return false;
            default:
                return true;
        }
    }

    /**
     * On the root layout a touch release counts as a background tap; on the bubble, handleTouch
     * runs and then the double-tap detector. Returning false lets each view's own touch handling
     * run as well.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        int id = view.getId();
        if (id != R.id.main_root_layout) {
            if (id == R.id.sub_minimized_btn) {
                this.handleTouch(event);
                this.gestureDetector.onTouchEvent(event);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            this.onBackgroundTap();
        }

        return false;
    }

    /**
     * onShow fires when show first attaches the windows; onHide fires from hide(true) after they
     * are detached, and hideAll calls neither.
     */
    public interface VisibilityListener {
        void onShow();

        void onHide();
    }

    /**
     * Holds the menu's state in flags and does the view work for each code. Low-byte codes 1 to 8
     * concern the bubble: fading, background dim, returning or flinging to an edge. High-byte
     * codes 256 to 2048 concern the panel: opening, the minimize chain and the hide chain.
     * dispatch runs a code now, and sendDelayed posts it through the outer handler.
     */
    private final class MenuStateMachine {
        /**
         * Tags for delayed messages: plainToken marks bubble codes and backgroundToken panel
         * codes, so cancelPending and cancelDelayed each clear only their own kind.
         */
        private final Object plainToken = new Object();
        private final Object backgroundToken = new Object();
        // low byte: bubble state, high byte: panel state
        private int flags = 0;
        /**
         * Runs when the hide collapse ends; goes on to detach through 2048 only if the panel state
         * is still 1792, so any later panel code stops the detach.
         */
        private final Runnable afterSettle = new Runnable() {
            public void run() {
                if ((MenuStateMachine.this.flags & 0xFF00) != 1792) {
                    return;
                }

                MenuStateMachine.this.dispatch(2048);
            }
        };
        /**
         * Runs when the animated minimize collapse ends; moves on to 1024 only if the panel state
         * is still 768, so an open or hide issued in between wins.
         */
        private final Runnable afterReturn = new Runnable() {
            public void run() {
                if ((MenuStateMachine.this.flags & 0xFF00) != 768) {
                    return;
                }

                MenuStateMachine.this.dispatch(1024);
            }
        };
        /**
         * Ends a drag or fling: moves the bubble window to where the copy landed, hides the bubble
         * button for now, saves the window's position ratio, and 40 ms later state 7 swaps the
         * visible bubble back in.
         */
        private final Runnable finishMinimize = new Runnable() {
            public void run() {
                FloatingMenu.this.saveSubPosition();
                FloatingMenu.this.subMinimizedButton.setVisibility(View.GONE);
                float[] ratio = FloatingMenu.this.subPanel.getPositionRatio();
                FloatingConfig.getInstance().setLocation(ratio[0], ratio[1]);
                MenuStateMachine.this.sendDelayed(7, 40L);
            }
        };
        /**
         * Shared by both fades; each start cancels the running animation and begins from the
         * current progress, so a fade cut short by the opposite one carries on without a jump.
         */
        private ValueAnimator animator = ValueAnimator.ofFloat(1.0F, 0.0F);

        private MenuStateMachine() {
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Object value = animation.getAnimatedValue();
                    if (value instanceof Float) {
                        float progress = (Float) value;
                        FloatingMenu.this.setAnimationProgress(progress);
                    }

                }
            });
        }

        private void cancelPending() {
            FloatingMenu.this.handler.removeMessages(1, this.plainToken);
        }

        /**
         * State 768 minimizes the menu. With immediate set (from code 1536), the command layout
         * collapses without animation and the bubble window is shown at once. Otherwise the
         * collapse may animate and continues through afterReturn to 1024 and then 1280.
         */
        private void handleMinimize(int state, boolean immediate) {
            if (state == 768) {
                FloatingMenu.this.subMinimizedButton.setScaleX(1.0F);
                FloatingMenu.this.subMinimizedButton.setScaleY(1.0F);
                FloatingMenu.this.subMinimizedButton.setAlpha(1.0F);
                FloatingMenu.this.miscLayout.setVisibility(View.GONE);
                FloatingMenu.this.rootPanel.setFocusable(false);
                // State 5 fades the root background out; being a low-byte code, it also replaces
                // the bubble state in flags.
                FloatingMenu.this.stateMachine.dispatch(5);
                // Clears pending panel messages, such as a 1280 from an earlier minimize.
                this.cancelDelayed();
                if (immediate) {
                    FloatingMenu.this.cmdLayout.collapse(false, false, null);
                    // With the default position in use, the window is recomputed from its current
                    // ratio before it is shown.
                    if (FloatingMenu.this.lastPosition[0] == -1.0F && FloatingMenu.this.lastPosition[1] == -1.0F) {
                        FloatingMenu.this.updatePosition(null);
                    }

                    FloatingMenu.this.rootPanel.setVisibility(View.GONE);
                    FloatingMenu.this.subPanel.setVisibility(View.VISIBLE);
                } else {
                    FloatingMenu.this.cmdLayout.collapse(FloatingConfig.getInstance().isAnimationOn(), true, this.afterReturn);
                    FloatingMenu.this.subPanel.setVisibility(View.VISIBLE);
                    FloatingMenu.this.subMinimizedButton.setVisibility(View.GONE);
                }
            } else if (state == 1024) {
                // With the default position still in use, the copy's final spot is saved as the
                // window position.
                if (FloatingMenu.this.lastPosition[0] == -1.0F && FloatingMenu.this.lastPosition[1] == -1.0F) {
                    FloatingMenu.this.saveSubPosition();
                }

                FloatingMenu.this.rootPanel.setVisibility(View.VISIBLE);
                // 1280 follows 40 ms later, swapping the copy for the bubble and starting its fade
                // out through state 1.
                this.sendDelayed(1280, 40L);
            } else if (state == 1280) {
                FloatingMenu.this.subMinimizedButton.setVisibility(View.VISIBLE);
                FloatingMenu.this.minimizedButton.setVisibility(View.GONE);
                FloatingMenu.this.rootPanel.setVisibility(View.GONE);
                FloatingMenu.this.setAnimationProgress(1.0F);
                this.dispatch(1);
            }

        }

        private void cancelDelayed() {
            FloatingMenu.this.handler.removeMessages(1, this.backgroundToken);
        }

        /**
         * Skipped while the bubble layout is gone. Code 2 jumps to the idle look at once; code 1
         * animates from the current progress to 0 over 450 ms.
         */
        private void fadeOut(int state) {
            if (FloatingMenu.this.subLayout.getVisibility() == View.GONE) {
                return;
            }

            if (state == 2) {
                FloatingMenu.this.setAnimationProgress(0F);
            } else {
                this.animator.cancel();
                this.animator.setFloatValues(FloatingMenu.this.getProgress(), 0F);
                this.animator.setDuration(450L);
                this.animator.setInterpolator(AnimatorInterpolators.FADE_OUT);
                this.animator.start();
            }

        }

        /**
         * Throws the copy toward the edge its fling points at, treating the velocity pair as a
         * pixel offset. The side is chosen by where the button centre would be after the whole
         * offset; when that passes the edge, ratio is the share of the offset needed to reach it,
         * and the vertical travel is scaled by the same share. Without a parent view or data it
         * finishes at once.
         */
        private void animateToEdge(int state, Object data) {
            ViewParent parent = FloatingMenu.this.minimizedButton.getParent();
            if (!(parent instanceof View) || data == null) {
                this.finishMinimize.run();
                return;
            }

            View parentView = (View) parent;
            float[] velocity = (float[]) data;
            int parentWidth = parentView.getWidth();
            int parentHeight = parentView.getHeight();
            int buttonX = (int) FloatingMenu.this.minimizedButton.getX();
            int buttonWidth = FloatingMenu.this.minimizedButton.getWidth();
            int centerX = (int) velocity[0] + buttonX + buttonWidth / 2;
            // fraction of the fling used before reaching the edge
            float ratio;
            int targetX;
            if (centerX < parentWidth / 2) {
                targetX = (int) FloatingMenu.this.computeSideX(2);
                if (velocity[0] < 0.0F && centerX < targetX) {
                    // Example: button at x 300, width 48, velocity x -1200 on a 1080 px parent:
                    // projected centre -876, target -12, ratio 312 / 1200 = 0.26; with velocity y
                    // 800 from y 500 the button lands at y 708.
                    ratio = Math.abs(buttonX - targetX) / -velocity[0];
                } else {
                    ratio = 1.0F;
                }
            } else {
                targetX = (int) FloatingMenu.this.computeSideX(1);
                if (velocity[0] > 0.0F && centerX > targetX) {
                    ratio = Math.abs(targetX - buttonX) / velocity[0];
                } else {
                    ratio = 1.0F;
                }
            }

            int buttonY = (int) FloatingMenu.this.minimizedButton.getY();
            int buttonHeight = FloatingMenu.this.minimizedButton.getHeight();
            int targetY = (int) velocity[1] + buttonY;
            if (ratio > 0.0F && ratio < 1.0F) {
                targetY = buttonY + (int) (velocity[1] * ratio);
            }

            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > parentHeight - buttonHeight) {
                targetY = parentHeight - buttonHeight;
            }

            // Speeds up to 2000 take 400 ms; above that the time shrinks linearly to 200 ms at
            // 7000 and stays there. Example: 4500 gives 200 + 200 * 0.5 = 300 ms.
            int speed = ViewUtils.distance(0, 0, (int) velocity[0], (int) velocity[1]);
            int duration;
            if (speed > 2000) {
                duration = 200 + (int) (200.0F * Math.max((7000 - speed) / 5000.0F, 0.0F));
            } else {
                duration = 400;
            }

            // The second control point has y above 1, so the motion overshoots the target slightly
            // before settling; finishMinimize runs when the animation ends.
            FloatingMenu.this.minimizedButton.animate().x(targetX).y(targetY).setDuration(duration).setInterpolator(PathInterpolatorCompat.create(0.07F, 0.87F, 0.1F, 1.16F)).withEndAction(this.finishMinimize);
        }

        /**
         * Skipped while the bubble layout is gone; otherwise animates from the current progress to
         * 1 over 200 ms.
         */
        private void fadeIn(int st) {
            if (FloatingMenu.this.subLayout.getVisibility() == View.GONE) {
                return;
            }

            this.animator.cancel();
            this.animator.setFloatValues(FloatingMenu.this.getProgress(), 1.0F);
            this.animator.setDuration(200L);
            this.animator.setInterpolator(AnimatorInterpolators.FADE_IN);
            this.animator.start();
        }

        /**
         * 1792 hides the extras, fades the background through 5, clears pending panel messages and
         * collapses the layout; 2048 performs the immediate hide.
         */
        private void handleHide(int state) {
            if (state == 1792) {
                FloatingMenu.this.miscLayout.setVisibility(View.GONE);
                FloatingMenu.this.rootPanel.setFocusable(false);
                FloatingMenu.this.stateMachine.dispatch(5);
                this.cancelDelayed();
                // An already collapsed layout skips the collapse and goes straight to the detach
                // check.
                if (FloatingMenu.this.cmdLayout.isCollapsed()) {
                    this.afterSettle.run();
                } else {
                    FloatingMenu.this.cmdLayout.collapse(FloatingConfig.getInstance().isAnimationOn(), false, this.afterSettle);
                }

            } else if (state == 2048) {
                FloatingMenu.this.hide(true);
            }
        }

        /**
         * Shows the dimmed, focusable root window with the command layout, hides the bubble window
         * and expands the layout from the copy's position. Only code 512, from expand, passes true
         * as the layout's second expand argument; 256, from show, passes false.
         */
        private void showCmdLayout(int state) {
            FloatingMenu.this.rootPanel.setVisibility(View.VISIBLE);
            FloatingMenu.this.rootPanel.setBackgroundDim(true);
            FloatingMenu.this.rootPanel.setFocusable(true);
            // The root takes focus so the Back key reaches onKey.
            FloatingMenu.this.rootLayout.requestFocus();
            FloatingMenu.this.subPanel.setVisibility(View.GONE);
            // State 4 fades the dimmed background in.
            FloatingMenu.this.stateMachine.dispatch(4);
            FloatingMenu.this.miscLayout.setVisibility(FloatingConfig.getInstance().isSettingOn() ? View.VISIBLE : View.GONE);
            // Places the copy over the bubble; the command layout was built around this button in
            // initViews.
            FloatingMenu.this.snapButtonToSub();
            // Clears pending panel messages so a leftover 1280 cannot hide the root window after
            // it opens.
            this.cancelDelayed();
            FloatingMenu.this.cmdLayout.setVisibility(View.VISIBLE);
            FloatingMenu.this.trashBox.setVisibility(View.GONE);
            boolean fromFloatingButton = state == 512;

            FloatingMenu.this.cmdLayout.expand(FloatingConfig.getInstance().isAnimationOn(), fromFloatingButton, FloatingMenu.this.fromTouch, FloatingMenu.this.dockSide);
        }

        /**
         * Code 6 slides the copy to the nearer dock x after a drag without a fling, keeping y
         * unless it lies past a margin beyond the top or bottom, then runs finishMinimize. Code 7
         * completes the swap: bubble shown and faded, copy and root window hidden.
         */
        private void handleReturn(int st) {
            if (st == 6) {
                ViewParent parentView = FloatingMenu.this.minimizedButton.getParent();
                if (!(parentView instanceof View)) {
                    this.finishMinimize.run();
                    return;
                }

                View parent = (View) parentView;
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();
                int buttonX = (int) FloatingMenu.this.minimizedButton.getX();
                int buttonWidth = FloatingMenu.this.minimizedButton.getWidth();
                int targetX;
                if (buttonX + buttonWidth / 2 < parentWidth / 2) {
                    targetX = (int) FloatingMenu.this.computeSideX(2);
                } else {
                    targetX = (int) FloatingMenu.this.computeSideX(1);
                }

                int offset = FloatingMenu.this.context.getResources().getDimensionPixelSize(R.dimen.diff_of_minimized_and_normal_button);
                int buttonY = (int) FloatingMenu.this.minimizedButton.getY();
                int buttonHeight = FloatingMenu.this.minimizedButton.getHeight();
                // y ends up between -offset and parentHeight - buttonHeight + offset. Example:
                // offset 10, parent 2000, button 48: y -30 becomes -10, y 1980 becomes 1962, and y
                // 700 stays.
                int targetY = -offset;
                if (buttonY >= targetY) {
                    targetY = parentHeight - buttonHeight + offset;
                    if (buttonY <= targetY) {
                        targetY = buttonY;
                    }
                }

                FloatingMenu.this.minimizedButton.animate().x(targetX).y(targetY).setDuration(400L).setInterpolator(PathInterpolatorCompat.create(0.07F, 0.87F, 0.1F, 1.16F)).withEndAction(this.finishMinimize);
            } else if (st == 7) {
                FloatingMenu.this.subMinimizedButton.setVisibility(View.VISIBLE);
                FloatingMenu.this.stateMachine.dispatch(1);
                FloatingMenu.this.minimizedButton.setVisibility(View.GONE);
                FloatingMenu.this.rootPanel.setVisibility(View.GONE);
            }

        }

        /**
         * Code 4 fades the root layout's background from transparent to opaque, any other code
         * from its current alpha to transparent, both over 200 ms; nothing happens without a
         * background.
         */
        private void animateBackground(int state) {
            ObjectAnimator backgroundAnimator;
            if (state == 4) {
                Drawable background = FloatingMenu.this.rootLayout.getBackground();
                if (background == null) {
                    return;
                }

                background.setAlpha(0);
                backgroundAnimator = ObjectAnimator.ofInt(background, "alpha", 0, 255);
            } else {
                Drawable background = FloatingMenu.this.rootLayout.getBackground();
                if (background == null) {
                    return;
                }

                int alpha = DrawableCompat.getAlpha(background);
                backgroundAnimator = ObjectAnimator.ofInt(background, "alpha", alpha, 0);
            }

            backgroundAnimator.setDuration(200L);
            backgroundAnimator.start();
        }

        /**
         * Runs the code now without data, so code 8 sent this way finishes at once instead of
         * animating.
         */
        public boolean dispatch(int state) {
            return this.transition(state, null);
        }

        /**
         * Posts the code as what 1 with the token for its byte and always returns false. Delayed
         * codes reach dispatch through dispatchMessage, so they carry no data.
         */
        public boolean sendDelayed(int st, long delay) {
            Message message = FloatingMenu.this.handler.obtainMessage();
            message.what = 1;
            message.arg1 = st;
            if ((st & 0xFF00) != 0) {
                message.obj = this.backgroundToken;
            } else {
                message.obj = this.plainToken;
            }


            FloatingMenu.this.handler.sendMessageDelayed(message, delay);
            return false;
        }

        /**
         * Stores the code in its byte of flags and then runs its handler; data is used only by
         * code 8. A code that matches no handler still changes flags. Always returns true.
         */
        public boolean transition(int st, Object data) {
            // replace only the byte of the flags that this state belongs to
            int previous;
            // Example: flags 0x0301 (768 with 1) and code 3 give 0x0303; code 1792 then gives
            // 0x0703.
            if ((st & 255) != 0) {
                previous = this.flags;
                this.flags = st & 255;
                this.flags |= previous & 0xFF00;
            } else {
                int high = st & 0xFF00;
                if (high != 0) {
                    previous = this.flags;
                    this.flags = high;
                    this.flags |= previous & 255;
                }
            }

            // 1536 reuses the 768 handler in immediate mode, while flags record 1536.
            if (st != 256 && st != 512) {
                if (st != 768 && st != 1024 && st != 1280) {
                    if (st != 1536) {
                        if (st != 1792 && st != 2048) {
                            switch (st) {
                                case 1:
                                case 2:
                                    this.fadeOut(st);
                                    break;
                                case 3:
                                    this.cancelPending();
                                    this.fadeIn(st);
                                    break;
                                case 4:
                                case 5:
                                    this.animateBackground(st);
                                    break;
                                case 6:
                                case 7:
                                    this.handleReturn(st);
                                    break;
                                case 8:
                                    this.animateToEdge(st, data);
                            }
                        } else {
                            this.handleHide(st);
                        }
                    } else {
                        this.handleMinimize(768, true);
                    }
                } else {
                    this.handleMinimize(st, false);
                }
            } else {
                this.showCmdLayout(st);
            }

            return true;
        }
    }

    /**
     * Holds the menu only weakly; a message arriving after the menu has been collected is dropped.
     */
    private static class FloatingHandler extends Handler {
        private final WeakReference<FloatingMenu> menuRef;

        FloatingHandler(FloatingMenu menu) {
            this.menuRef = new WeakReference<>(menu);
        }

        /**
         * Sends what 2, which dispatchMessage turns into opening the settings screen.
         */
        public void scheduleOpenSettings(long delay) {
            this.sendEmptyMessageDelayed(2, delay);
        }

        @Override
        public void handleMessage(Message message) {
            FloatingMenu menu = this.menuRef.get();
            if (menu != null) {
                menu.dispatchMessage(message);
            }

        }
    }
}
