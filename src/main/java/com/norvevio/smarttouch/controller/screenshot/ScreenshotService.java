/*
 * Takes one screenshot through a media projection. startProjection turns the grant carried in the
 * intent into a MediaProjection, sizes an ImageReader to the display's real pixel size and mirrors
 * the screen into it through a VirtualDisplay. The first frame delivered to ImageAvailableHandler
 * becomes a bitmap: a shrunken copy is shown in an animated overlay with a shutter sound or
 * vibration, and a full copy goes to ScreenshotSupport for saving. The reader, display and
 * projection are then released, and stopping the projection fires ProjectionCallback, which stops
 * rotation tracking, asks FloatingIntentService back and leaves the foreground. The width, height,
 * dpi and rotation fields are shared by these steps and by the static accessors.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.animation.Animator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import android.support.v4.app.NotificationCompat;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.BackgroundHandler;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.FileUtils;
import com.norvevio.smarttouch.util.PrefsUtils;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * 截屏的后台服务,通过MediaProjection,VirtualDisplay和ImageReader实现截屏
 */
public class ScreenshotService extends Service {
    /** 待捕捉的伪屏 */
    public VirtualDisplay virtualDisplay;

    /** 屏幕投影 */
    public MediaProjection projection;

    /** 截屏的图像获取器 */
    public ImageReader imageReader;

    /**
     * Created by each startProjection; enabled only when the device can detect orientation and
     * disabled by ProjectionCallback.
     */
    public OrientationListener orientationListener;
    /**
     * Default display, read in startProjection and reused by the orientation listener for rotation
     * and metrics.
     */
    public Display display;
    public LayoutInflater layoutInflater;
    /**
     * Player for the current shutter sound; reset to null when playback completes or its setup
     * fails.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The single binder returned to every client; onBind points it at this service.
     */
    public final ScreenshotBinder binder = new ScreenshotBinder();
    /**
     * Real display size in pixels, set in startProjection and again after a rotation; it sizes the
     * reader, the virtual display and the quarter-size preview.
     */
    public int width;
    public int height;
    /**
     * Last display rotation seen; it starts at 0 (Surface.ROTATION_0) and only OrientationListener
     * updates it, so a capture begun in another rotation rebuilds once on the first orientation
     * event.
     */
    public int rotation;
    public int dpi;
    public View captureEffectView;
    /**
     * Shutter sounds in order of preference; getSoundPath picks the first one that exists.
     */
    public String[] soundPaths;

    public ScreenshotService() {
        this.soundPaths = new String[] { "/system/media/audio/ui/Screen_Capture.ogg", "/system/media/audio/ui/camera_click.ogg", "/system/media/audio/ui/Shutter.ogg" };
    }

    /**
     * MediaProjection.stop makes the framework call the registered ProjectionCallback.onStop,
     * which does the remaining cleanup.
     */
    public final void stopProjection() {
        if (this.projection != null) {
            this.projection.stop();
        }
    }

