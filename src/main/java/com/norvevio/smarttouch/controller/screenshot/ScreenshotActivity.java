/*
 * Takes one screenshot through the MediaProjection API and then finishes. onCreate asks the user
 * for capture consent. On approval, onActivityResult binds FloatingService to put it in the
 * foreground, and takeProjection then gets the projection; 250 ms later startCapture mirrors the
 * real display into an ImageReader through a virtual display. The first frame becomes a bitmap: a
 * shrinking thumbnail overlay is shown with a shutter sound or vibration, and ScreenshotSupport
 * saves the full image. The reader and projection are then released. A rotation while waiting
 * rebuilds the display at the new size, and the failure paths tell FloatingIntentService with type
 * 1004.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.floating.FloatingService;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.BackgroundHandler;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.FileUtils;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenshotActivity extends Activity {

    private MediaProjectionManager projectionManager;
    /**
     * Static, so it is shared across instances; takeProjection writes it, and startCapture,
     * createVirtualDisplay, stopProjection and ProjectionCallback read it.
     */
    private static MediaProjection projection;
    private ImageReader imageReader;

    private VirtualDisplay virtualDisplay;
    private Display display;
    /**
     * densityDpi, screenWidth and screenHeight come from the display's real metrics and size both
     * the ImageReader and the virtual display.
     */
    private int densityDpi;
    private int screenWidth;
    private int screenHeight;

    private OrientationListener orientationListener;
    /**
     * Last rotation seen, compared with display.getRotation() in OrientationListener; it starts at
     * 0, so if the display is already at another rotation, the first sensor event rebuilds the
     * capture once.
     */
    private int rotation;

    private View effectView;
    private LayoutInflater inflater;

    private String shutterSoundUri = "file:///system/media/audio/ui/camera_click.ogg";
    /**
     * Set by playShutterSound and set back to null when playback completes or setup throws.
     */
    MediaPlayer player;

    /**
     * resultCode and resultData keep the consent result from onActivityResult, so takeProjection
     * can still pass them on after the service binding.
     */
    private int resultCode = 0;
    private Intent resultData = null;

    /**
     * Set when the service binds; the directory-failure path in startCapture and
     * ProjectionCallback call into it.
     */
    private FloatingService floatingService = null;
    /**
     * From Android 10 the projection may only be taken while FloatingService is in the foreground
     * with the mediaProjection type, so it is taken once the service is bound; the binding is not
     * held.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            floatingService = ((FloatingService.LocalBinder) iBinder).getService();
            floatingService.startProjectionForeground();
            unbindService(serviceConnection);
            takeProjection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * ScreenshotSupport gets finish() as its callback, so the end of the activity is left to the
     * save.
     */
    private void saveScreenshot(Bitmap bitmap) {
        new ScreenshotSupport(this).saveScreenshot(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, bitmap);
    }

    /*
     * Show capture effect (light animation after take a picture)
     */
    private void showCaptureEffect(final Bitmap bitmap) {
        // Any failure while building the overlay is printed and ignored; the caller still saves
        // the screenshot afterwards.
        try {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            effectView = inflater.inflate(R.layout.view_capture_effect, null);

            // Create window layout for effectView.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    DisplayUtils.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // The thumbnail fills the overlay layout; a null bitmap leaves the view empty, but the
            // animation still runs.
            final ImageView imageView = new ImageView(this);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }

            ViewGroup viewGroup = (ViewGroup) effectView.findViewById(R.id.layout_capture_effect);
            viewGroup.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // A hardware layer lets the scale and alpha animations change the view without
            // redrawing its content each frame.
            effectView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            FloatingWindowManager.getInstance(ScreenshotActivity.this).addTaggedView(effectView, layoutParams, "Capture Effect Layout");

            BackgroundHandler.post(BackgroundHandler.BACKGROUND, new Runnable() {
                @Override
                public void run() {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();

                    // Silent mode falls to the default case: no sound and no vibration.
                    switch (ringerMode)
                    {
                        // Play the shutter sound only if it is in normal ringer mode.
                        case AudioManager.RINGER_MODE_NORMAL:
                            playShutterSound();
                            break;
                        // Vibrate device if it is in vibrate mode.
                        case AudioManager.RINGER_MODE_VIBRATE:
                            vibrateDevice();
                            break;
                        default:
                            break;
                    }
                }
            });

            // The 30 ms delay gives the view time to be laid out; before layout, getWidth and
            // getHeight return 0 and the pivot would sit at the corner.
            BackgroundHandler.postDelayed(BackgroundHandler.MAIN, new Runnable() {
                @Override
                public void run() {
                    // A centred pivot makes the 0.8 scale shrink toward the middle; for example, a
                    // 270 px wide thumbnail pivots at 135.
                    imageView.setPivotX(imageView.getWidth() * 0.5F);
                    imageView.setPivotY(imageView.getHeight() * 0.5F);
                    imageView.animate().scaleX(0.8F).scaleY(0.8F).setDuration(333L).setInterpolator(new AccelerateDecelerateInterpolator());
                    // When this fade to 0.7 ends normally, the thumbnail fades out; if it is
                    // cancelled, it slides up off the top instead. Every finishing branch removes
                    // the overlay, recycles the thumbnail and notifies the service.
                    imageView.animate().alpha(0.7F).setDuration(200L).setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                public void onAnimationCancel(Animator animator) {
                                    // y(-height) places the view's top its own height above the
                                    // overlay, for example -585 for a 585 px tall view, while
                                    // fading to 0 over 133 ms.
                                    imageView.animate().setDuration(133L).y(-imageView.getHeight()).alpha(0.0F).setListener(new Animator.AnimatorListener() {
                                        public void onAnimationCancel(Animator animator) {
                                            removeEffectView();
                                            try {
                                                // A null thumbnail throws here, and the empty catch
                                                // lets notifyFloatingService still run.
                                                bitmap.recycle();
                                            } catch (Exception e) {
                                            }
                                            notifyFloatingService();
                                        }

                                        public void onAnimationEnd(Animator animator) {
                                            removeEffectView();
                                            try {
                                                bitmap.recycle();
                                            } catch (Exception e) {
                                            }
                                            notifyFloatingService();
                                        }

                                        public void onAnimationRepeat(Animator animator) {
                                        }

                                        public void onAnimationStart(Animator animator) {
                                        }
                                    });
                                }

                                public void onAnimationEnd(Animator animator) {
                                    imageView.animate().setDuration(333L).alpha(0.0F).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                        public void onAnimationCancel(Animator animator) {
                                            // The bitmap is detached from the view before it is
                                            // recycled.
                                            imageView.setImageBitmap(null);
                                            removeEffectView();
                                            try {
                                                bitmap.recycle();
                                            } catch (Exception e) {
                                            }
                                            notifyFloatingService();
                                        }

                                        public void onAnimationEnd(Animator animator) {
                                            imageView.setImageBitmap(null);
                                            removeEffectView();
                                            try {
                                                bitmap.recycle();
                                            } catch (Exception e) {
                                            }
                                            notifyFloatingService();
                                        }

                                        public void onAnimationRepeat(Animator animator) {
                                        }

                                        public void onAnimationStart(Animator animator) {
                                        }
                                    });
                                }

                                public void onAnimationRepeat(Animator animator) {
                                }

                                public void onAnimationStart(Animator animator) {
                                }
                            });
                }
            }, 30);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping the projection also fires ProjectionCallback.onStop, which releases the virtual
     * display and detaches the listeners.
     */
    private void stopProjection() {
        if (projection != null) {
            projection.stop();
        }
    }

    private void startCapture() {
        // Everything below needs the projection; without it, the else branch only notifies the
        // service and finishes.
        if (projection != null) {
            // When the directory cannot be made, capture resources are released and the capture
            // ends.
            if (!FileUtils.createDirectory(FileUtils.getScreenshotsPath())) {
                Logger.error("failed to create file storage directory.");
                releaseImageReader();
                stopProjection();
                floatingService.startForegroundNotification(false);
                notifyFloatingService();
                finish();
                return;
            }

            display = getWindowManager().getDefaultDisplay();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Real metrics include the system bars, so the capture covers the whole physical
            // screen rather than the app window.
            display.getRealMetrics(displayMetrics);
            densityDpi = displayMetrics.densityDpi;
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            // The callback must be registered before the virtual display is created; onStop
            // checks each capture object for null before tearing it down.
            projection.registerCallback(new ProjectionCallback(), null);

            createVirtualDisplay();

            // The listener is enabled only when the device can report orientation; otherwise a
            // rotation during capture is not picked up.
            orientationListener = new OrientationListener(this);
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        } else {
            notifyFloatingService();
            finish();
        }
    }

    /**
     * Runs when the projection stops, whether through stopProjection or from the system; here the
     * image reader is only detached, not closed.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Logger.error("stopping projection.");

            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
            }
            if (orientationListener != null) {
                orientationListener.disable();
            }

            // Unregistering keeps this callback from being called again through the static
            // projection.
            projection.unregisterCallback(ProjectionCallback.this);
            // The capture is over: the service goes back to its own foreground notification.
            if (floatingService != null) {
                floatingService.startForegroundNotification(false);
            }
        }
    }

    /**
     * Follows sensor orientation and, when the display rotation value changes, rebuilds the reader
     * and the virtual display at the new size.
     */
    private class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (OrientationListener.this) {
                final int currentRotation = display.getRotation();
                // Sensor events arrive continuously; only a change in the display's rotation
                // constant triggers a rebuild, for example 0 to 1 when the screen turns to
                // landscape.
                if (currentRotation != rotation) {
                    rotation = currentRotation;
                    try {
                        // The old display and reader are released before createVirtualDisplay
                        // makes new ones and stores them in the same fields.
                        if (virtualDisplay != null) virtualDisplay.release();
                        if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
                        if (imageReader != null) imageReader.close();
                        // The rotated screen swaps width and height.
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        display.getRealMetrics(displayMetrics);
                        screenWidth = displayMetrics.widthPixels;
                        screenHeight = displayMetrics.heightPixels;

                        createVirtualDisplay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Detaches and closes the reader, so no further frames are handled.
     */
    private void releaseImageReader() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
    }

    private void createVirtualDisplay() {
        // The reader holds at most two frames in RGBA_8888 at the current screen size.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        // Three flag sets are tried in turn: AUTO_MIRROR, then PUBLIC with OWN_CONTENT_ONLY, then
        // none. The code moves to the next set only on a SecurityException.
        try {
            virtualDisplay = projection.createVirtualDisplay(
                    "screencap",
                    screenWidth,
                    screenHeight,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null);
        } catch (SecurityException e1) {
            Logger.debug(e1.getMessage());
            try {
                virtualDisplay = projection.createVirtualDisplay(
                        "screencap",
                        screenWidth,
                        screenHeight,
                        densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                        imageReader.getSurface(),
                        null,
                        null);
            } catch (SecurityException e2) {
                Logger.debug(e2.getMessage());
                try {
                    virtualDisplay = projection.createVirtualDisplay(
                            "screencap",
                            screenWidth,
                            screenHeight,
                            densityDpi,
                            0,
                            imageReader.getSurface(),
                            null,
                            null);
                } catch (SecurityException e3) {
                    // All three flag sets were refused: the service is told and the activity ends.
                    Logger.debug(e3.getMessage());
                    notifyFloatingService();
                    finish();
                }
            }
        }
        // No handler is passed, so frames are delivered on the calling thread's looper.
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
    }

    /**
     * Handles only the first frame: after converting it, the reader is released and the projection
     * stopped, so no later frames arrive.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;

            try {
                // acquireLatestImage drops older queued frames; acquireNextImage is a second try
                // when it returned none.
                image = reader.acquireLatestImage();
                if (image == null) {
                    image = reader.acquireNextImage();
                }
                if (image != null) {
                    final Image.Plane[] planes = image.getPlanes();
                    // For this pixel format, plane 0 holds all the RGBA pixels.
                    final ByteBuffer buffer = planes[0].getBuffer();
                    if (buffer == null) {
                        return;
                    }

                    int width = image.getWidth();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be padded past the visible width; for example, width 1080,
                    // pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes.
                    int rowPadding = rowStride - pixelStride * width;

                    // The bitmap is widened by rowPadding / pixelStride pixels so
                    // copyPixelsFromBuffer matches each padded row: with the numbers above, 32 / 4
                    // adds 8 columns, making it 1088 wide.
                    final Bitmap bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    Rect rect = image.getCropRect();
                    // Cropping to the image's crop rect drops the padding columns and returns to
                    // the real width.
                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());

                    // The thumbnail is a quarter of each side, for example 270 x 585 for a 1080 x
                    // 2340 screen, scaled without filtering.
                    Bitmap thumbBitmap = Bitmap.createScaledBitmap(croppedBitmap, (int) (screenWidth * 0.25F), (int) (screenHeight * 0.25F), false);
                    showCaptureEffect(thumbBitmap);
                    // The saver gets its own immutable copy, separate from the thumbnail that the
                    // effect later recycles.
                    saveScreenshot(croppedBitmap.copy(croppedBitmap.getConfig(), false));

                    releaseImageReader();
                    stopProjection();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the image returns its buffer to the reader, whatever happened above.
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    /**
     * Starts FloatingIntentService with extra "type" set to 1004; the service acts on that code.
     */
    private void notifyFloatingService() {
        Intent intent = new Intent(this, FloatingIntentService.class);
        intent.putExtra("type", 1004);
        startService(intent);
    }

    /**
     * effectView is cleared even if removal throws, so a later call does nothing.
     */
    private void removeEffectView() {
        try {
            if (effectView != null) {
                FloatingWindowManager.getInstance(this).removeView(effectView);
            }
            effectView = null;
        } catch (Exception e) {
            effectView = null;
            e.printStackTrace();
        }
    }

    public void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A single 200 ms vibration is the feedback in vibrate mode.
        vibrator.vibrate(200);
    }

    public void playShutterSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // The player volume follows the system stream; for example, 5 of 7 gives about 0.71 on
        // both channels.
        float streamRatio = (float) streamVolume / (float) streamMaxVolume;

        // A muted system stream plays nothing.
        if (streamVolume == 0) {
            return;
        }

        player = new MediaPlayer();
        if (player != null) {
            try {
                player.setDataSource(this, Uri.parse(shutterSoundUri));
                player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                player.setLooping(false);
                player.setVolume(streamRatio, streamRatio);

                // Playback starts only after asynchronous preparation finishes, and completion
                // releases the player.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                        player = null;
                    }
                });
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 100 is the request code passed in onCreate; other results are ignored.
        if (requestCode == 100) {
            resultData = data;
            this.resultCode = resultCode;
            // Approval goes through the service binding first; a refusal goes straight to
            // takeProjection.
            if (resultCode == RESULT_OK) {
                bindService(new Intent(this, FloatingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                takeProjection();
            }
        }
    }

    /**
     * A refused consent gives a null projection, which startCapture reports.
     */
    private void takeProjection() {
        // Stored in the static field that the capture code reads.
        ScreenshotActivity.projection = projectionManager.getMediaProjection(
                this.resultCode,
                resultData);

        // startCapture runs 250 ms later on this thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startCapture();
            }
        }, 250L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        try {
            // The system consent screen reports back to onActivityResult with request code 100.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
        } catch (ActivityNotFoundException e) {
            // No app handles the capture intent: a toast, a notice to the service, and the
            // activity ends.
            Toast.makeText(this, R.string.str_not_supported, Toast.LENGTH_SHORT).show();
            notifyFloatingService();
            finish();
        }
    }
}