    /**
     * The listener is cleared before close so no frame reaches a closed reader, and both fields
     * are nulled so a second call does nothing.
     */
    public final void releaseVirtualDisplay() {
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
        }
        if (this.imageReader != null) {
            this.imageReader.setOnImageAvailableListener(null, null);
            this.imageReader.close();
            this.imageReader = null;
        }
    }

    /**
     * The binder holds the service weakly, so a client's binder reference does not keep the
     * service alive.
     */
    public IBinder onBind(final Intent intent) {
        this.binder.setService(this);
        return this.binder;
    }

    /**
     * On API levels below Q, startForegroundNotification only builds the notification and does not
     * enter the foreground.
     */
    public void onCreate() {
        super.onCreate();
        this.startForegroundNotification();
    }

    /**
     * Nothing extra happens here; capture begins only when startProjection is called.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /** 依次尝试不同的标志创建VirtualDisplay,都失败时结束截屏 */
    public final void createVirtualDisplay() {
        // Two RGBA_8888 buffers at the current width and height; the reader's surface is what the
        // virtual display renders into.
        this.imageReader = ImageReader.newInstance(this.width, this.height, PixelFormat.RGBA_8888, 2);
        try {
            // Flags are tried in turn: AUTO_MIRROR, then PUBLIC with OWN_CONTENT_ONLY, then none;
            // each SecurityException moves to the next attempt.
            this.virtualDisplay = this.projection.createVirtualDisplay("screencap", this.width, this.height, this.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.imageReader.getSurface(), null, null);
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
            try {
                this.virtualDisplay = this.projection.createVirtualDisplay("screencap", this.width, this.height, this.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, this.imageReader.getSurface(), null, null);
            }
            catch (SecurityException ex2) {
                Logger.info(ex.getStackTrace());
                try {
                    this.virtualDisplay = this.projection.createVirtualDisplay("screencap", this.width, this.height, this.dpi, 0, this.imageReader.getSurface(), null, null);
                }
                catch (SecurityException ex3) {
                    // When all three attempts fail, the floating service is asked back and the
                    // foreground notification removed.
                    Logger.info(ex.getMessage());
                    this.sendFloatingServiceIntent();
                    this.stopForeground(true);
                }
            }
        }
        // With a null handler, frames are delivered on the calling thread's Looper.
        this.imageReader.setOnImageAvailableListener(new ImageAvailableHandler(), null);
    }

    /**
     * Shows the preview in a full-screen overlay window, plays feedback on the background handler,
     * then animates the preview away. Every ending removes the overlay, recycles the bitmap and
     * asks the floating service back. Any exception during setup is only printed.
     */
    public final void showCaptureEffect(final Bitmap imageBitmap) {
        try {
            this.layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.captureEffectView = this.layoutInflater.inflate(R.layout.view_capture_effect, null);
            // The overlay covers the screen as a separate window.
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(DisplayUtils.getOverlayWindowType(), WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            final ImageView imageView = new ImageView(this);
            // A null bitmap leaves the image view empty; the later recycle calls then throw inside
            // their try blocks, and the exception is ignored.
            if (imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
            }
            ((ViewGroup)this.captureEffectView.findViewById(R.id.layout_capture_effect)).addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.captureEffectView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            FloatingWindowManager.getInstance(this).addTaggedView(this.captureEffectView, layoutParams, "Capture Effect Layout");
            // Normal ringer mode plays the shutter sound, vibrate mode vibrates, and silent does
            // nothing; the player setup runs on the background handler rather than the main
            // thread.
            BackgroundHandler.post(BackgroundHandler.BACKGROUND, new Runnable() {
                @Override public void run() {
                    switch (((AudioManager)ScreenshotService.this.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
                        case AudioManager.RINGER_MODE_NORMAL: {
                            ScreenshotService.this.playShutterSound();
                            break;
                        }
                        case AudioManager.RINGER_MODE_VIBRATE: {
                            ScreenshotService.this.vibrateDevice();
                        }
                    }
                }
            });

             // Posted on the main handler 30 ms after the overlay is added; the pivot is taken
             // from getWidth and getHeight, which stay zero until the view has been laid out.
             Runnable animationRunnable = new Runnable() {
                @Override public void run() {
                    imageView.setPivotX(imageView.getWidth() * 0.5f);
                    imageView.setPivotY(imageView.getHeight() * 0.5f);
                    // First phase: scale toward 0.8 and fade toward 0.7 alpha around the view's
                    // centre.
                    imageView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(333L).setInterpolator(new AccelerateDecelerateInterpolator());
                    imageView.animate().alpha(0.7f).setDuration(200L).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                        public void onAnimationCancel(final Animator animator) {
                            // If the first phase is cancelled, the view instead slides up by its
                            // own height while fading out over 133 ms.
                            imageView.animate().setDuration(133L).y(-imageView.getHeight()).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                                public void onAnimationCancel(final Animator animator) {
                                    removeCaptureEffect(ScreenshotService.this);
                                    try {
                                        imageBitmap.recycle();
                                    }
                                    catch (Exception ex) {}
                                    notifyFloatingService(ScreenshotService.this);
                                }

                                public void onAnimationEnd(final Animator animator) {
                                    removeCaptureEffect(ScreenshotService.this);
                                    try {
                                        imageBitmap.recycle();
                                    }
                                    catch (Exception ex) {}
                                    notifyFloatingService(ScreenshotService.this);
                                }

                                public void onAnimationRepeat(final Animator animator) {
                                }

                                public void onAnimationStart(final Animator animator) {
                                }
                            });
                        }

                        public void onAnimationEnd(final Animator animator) {
                             // After the first phase ends, a 333 ms fade to zero follows; both of
                             // its ending paths clear the image before the overlay is removed.
                             imageView.animate().setDuration(333L).alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                 public void onAnimationCancel(final Animator animator) {
                                     imageView.setImageBitmap(null);
                                     removeCaptureEffect(ScreenshotService.this);
                                     try {
                                         imageBitmap.recycle();
                                     }
                                     catch (Exception ex) {}
                                     notifyFloatingService(ScreenshotService.this);
                                 }

                                 public void onAnimationEnd(final Animator animator) {
                                     imageView.setImageBitmap(null);
                                     removeCaptureEffect(ScreenshotService.this);
                                     try {
                                         imageBitmap.recycle();
                                     }
                                     catch (Exception ex) {}
                                     notifyFloatingService(ScreenshotService.this);
                                 }

                                 public void onAnimationRepeat(final Animator animator) {
                                 }

                                 public void onAnimationStart(final Animator animator) {
                                 }
                             });
                        }

                        public void onAnimationRepeat(final Animator animator) {
                        }

                        public void onAnimationStart(final Animator animator) {
                        }
                    });
                }
            };

            BackgroundHandler.postDelayed(BackgroundHandler.MAIN, animationRunnable, 30);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 返回第一个存在的快门音文件路径,都不存在时返回第一个 */
    public final String getSoundPath() {
        // Example: if only camera_click.ogg exists, the loop stops at index 1 and returns that
        // path; if none exists, index stays 0 and the Screen_Capture.ogg path is returned.
        int i = 0;
        int index = 0;

        while (i < this.soundPaths.length) {
            if (PrefsUtils.fileExists(this.soundPaths[i])) {
                index = i;
                break;
            }
            ++i;
        }

        return this.soundPaths[index];
    }

    public void playShutterSound() {
        final AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Volume is the system stream's level divided by its maximum, so 5 of 7 gives about 0.71;
        // a level of 0 skips playback entirely.
        final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        final float volume = streamVolume / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        if (streamVolume != 0) {
            this.mediaPlayer = new MediaPlayer();
            if (this.mediaPlayer != null) {
                try {
                    // Loading is asynchronous: onPrepared starts playback, and onCompletion
                    // releases the player and clears the field.
                    this.mediaPlayer.setDataSource(this, Uri.parse("file://" + this.getSoundPath()));
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    this.mediaPlayer.setLooping(false);
                    this.mediaPlayer.setVolume(volume, volume);
                    this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(final MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(final MediaPlayer mp) {
                            mp.release();
                            ScreenshotService.this.mediaPlayer = null;
                        }
                    });
                    this.mediaPlayer.prepareAsync();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A failure anywhere in setup stops the player if it is playing and releases
                    // it.
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                    }
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
            }
        }
    }

    public void vibrateDevice() {
        final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms; reached from the background handler when the ringer is in vibrate
        // mode.
        vibrator.vibrate(200);
    }

    /**
     * The field is cleared even when removal throws, so later calls do not try to remove the same
     * view again.
     */
    public final void removeCaptureEffectView() {
        try {
            if (this.captureEffectView != null) {
                FloatingWindowManager.getInstance(this).removeView(this.captureEffectView);
            }
            this.captureEffectView = null;
        }
        catch (Exception ex) {
            this.captureEffectView = null;
            ex.printStackTrace();
        }
    }

    /**
     * Receives the full-size copy made by the image handler; the actual writing is left to
     * ScreenshotSupport.
     */
    public final void saveImage(final Bitmap bitmap) {
        // Once the save ends, saved or failed, the floating service is restored and the
        // foreground notification removed.
        new ScreenshotSupport(this).saveScreenshot(new Runnable() {
            @Override public void run() {
                notifyFloatingService(ScreenshotService.this);
                ScreenshotService.this.stopForeground(true);
            }
        }, bitmap);
    }

    /**
     * Starts FloatingIntentService with type 1004 immediately, the same request RecordingService
     * posts after a delay.
     */
    public final void sendFloatingServiceIntent() {
        final Intent intent = new Intent(this, FloatingIntentService.class);
        intent.putExtra("type", 1004);
        this.startService(intent);
    }

    public void startProjection(final Intent intent) {
        // The grant intent must be in EXTRA_INTENT; a missing result_code reads as -999999, and a
        // grant the system rejects leaves projection null and takes the else branch.
        final Intent grantIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        final int resultCode = grantIntent.getIntExtra("result_code", -999999);
        this.projection = ((MediaProjectionManager)this.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, grantIntent);
        if (this.projection != null) {
            // If the directory cannot be made, the projection is stopped and the capture ends.
            if (!FileUtils.createDirectory(FileUtils.getScreenshotsPath())) {
                Logger.error("failed to create file storage directory.");
                // No reader or display has been made by this call yet, so releaseVirtualDisplay
                // acts only on anything left from an earlier capture.
                this.releaseVirtualDisplay();
                this.stopProjection();
                this.sendFloatingServiceIntent();
                this.stopForeground(true);
                return;
            }
            this.display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            // Real metrics give the full display size including system bars, so the capture covers
            // the whole screen, for example 1080 x 2340.
            this.display.getRealMetrics(displayMetrics);
            this.dpi = displayMetrics.densityDpi;
            this.width = displayMetrics.widthPixels;
            this.height = displayMetrics.heightPixels;
            // Frames start arriving once the display exists, and the first usable one ends the
            // capture through ImageAvailableHandler.
            this.createVirtualDisplay();
            this.orientationListener = new OrientationListener(this);

                if (this.orientationListener.canDetectOrientation()) {
                    this.orientationListener.enable();
                }


            // Registered with a null handler, so onStop runs on the calling thread's Looper.
            this.projection.registerCallback(new ProjectionCallback(), null);
        }
        else {
            this.sendFloatingServiceIntent();
            this.stopForeground(true);
        }
    }

    /**
     * The channel is created on O and later, and the notification is built on every version. The
     * service enters the foreground only on Q and later, with id 12423 and the media-projection
     * type.
     */
    public void startForegroundNotification() {
        final NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("ST_CHANEL_ID_01", "ST_CHANEL_NAME", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ST_CHANEL_ID_01");
        mBuilder.setSmallIcon(R.drawable.notification_icon_st);
        mBuilder.setContentTitle(this.getString(R.string.app_name));
        mBuilder.setContentText(this.getString(R.string.ST_BODY_SCREENSHOT));
        mBuilder.setShowWhen(false);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.startForeground(12423, mBuilder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    /**
     * getService returns null before setService has run or once the service has been garbage
     * collected.
     */
    public class ScreenshotBinder extends Binder
    {
        public WeakReference<ScreenshotService> serviceRef;

        public ScreenshotService getService() {
            return ((this.serviceRef == null) ? null : this.serviceRef.get());
        }

        public void setService(final ScreenshotService screenshotService) {
            this.serviceRef = new WeakReference<ScreenshotService>(screenshotService);
        }
    }

    /**
     * Handles the first usable frame and tears the capture down in the same call, so a single
     * frame normally yields the screenshot.
     */
    public class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
        @Override public void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            try {
                try {
                    // The newest frame is preferred; acquireNextImage is tried only when
                    // acquireLatestImage returns null.
                    image = imageReader.acquireLatestImage();
                    if (image == null) {
                        image = imageReader.acquireNextImage();
                    }
                    if (image != null) {
                        final Image.Plane plane = image.getPlanes()[0];
                        final ByteBuffer buffer = plane.getBuffer();
                        if (buffer != null) {
                            // Rows may carry padding, so the bitmap is widened by (rowStride -
                            // pixelStride * imageWidth) / pixelStride pixels and the buffer can be
                            // copied row for row. Example: width 1080, pixelStride 4 and rowStride
                            // 4352 give (4352 - 4320) / 4 = 8 extra pixels, a 1088-pixel-wide
                            // bitmap.
                            Bitmap bitmap = Bitmap.createBitmap(ScreenshotService.this.width + (plane.getRowStride() - plane.getPixelStride() * image.getWidth()) / plane.getPixelStride(), ScreenshotService.this.height, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            final Rect cropRect = image.getCropRect();
                            // The crop rectangle, by default the whole image, trims the padding
                            // columns off again, returning for example to 1080 wide.
                            Bitmap croppedBitmap=Bitmap.createBitmap(bitmap, cropRect.left,
                                cropRect.top,
                                cropRect.width(),
                                cropRect.height()
                            );
                            // The preview is a quarter of each side, so 1080 x 2340 becomes 270 x
                            // 585, without filtering.
                            ScreenshotService.this.showCapture(ScreenshotService.this,Bitmap.createScaledBitmap(croppedBitmap, (int)(ScreenshotService.this.width * 0.25f), (int)(ScreenshotService.this.height * 0.25f), false));
                            // Saving gets its own copy of the cropped bitmap, in the same config
                            // and not mutable.
                            ScreenshotService.this.saveScreenshot( ScreenshotService.this,croppedBitmap.copy(croppedBitmap.getConfig(), false));
                            // The reader and display are released first; stopping the projection
                            // afterwards triggers ProjectionCallback.onStop.
                            ScreenshotService.this.releaseResources(ScreenshotService.this);
                            ScreenshotService.this.finishProjection(ScreenshotService.this);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            finally {
                // The image is closed on every path, including after an exception.
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    public class OrientationListener extends OrientationEventListener
    {
        public OrientationListener(final Context context) {
            super(context);
        }

        /**
         * A rotation change rebuilds the virtual display and reader at the rotated screen's size.
         */
        public void onOrientationChanged(final int orientation) {
            // Serializes rebuilds on this listener object.
            synchronized (this) {
                final int rotation = ScreenshotService.this.display.getRotation();
                // Only a change of display rotation triggers a rebuild, not every sensor angle
                // reported.
                if (rotation != ScreenshotService.this.rotation) {
                    ScreenshotService.setRotation(ScreenshotService.this, rotation);
                    try {
                        if (ScreenshotService.this.virtualDisplay != null) {
                            // The old display and reader are released without nulling the fields;
                            // createVirtualDisplay then assigns a new reader and, if creation
                            // succeeds, a new display.
                            ScreenshotService.this.virtualDisplay.release();
                        }
                        if (ScreenshotService.this.imageReader != null) {
                            ScreenshotService.this.imageReader.setOnImageAvailableListener(null, null);
                            ScreenshotService.this.imageReader.close();
                        }
                        final DisplayMetrics displayMetrics = new DisplayMetrics();
                        ScreenshotService.this.display.getRealMetrics(displayMetrics);
                        // Example: turning a 1080 x 2340 portrait screen to landscape makes width
                        // 2340 and height 1080, and the new reader is made at that size while dpi
                        // is kept.
                        ScreenshotService.this.width = displayMetrics.widthPixels;
                        ScreenshotService.this.height = displayMetrics.heightPixels;
                        ScreenshotService.this.startVirtualDisplay(ScreenshotService.this);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public class ProjectionCallback extends MediaProjection.Callback
    {
        /**
         * Reached after stopProjection or when the system ends the projection. The display is
         * released, the reader's listener detached, rotation tracking stopped and this callback
         * unregistered before the floating service is asked back and the foreground left.
         */
        public void onStop() {
            Logger.error("stopping projection.");
            if (ScreenshotService.this.virtualDisplay != null) {
                ScreenshotService.this.virtualDisplay.release();
            }
            if (ScreenshotService.this.imageReader != null) {
                ScreenshotService.this.imageReader.setOnImageAvailableListener(null, null);
            }
            if (ScreenshotService.this.orientationListener != null) {
                ScreenshotService.this.orientationListener.disable();
            }
            ScreenshotService.this.projection.unregisterCallback(this);

            ScreenshotService.this.notifyFloatingService(ScreenshotService.this);
            ScreenshotService.this.stopForeground(true);
        }
    }

    /**
     * These static helpers only forward to the matching instance method or field of the given
     * service, and throw if it is null.
     */
    public static void startVirtualDisplay(final ScreenshotService screenshotService) {
        screenshotService.createVirtualDisplay();
    }

    public static void removeCaptureEffect(final ScreenshotService screenshotService) {
        screenshotService.removeCaptureEffectView();
    }

    public static void showCapture(final ScreenshotService screenshotService,final Bitmap bitmap) {
        screenshotService.showCaptureEffect(bitmap);
    }

    public static void saveScreenshot(final ScreenshotService screenshotService,final Bitmap bitmap) {
        screenshotService.saveImage(bitmap);
    }

    public static void finishProjection(final ScreenshotService screenshotService) {
        screenshotService.stopProjection();
    }

    public static void releaseResources(final ScreenshotService screenshotService) {
        screenshotService.releaseVirtualDisplay();
    }

    public static void notifyFloatingService(final ScreenshotService screenshotService) {
        screenshotService.sendFloatingServiceIntent();
    }

    public static ImageReader getImageReader(final ScreenshotService screenshotService) {
        return screenshotService.imageReader;
    }

    public static VirtualDisplay getVirtualDisplay(final ScreenshotService screenshotService) {
        return screenshotService.virtualDisplay;
    }

    public static OrientationListener getOrientationListener(final ScreenshotService screenshotService) {
        return screenshotService.orientationListener;
    }

    public static MediaProjection getProjection(final ScreenshotService screenshotService) {
        return screenshotService.projection;
    }

    public static Display getDisplay(final ScreenshotService screenshotService) {
        return screenshotService.display;
    }

    public static int getRotation(final ScreenshotService screenshotService) {
        return screenshotService.rotation;
    }

    /**
     * Returns the value it has just stored.
     */
    public static int setRotation(final ScreenshotService screenshotService, final int rotation) {
        return screenshotService.rotation = rotation;
    }

    public static int getHeight(final ScreenshotService screenshotService) {
        return screenshotService.height;
    }

    public static int getWidth(final ScreenshotService screenshotService) {
        return screenshotService.width;
    }

}
