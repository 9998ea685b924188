/*
 * Runs a floating record button for screen recording. start() inflates the button and adds it,
 * with a one-pixel-wide height helper window, through FloatingWindowManager, then calls
 * beginRecording. beginRecording checks battery, storage, camera and microphone, and
 * handleAction(2001) starts the ScreenRecorder, the timer and a chain of start animations.
 * Dragging moves and flings the window, and a tap calls finishRecording, which either plays the
 * save animation or hides the button and releases it. Recorder results come back through
 * recordingCallback as codes posted to the main thread. The handler sequences the end of the save
 * animation into collapseButton and release, and release returns state to 0 so start() can run
 * again.
 */
package com.norvevio.smarttouch.controller.recording;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.constants.RecordSettings;
import com.norvevio.smarttouch.controller.recording.view.CircleBitmapDrawable;
import com.norvevio.smarttouch.controller.recording.view.CircleGLTextureView;
import com.norvevio.smarttouch.controller.recording.view.CommonRoundIcon;
import com.norvevio.smarttouch.controller.recording.view.EndArcAnimView;
import com.norvevio.smarttouch.controller.recording.view.RecordTimerView;
import com.norvevio.smarttouch.controller.recording.view.KeyEventHub;
import com.norvevio.smarttouch.floating.FloatingService;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.recorder.DeviceChecker;
import com.norvevio.smarttouch.recorder.RecordErrorCodes;
import com.norvevio.smarttouch.recorder.RecordListener.RecordInfo;
import com.norvevio.smarttouch.util.AudioStateUtils;
import com.norvevio.smarttouch.util.DisplayUtils;
import com.norvevio.smarttouch.util.FileUtils;
import com.norvevio.smarttouch.util.PrefsUtils;
import com.norvevio.smarttouch.util.StorageUtils;
import com.norvevio.smarttouch.widget.FloatingToast;
import com.norvevio.smarttouch.widget.FloatingWindowManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecordButtonController implements View.OnTouchListener {

  /**
   * Mutable float pair that holds either a position fraction or a window offset in pixels,
   * depending on the caller.
   */
  static class FloatPoint {
    public float x, y;

    FloatPoint() {
      x = 0;
      y = 0;
    }

    FloatPoint(float x_, float y_) {
      x = x_;
      y = y_;
    }

    public void set(float x_, float y_) {
      x = x_;
      y = y_;
    }

  }

  // Converts a fraction of the movable area (-0.5..0.5) into window offsets in pixels.
  private FloatPoint fractionToPosition(float fx, float fy) {
    // Falls back to 44 dp while cameraContainer is null or not yet laid out (width or height 0),
    // so the conversion never divides by a zero-sized bound.
    int width = DisplayUtils.dpToPx(appContext, 44);
    int height = DisplayUtils.dpToPx(appContext, 44);

    if (cameraContainer != null) {
      width = cameraContainer.getWidth();
      height = cameraContainer.getHeight();
    }

    if (width == 0) {
      width = DisplayUtils.dpToPx(appContext, 44);
    }

    if (height == 0) {
      height = DisplayUtils.dpToPx(appContext, 44);
    }

    // The symmetric bounds treat offsets as measured from the screen center, so a fraction of 0 is
    // the center and ±0.5 reaches an edge.
    return fractionToPosition(fx, fy, width, height, -screenWidth / 2, -screenHeight / 2,
                              screenWidth / 2, screenHeight / 2);
  }

  private FloatPoint fractionToPosition(float fx, float fy, int width, int height,
                                        int bounds_minx, int bounds_miny, int bounds_maxx,
                                        int bounds_maxy) {
    // The movable area shrinks by half the button on each side, so ±0.5 puts the button's edge on
    // the screen edge. Example: screen 1080 px wide and button 132 px give bounds -474..474, width
    // 948, and fx 0.5 maps to 474 px.
    RectF bounds = new RectF(bounds_minx + width / 2, bounds_miny + height / 2,
                             bounds_maxx - width / 2, bounds_maxy - height / 2);
    return new FloatPoint(fx * bounds.width(), fy * bounds.height());
  }

  // Converts window offsets in pixels into a fraction of the movable area.
  private FloatPoint positionToFraction(int px, int py) {
    int width = DisplayUtils.dpToPx(appContext, 44);
    int height = DisplayUtils.dpToPx(appContext, 44);

    if (cameraContainer != null) {
      width = cameraContainer.getWidth();
      height = cameraContainer.getHeight();
    }

    if (width == 0) {
      width = DisplayUtils.dpToPx(appContext, 44);
    }

    if (height == 0) {
      height = DisplayUtils.dpToPx(appContext, 44);
    }

    return positionToFraction(px, py, width, height, -screenWidth / 2, -screenHeight / 2, screenWidth / 2,
                      screenHeight / 2);
  }

  private FloatPoint positionToFraction(int px, int py, int width, int height, int bounds_minx,
                                int bounds_miny, int bounds_maxx, int bounds_maxy) {

    RectF bounds = new RectF(bounds_minx + width / 2, bounds_miny + height / 2,
                             bounds_maxx - width / 2, bounds_maxy - height / 2);
    // Inverse of the mapping above: 474 px over a width of 948 gives 0.5. Nothing is clamped here,
    // so offsets past the bounds give fractions beyond ±0.5, which restorePosition clamps when it
    // loads them.
    return new FloatPoint(px / bounds.width(), py / bounds.height());
  }

  /**
   * Used by handleAction(2003) on an unsuccessful stop; the GL surface is removed before the
   * button is hidden.
   */
  private void hideRecordButton(View v) {
    removeSurfaceView();

    if (recordButton != null) {
      recordButton.setVisibility(View.GONE);
    }

  }

  /**
   * Marks the saved file with a tag through the media store after the scan, and in mode 2 shows
   * the top end animation once the scanner connects.
   */
  private void scanAndTagFile(final String path) {
    // The callback reads the mediaScanner field, so the new connection must be stored before
    // connect() runs. Each call builds a fresh connection for one file.
    try {
      mediaScanner = null;
      mediaScanner = new MediaScannerConnection(appContext,
                                                new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
          if (mediaScanner != null) {
            // A null MIME type lets the scanner infer the type from the file extension.
            mediaScanner.scanFile(path, null);

            if (mode == 2) {
              // connect() may call this on the recorder's thread; the overlay needs the main one.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  KeyEventHub.getInstance(appContext).showEnd(null);
                }
              });
            }

          }

        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
          // Scanner callbacks can arrive off the main thread, and the gallery toast creates views,
          // so it is posted to the main looper.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              showGalleryToast();
            }
          });
          // The scanner gives no uri for a file it could not add to the media store.
          if (uri != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tags", "Smart Touch");
            appContext.getContentResolver().update(uri, contentValues, null, null);
          }
          // Disconnects after the single scan; the next saved file opens its own connection.
          mediaScanner.disconnect();
        }
      });
      mediaScanner.connect();
    } catch (Exception ex) {
      Logger.error(ex);
    }

  }

  /**
   * Save animation chain. The button shrinks to 44 dp and shifts right and up, for example width
   * 200 and target 100 give scale 0.5, a shift of 50 right and 25 up. The black container grows
   * from 0.1 to full over 750 ms while EndArcAnimView draws its arc. When the arc ends, the check
   * is revealed over 430 ms. Message 3003 then follows after 710 ms, and the handler turns it into
   * collapseButton 2000 ms later.
   */
  private void animateRecordingSaved(final View v) {
    final int animDuration = 1000;
    int toSize = DisplayUtils.dpToPx(appContext, 44);

    int size = v.getWidth();
    float sX = (float) toSize / size;

    float left = size * 0.5f - toSize * 0.5f;
    float top = left * 0.5f;

    v.animate().scaleX(sX).scaleY(sX).setDuration(350).xBy(left).yBy(-top);

    FrameLayout.LayoutParams animParams = new FrameLayout.LayoutParams(toSize, toSize);
    animParams.gravity = Gravity.CENTER;
    endArcAnim = new EndArcAnimView(appContext, animDuration, 750);
    recordAnimContainer.setLayoutParams(animParams);
    recordAnimContainer.setX(recordAnimContainer.getX() + left);
    recordAnimContainer.setY(recordAnimContainer.getY() - top);
    recordAnimContainer.setScaleX(0.1f);
    recordAnimContainer.setScaleY(0.1f);
    recordAnimContainer.setVisibility(View.VISIBLE);
    recordAnimContainer.addView(endArcAnim, animParams);

    // Once the black overlay has grown over the button, the timer, GL surface and voice icon are
    // removed so only the save animation remains visible.
    recordAnimContainer.animate().scaleX(1f).scaleY(1f).setDuration(750).setInterpolator(
        PathInterpolatorCompat.create(0.33f, 0.0f, 0.2f, 1f))
        .withEndAction(new Runnable() {
          @Override
          public void run() {
            timerView.setVisibility(View.GONE);
            removeSurfaceView();
            voiceIcon.setVisibility(View.INVISIBLE);
          }
        });
    endArcAnim.setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // ClipDrawable levels run from 0 (fully clipped) to 10000 (fully shown), so animating the
        // level wipes the check mark in.
        saveCheckDrawable.setLevel(0);
        levelAnimator = ObjectAnimator.ofInt(saveCheckDrawable, "level", 0, 10000);
        levelAnimator.setDuration(430);
        levelAnimator.setInterpolator(new DecelerateInterpolator());
        levelAnimator.removeAllListeners();
        levelAnimator.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            if (handler != null) {
              // 3003 reaches handleMessage, which calls postHideDelayed(2000); its 5000 message
              // then runs collapseButton and finally release.
              handler.sendEmptyMessageDelayed(3003, 710);
            }

          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }
        });
        levelAnimator.start();
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    endArcAnim.startAnimation();
  }

  /**
   * Adds an invisible window one pixel wide and MATCH_PARENT high. Its laid-out height is the
   * usable screen height, which layoutListener copies into screenHeight before re-placing the
   * button. release removes both the listener and this window.
   */
  private void addHeightHelper(Context context) {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    params.type = DisplayUtils.getOverlayWindowType();
    params.gravity = Gravity.TOP | Gravity.RIGHT;
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.width = 1;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    params.format = PixelFormat.TRANSPARENT;

    heightHelperView = new View(context);

    FloatingWindowManager.getInstance(appContext).addTaggedView(heightHelperView, params,
                                                                "Recording HeightHelperWnd");
    heightHelperView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * In mode 2 the button stays hidden and KeyEventHub's top overlay stands in for it; a state of 1
   * from that overlay is passed to module.onRecordingPaused. Other modes run a chain of
   * ViewPropertyAnimators, each stored in pendingAnimators so release can cancel any still
   * pending.
   */
  private void animateRecordingStart(final View v) {
    if (mode == 2) {
      recordButton.setVisibility(View.GONE);

      if (module != null) {
        KeyEventHub.getInstance(appContext)
            .showStart(new KeyEventHub.StopKeyListener() {
              @Override
              public boolean onStateChanged(int state) {
                if (state == 1) {
                  module.onRecordingPaused();
                }
                return false;
              }
            });
      }

      return;
    }

    // The red view and the black image start at 10% scale so the chain below can grow them.
    v.setScaleX(0.1f);
    v.setScaleY(0.1f);

    blackImage.setScaleX(0.1f);
    blackImage.setScaleY(0.1f);
    blackImage.setVisibility(View.GONE);

    cameraContainer.setScaleX(1.0f);
    cameraContainer.setScaleY(1.0f);

    ViewPropertyAnimator animator = v.animate();
    pendingAnimators.add(animator);
    // A 1 ms step that keeps the 0.1 scale; its end action starts the real 700 ms grow to full
    // size.
    animator.scaleX(0.1f).scaleY(0.1f).setDuration(1).withEndAction(new Runnable() {
      @Override
      public void run() {

        ViewPropertyAnimator animator2 = v.animate();
        pendingAnimators.add(animator2);
        animator2.scaleX(1.0f).scaleY(1.0f).setDuration(700).withEndAction(new Runnable() {
          @Override
          public void run() {
            blackImage.setVisibility(View.GONE);
            recordAnimContainer.setVisibility(View.GONE);

            // After the grow, the black image snaps back to full size over two 1 ms steps; the
            // second step's start action fills in the button's content.
            ViewPropertyAnimator animator3 = blackImage.animate();
            pendingAnimators.add(animator3);
            animator3.scaleX(0.1f).scaleY(0.1f).setDuration(1).withEndAction(new Runnable() {
              @Override
              public void run() {
                blackImage.setScaleX(1.0f);
                blackImage.setScaleY(1.0f);
                blackImage.setVisibility(View.VISIBLE);

                ViewPropertyAnimator animator4 = blackImage.animate();
                pendingAnimators.add(animator4);
                animator4.scaleX(1.0f).scaleY(1.0f).setDuration(1).setInterpolator(
                    new DecelerateInterpolator()).withStartAction(new Runnable() {
                  @Override
                  public void run() {
                    if (handler != null) {
                      handler.sendEmptyMessageDelayed(3002, 0);
                    }

                    // Mode 0 shows a GL texture view inside the surface container. Mode 1 moves
                    // subLayout to the bottom center, 7 dp up, and shows a profile or default icon
                    // in voiceIcon.
                    if (mode == 0) {
                      glView = new CircleGLTextureView(appContext, null, false);

                      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                          WindowManager.LayoutParams.MATCH_PARENT,
                          WindowManager.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                      surfaceContainer.addView(glView, params);
                    } else if (mode == 1) {
                      FrameLayout.LayoutParams iconLayout =
                          (FrameLayout.LayoutParams) subLayout.getLayoutParams();
                      iconLayout.gravity = Gravity.CENTER | Gravity.BOTTOM;
                      iconLayout.bottomMargin = DisplayUtils.dpToPx(appContext, 7);
                      subLayout.setLayoutParams(iconLayout);

                      // If the saved profile image path can no longer be decoded, the setting and
                      // path are cleared so later starts go straight to the default icon.
                      boolean usingProfileImage = RecordSettings.isProfileImageEnabled(appContext);
                      Drawable drawable = null;

                      if (usingProfileImage) {
                        Drawable profileImage = Drawable
                            .createFromPath(RecordSettings.getProfileImage(appContext));

                        if (profileImage != null) {
                          drawable = new CircleBitmapDrawable(appContext.getResources(),
                                                              (BitmapDrawable) profileImage);
                        } else {
                          RecordSettings.setProfileImage(appContext, null);
                          RecordSettings.setProfileImageEnabled(appContext, false);
                          drawable = ContextCompat.getDrawable(appContext, R.drawable.st_recording_default_76x76);
                        }

                      } else {
                        drawable = ContextCompat.getDrawable(appContext, R.drawable.st_recording_default_76x76);
                      }

                      voiceIcon.setImageDrawable(drawable);
                    }

                    // The container and the timer become visible at the same moment the content is
                    // added.
                    cameraContainer.setVisibility(View.VISIBLE);
                    timerView.setVisibility(View.VISIBLE);
                  }
                }).withEndAction(new Runnable() {
                  @Override
                  public void run() {
                    redImage.setVisibility(View.GONE);

                    // The voice icon is shown only in mode 1; mode 0 uses the GL view instead.
                    voiceIcon.setVisibility(mode == 0 ?
                                            View.INVISIBLE :
                                            View.VISIBLE);

                    ViewPropertyAnimator animator5 = blackImage.animate();
                    pendingAnimators.add(animator5);
                    // The black cover fades out over 1000 ms and reveals the content underneath.
                    animator5.alpha(0f).setDuration(1000).withEndAction(new Runnable() {
                      @Override
                      public void run() {
                        redImage.setVisibility(View.GONE);
                        blackImage.setVisibility(View.GONE);

                        // Touch is re-enabled only at the very end; handleAction(2001) removed the
                        // listener, so a tap during the start animation cannot stop the recording.
                        recordButton.setOnTouchListener(RecordButtonController.this);
                        recordButton.setClickable(true);

                        if (module != null) {
                          module.onRecordingPaused();
                        }

                      }
                    });
                  }
                });
              }
            });
          }
        });
      }
    });

  }

  /**
   * Maps message codes to toasts and follow-up actions. 3005, 3014 and 3006 finish the recording
   * normally, so the file is kept. 3007, 3013, 3008 and 4000 set stoppedByError and stop without
   * saving, so release reports onRecordingError. 3010 and 3015 only show a toast. Unknown codes do
   * nothing.
   */
  private void showErrorMessage(int id) {
    String message;

    switch (id) {
      case 3010:
        message = appContext.getString(R.string.RECORDING_STOPPED_WITHIN_PD_SECONDS_VIDEO_NOT_SAVED,
                                       2);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        break;
      case 3015:
        message = appContext.getString(R.string.RECORDING_STOPPED);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();

        break;
      case 3005:
        message = appContext.getString(
            R.string.RECORDING_STOPPED_DUE_TO_NOT_ENOUGH_DEVICE_MEMORY_RECORDING_SAVED_AUTOMATICALLY);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        finishRecording();
        break;
      case 3014:
        message = appContext
            .getString(R.string.RECORDING_STOPPED_MAXIMUM_FILE_SIZE_HP1SS_P2SS_REACHED_VIDEO_SAVED);
        // The two placeholders are filled with "4" and "GB" to form the size limit in the message.
        message = String.format(message, String.valueOf(4), "GB");
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        finishRecording();
        break;
      case 3006:
        message = appContext
            .getString(R.string.RECORDING_STOPPED_MAXIMUM_RECORDING_TIME_HPD_MINUTES_REACHED_VIDEO_SAVED);
        message = String.format(message, 40);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        finishRecording();
        break;
      case 3007:
        message = appContext.getString(R.string.FAILED_TO_RECORD_DEVICE_ERROR_OCCURRED);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        stoppedByError = true;
        stopRecording(false);
        break;
      case 3013:
        message = appContext.getString(R.string.FAILED_TO_RECORD_DEVICE_ERROR_OCCURRED);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        stoppedByError = true;
        stopRecording(false);
        break;
      case 3008:
        message = appContext.getString(R.string.UNABLE_TO_RECORD_ANOTHER_APP_USING_MICROPHONE);
        Toast.makeText(themedContext, message, Toast.LENGTH_LONG).show();
        stoppedByError = true;
        stopRecording(false);
        break;
      case 4000:
        stoppedByError = true;
        stopRecording(false);
        break;
      default:
        break;
    }

  }

  /**
   * The 5000 message is handled by collapseButton; nothing is sent after release has cleared the
   * handler's queue only if no later call posts again.
   */
  private void postHideDelayed(int ms) {
    if (handler != null) {
      handler.sendEmptyMessageDelayed(5000, ms);
    }

  }

  /**
   * Recorder callbacks can arrive on another thread, while showErrorMessage builds toasts and
   * drives views, so every code is handled on the main looper.
   */
  private void postErrorMessage(final int id) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        showErrorMessage(id);
      }
    });
  }

  /**
   * Resets the scale at once, then puts the pivot near the right side so the 300 ms shrink to zero
   * closes toward the check. Example: width 200 and cropSize 44 give pivotX 156 and pivotY (100 -
   * 44) * 0.5 + 44 = 72. The end action hides the button, drops the check background and calls
   * release.
   */
  private void collapseButton() {
    try {
      if (recordButton != null) {
        int cropSize = DisplayUtils.dpToPx(appContext, 22);
        int toSize = recordButton.getWidth();
        recordButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(1);

        recordButton.setPivotX(toSize - cropSize);
        recordButton.setPivotY((toSize * 0.5f - cropSize) * 0.5f +
                                   cropSize);

        recordButton.animate().scaleX(0f).scaleY(0f).setDuration(300).withEndAction(new Runnable() {
          @Override
          public void run() {
            if (recordButton != null) {
              recordButton.setVisibility(View.INVISIBLE);
            }

            saveCheckContainer.setBackground(null);
            release();
          }
        });
      }
    } catch (Exception e) {
      Logger.error(e);
    }

  }

  /**
   * Shows an upward FloatingToast for 5000 ms. A click cancels its animations and clears the
   * field, so only the latest toast is referenced.
   */
  private void showGalleryToast() {
    String message = appContext.getText((R.string.CHECK_RECORDED_VIDEO_IN_GALLERY)).toString();

    toast = new FloatingToast(appContext, message, 5000, false, FloatingToast.Direction.TO_UP,
                              new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                  toast.cancelAnimations();
                                  toast = null;
                                }
                              });
  }

  /**
   * Idle preset: the camera container keeps its layout space (INVISIBLE), while the red view and
   * animation container drop out (GONE). The black image's opacity is restored after the start
   * fade left it at 0.
   */
  private void showIdleState() {
    clearChildrenOnReset(1001);

    cameraContainer.setVisibility(View.INVISIBLE);
    redImage.setVisibility(View.GONE);
    blackImage.setAlpha(1f);
    recordAnimContainer.setVisibility(View.GONE);
  }

  /**
   * Preset applied by beginRecording (7002) before the start animation: the timer and red view are
   * visible and the camera container is hidden.
   */
  private void showRecordingState() {
    cameraContainer.setVisibility(View.INVISIBLE);
    timerView.setVisibility(View.VISIBLE);
    redImage.setVisibility(View.VISIBLE);
  }

  /**
   * Preset 7001, used by hideOverlays right after the windows are added in start().
   */
  private void hideAllViews() {
    cameraContainer.setVisibility(View.GONE);
    redImage.setVisibility(View.GONE);
    recordAnimContainer.setVisibility(View.GONE);
  }

  /**
   * Preset 7000 hides every layer, including the black image and voice icon.
   */
  private void hideCameraViews() {
    cameraContainer.setVisibility(View.INVISIBLE);
    redImage.setVisibility(View.GONE);
    blackImage.setVisibility(View.GONE);
    recordAnimContainer.setVisibility(View.GONE);
    voiceIcon.setVisibility(View.INVISIBLE);
  }

  /**
   * Only mode 0 creates glView, and the mode check skips mode 1, where no GL view exists.
   */
  private void removeSurfaceView() {
    if (mode != 1) {
      if (this.glView != null) {
        surfaceContainer.removeView(glView);
        glView = null;
      }

    }

  }

  private void hideOverlays() {
    applyViewState(7001);
  }

  private void resetMutedWarning() {
    if (mutedAudioWarner != null) {
      mutedAudioWarner.resetWarning();
    }

  }

  /**
   * Loads the saved fractions, clamps each to ±0.5 so a value saved on another screen size still
   * lands on screen, and converts them into window offsets. It returns false when nothing is saved
   * or parsing fails, and start() then uses resetPosition. The loaded list stays in savedPosition,
   * and saveCurrentPosition needs it to be non-null.
   */
  private boolean restorePosition() {
    try {
      savedPosition = new ArrayList<String>();
      savedPosition = PrefsUtils.getStringList(appContext, positionKey);

      if (!savedPosition.isEmpty()) {
        float x = Float.parseFloat(savedPosition.get(0));
        float y = Float.parseFloat(savedPosition.get(1));

        if (x > 0.5f) {
          x = 0.5f;
        } else if (x < -0.5f) {
          x = -0.5f;
        }

        if (y > 0.5f) {
          y = 0.5f;
        } else if (y < -0.5f) {
          y = -0.5f;
        }

        position.set(x, y);
        Point point = positionToPoint();
        layoutParams.x = point.x;
        layoutParams.y = point.y;

        return true;
      }

    } catch (NumberFormatException exception) {
      Logger.error(exception);
    }

    return false;
  }

  /**
   * Rounds by adding 0.5 and truncating toward zero: 12.6 becomes 13, but -3.7 becomes -3.
   */
  private Point positionToPoint() {
    FloatPoint point = fractionToPosition(position.x, position.y);
    return new Point((int) (point.x + 0.5f), (int) (point.y + 0.5f));
  }

  /**
   * Sizes the camera, animation and surface containers to scaledSize square. The black image is
   * given the surface's LayoutParams object itself, so the two share one object.
   * handleAction(2001) calls this before the start animation.
   */
  public void applyLayoutSize() {
    FrameLayout.LayoutParams camLP = (FrameLayout.LayoutParams) cameraContainer.getLayoutParams();
    FrameLayout.LayoutParams animLP = (FrameLayout.LayoutParams) animContainer.getLayoutParams();
    FrameLayout.LayoutParams surfaceLP =
        (FrameLayout.LayoutParams) surfaceContainer.getLayoutParams();

    camLP.width = scaledSize;
    camLP.height = scaledSize;

    animLP.width = scaledSize;
    animLP.height = scaledSize;

    surfaceLP.width = scaledSize;
    surfaceLP.height = scaledSize;

    cameraContainer.setLayoutParams(camLP);
    animContainer.setLayoutParams(animLP);
    surfaceContainer.setLayoutParams(surfaceLP);
    blackImage.setLayoutParams(surfaceLP);
  }

  /**
   * Visibility presets by code; values without a case leave the views unchanged.
   */
  public void applyViewState(int state) {
    switch (state) {
      case 7001:
        hideAllViews();
        break;
      case 7002:
        showRecordingState();
        break;
      case 7000:
        hideCameraViews();
        break;
      case 7004:
        showIdleState();
        break;
    }

  }

  /**
   * Default spot: 45 dp in from the left and bottom edges, with y growing downward. Example:
   * 1080x1920 at 3x density gives offsets (-405, 825). With the 44 dp (132 px) fallback size, the
   * bounds are 948 by 1788, so the position fraction is about (-0.427, 0.461).
   */
  public void resetPosition(Context context) {
    position =
        positionToFraction((-screenWidth / 2) + DisplayUtils.dpToPx(context, 45), (screenHeight / 2) -
            DisplayUtils.dpToPx(context, 45));
    Point point = positionToPoint();
    layoutParams.x = point.x;
    layoutParams.y = point.y;
  }

  /**
   * 2001 starts recording: touch is disabled, the module is notified, then layout, animation,
   * capture and timer follow in that order. 2002 plays the save animation, which ends in release
   * through the handler. 2003 hides the button and releases at once.
   */
  public void handleAction(View v, int action) {
    switch (action) {
      case 2001:
        recordButton.setOnTouchListener(null);
        recordButton.setClickable(false);

        if (module != null) {
          module.onRecordingStarted();
        }

        applyLayoutSize();
        animateRecordingStart(v);
        startCapture();
        startTimer();
        break;
      case 2002:
        animateRecordingSaved(v);
        break;
      case 2003:
        hideRecordButton(v);
        release();
        break;
    }

  }

  /**
   * Animates the window from one offset to another over 1000 ms with deceleration, clamping each
   * frame to the screen. Starting a new move cancels the old one. A cancelled ValueAnimator also
   * calls onAnimationEnd, so the position is saved even when it is interrupted.
   */
  public void animateTo(FloatPoint startPoint, FloatPoint endPoint) {

    if (positionAnimator != null) {
      positionAnimator.cancel();
    }

    positionAnimator = new ValueAnimator();

    positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      // These are per animator and only grow, so the clamp uses the largest camera size seen even
      // if the view changes size mid-flight.
      int maxWidth = 0;
      int maxHeight = 0;

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        layoutParams.x = (Integer) animation.getAnimatedValue("x");
        layoutParams.y = (Integer) animation.getAnimatedValue("y");
        View camera = RecordButtonController.this.cameraContainer;
        maxWidth = maxWidth < camera.getWidth() ? camera.getWidth() : maxWidth;
        maxHeight = maxHeight < camera.getHeight() ? camera.getHeight() : maxHeight;

        // Keep the button inside the screen bounds
        if (Math.abs(layoutParams.x) > screenWidth / 2 - maxWidth / 2) {
          // Sign times half the screen, then back off half the button. Example: screen 1080 and
          // maxWidth 200 turn x = 700 into 540 - 100 = 440, and x = -700 into -440. The branch is
          // not taken at 0, so the sign division never divides by zero.
          layoutParams.x = layoutParams.x / Math.abs(layoutParams.x) * screenWidth / 2;
          layoutParams.x -= layoutParams.x / Math.abs(layoutParams.x) * maxWidth / 2;
        }

        if (Math.abs(layoutParams.y) > screenHeight / 2 - maxHeight / 2) {
          layoutParams.y = layoutParams.y / Math.abs(layoutParams.y) * screenHeight / 2;
          layoutParams.y -= layoutParams.y / Math.abs(layoutParams.y) * maxHeight / 2;
        }

        if (recordButton != null) {
          FloatingWindowManager
              .getInstance(RecordButtonController.this.appContext)
              .updateViewLayout(recordButton, layoutParams);
          recordButton.invalidate();
        }

      }
    });
    positionAnimator.setInterpolator(new DecelerateInterpolator());
    positionAnimator.setDuration(1000);
    positionAnimator.setValues(PropertyValuesHolder.ofInt("x", (int) startPoint.x, (int) endPoint
        .x), PropertyValuesHolder.ofInt("y", (int) startPoint.y, (int) endPoint.y));
    positionAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {

      }

      @Override
      public void onAnimationEnd(Animator animator) {
        saveCurrentPosition();
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });
    positionAnimator.start();
  }

  /**
   * The fields set before the state check are refreshed on every call; everything after it runs
   * only when the controller is idle (state 0). state is 1 while starting and 2 once start()
   * finishes.
   */
  public void start(FloatingService service, MediaProjection mediaProjection) {
    final int buttonSizeDp = 76;

    this.mediaProjection = mediaProjection;
    appContext = service.getApplicationContext();
    themedContext = new ContextThemeWrapper(appContext, R.style.AppTheme);
    dragCount = 0;
    mode = RecordSettings.getProfileSource(appContext);
    audioSource = RecordSettings.getAudioSource(appContext);

    if (state != 0) {
      return;
    }

    state = 1;
    scale = RecordSettings.getRecButtonSize(appContext);
    buttonSize = DisplayUtils.dpToPx(appContext, buttonSizeDp);
    // The size setting is a percentage of the 76 dp button. Example: 228 px at 3x density and a
    // setting of 80 give round(182.4) = 182.
    scaledSize = Math.round((buttonSize * scale) / 100.0f);

    loadScreenSize(appContext);

    LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    mutedAudioWarner = new MutedAudioWarner(appContext);
    recordButton = (RelativeLayout) inflater.inflate(R.layout.view_rec_start_item_floating, null);
    layoutParams = null;
    // Not focusable, so keys still reach the app below. Not touch modal, so touches outside the
    // button pass through. No layout limits, so the window may be placed at or past the screen
    // edges.
    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                                  WindowManager.LayoutParams.WRAP_CONTENT,
                                                  DisplayUtils.getOverlayWindowType(),
                                                  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                                      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                                      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                                      WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                                      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                                  PixelFormat.TRANSLUCENT);

    if (!restorePosition()) {
      resetPosition(appContext);
    }

    cameraContainer = (ViewGroup) recordButton.findViewById(R.id.rec_camera_view);
    surfaceContainer = (ViewGroup) recordButton.findViewById(R.id.rec_camera_surface_view);
    timerView = (RecordTimerView) recordButton.findViewById(R.id.rec_camera_sub_count);
    animContainer = (ViewGroup) recordButton.findViewById(R.id.rec_camera_anim_view);
    redImage = (ImageView) recordButton.findViewById(R.id.rec_camera_red);
    blackImage = (ImageView) recordButton.findViewById(R.id.rec_camera_black);
    subLayout = (LinearLayout) recordButton.findViewById(R.id.rec_camera_sub_layout);
    voiceIcon = (CommonRoundIcon) recordButton.findViewById(R.id.rec_camera_voice);
    recordAnimContainer = (ViewGroup) recordButton.findViewById(R.id.rec_record_anim_black);
    circleContainer = (FrameLayout) recordButton.findViewById(R.id.rec_camera_circle_view);
    saveCheckContainer = (ViewGroup) recordButton.findViewById(R.id.rec_record_save_check);

    // The check mark is a ClipDrawable background tinted by a multiply filter; its level is
    // animated in animateRecordingSaved.
    saveCheckContainer.setBackgroundResource(R.drawable.clip_drawable_check);
    saveCheckDrawable = (ClipDrawable) saveCheckContainer.getBackground();
    saveCheckDrawable.setColorFilter(Color.rgb(255, 78, 0), PorterDuff.Mode.MULTIPLY);

    recordButton.setClickable(true);
    recordButton.setOnTouchListener(this);
    // The button stays invisible until beginRecording passes its checks.
    recordButton.setVisibility(View.INVISIBLE);

    // In mode 2 the button's windows are not added; the top overlay shows the start instead.
    if (mode != 2) {
      FloatingWindowManager.getInstance(appContext)
          .addTaggedView(recordButton, layoutParams, "mRecordButton");
      addHeightHelper(appContext);
      hideOverlays();
    }

    // A blocked start calls release, which sets state back to 0. state is advanced to 2 only if it
    // is still 1, so a blocked start leaves the controller idle.
    beginRecording();

    if (state == 1) {
      state = 2;
    }

  }

  /**
   * The started and busy flags are read and written through synchronized accessors, as release is,
   * because recorder callbacks can trigger stops from other threads.
   */
  public synchronized void setRecordingStarted(boolean started) {
    recordingStarted = started;
  }

  public int getState() {
    return state;
  }

  /**
   * Only reason 1000 resets the circle container's rotation and children; other reasons are
   * ignored.
   */
  public void clearChildrenOnReset(int reason) {
    if (reason == 1000) {
      circleContainer.setRotation(0);
      circleContainer.removeAllViews();
    }

  }

  /**
   * screenHeight is replaced later by the height helper's measured height once that window is laid
   * out.
   */
  public void loadScreenSize(Context context) {
    Point size = DisplayUtils.getDisplaySize(context);
    screenWidth = size.x;
    screenHeight = size.y;
  }

  public void setHeadsetConnected(boolean connected) {
    headsetConnected = connected;
  }

  public void onVolumeChanged(int volume) {
    if (mutedAudioWarner != null) {
      mutedAudioWarner.onVolumeChanged(volume);
    }

  }

  public synchronized void setBusy(boolean busy) {
    this.busy = busy;
  }

  public synchronized boolean isRecordingStarted() {
    return recordingStarted;
  }

  /**
   * busy is set even when no recording has started, and only release clears it, so repeated stops
   * return early until then. For the same reason, release's own call to stopRecording returns
   * immediately when a stop is already in progress. success picks the save animation (2002) or an
   * immediate hide and release (2003).
   */
  public void stopRecording(boolean success) {
    if (isBusy()) {
      return;
    }

    setBusy(true);

    if (isRecordingStarted()) {
      long time = 0;

      if (timerView != null) {
        // The timer's elapsed time and the drag count go to the module before the view actions
        // begin.
        time = timerView.getTotalTimeInMillis();
        stopTimer();
      }

      ScreenRecorder.getInstance(appContext).stopRecording();

      if (module != null) {
        module.onRecordingCompleted(time, dragCount);
      }

      if (cameraContainer != null) {
        handleAction(cameraContainer, success ? 2002 : 2003);
      }
    }

  }

  public boolean isHeadsetConnected() {
    return headsetConnected;
  }

  /**
   * Returns true and shows a toast when recording cannot start. At 5 percent battery or below it
   * is blocked; otherwise at most 210 MB free external storage blocks it.
   */
  public boolean checkRecordingBlocked() {
    // Checks run in order: battery, then free storage, then camera (mode 0 only), then the
    // microphone, which is checked only when the audio source is not DEFAULT and the camera
    // passed. A missing level extra reads as -1 and counts as low battery. In the low-battery case
    // enoughStorage is set so that only the battery message is chosen.
    int errorCode = RecordErrorCodes.RESULT_OK;
    boolean cameraChecked = false;
    boolean batteryLow = false;
    boolean enoughStorage = false;

    // Registering a null receiver for the sticky battery broadcast returns the last battery intent
    // without listening further.
    Intent batteryStatus = appContext.registerReceiver(null,
                                                       new IntentFilter(
                                                           Intent.ACTION_BATTERY_CHANGED),
                                                       "permission.ALLOW_BROADCAST", null);
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

    if (level <= 5) {
      enoughStorage = true;
      batteryLow = true;
    } else {
      enoughStorage = StorageUtils.getExternalFreeMegabytes() > 210;

      if (enoughStorage) {
        if (mode == 0) {
          cameraChecked = true;
          errorCode = DeviceChecker.getInstance().checkCamera();
        }

        if (audioSource != MediaRecorder.AudioSource.DEFAULT &&
            errorCode == RecordErrorCodes.RESULT_OK) {
          errorCode = DeviceChecker.getInstance().checkMicAvailable(appContext);
        }

      }

    }

    Toast toast = null;

    if (batteryLow) {
      toast = Toast.makeText(appContext,
                             appContext.getResources().getString(R.string.UNABLE_TO_RECORD_LOW_BATTERY),
                             Toast.LENGTH_SHORT);
    } else if (!enoughStorage) {
      toast = Toast.makeText(appContext,
                             appContext.getResources().getString(R.string.NOT_ENOUGH_DEVICE_MEMORY_TO_RECORD),
                             Toast.LENGTH_SHORT);
    } else if (!cameraChecked || (errorCode != RecordErrorCodes.ERROR_NO_CAMERA &&
                                     errorCode != RecordErrorCodes.ERROR_CAMERA_OPEN)) {
      if (errorCode == RecordErrorCodes.ERROR_AUDIO_INIT) {
        toast = Toast.makeText(appContext,
                               appContext.getResources().getString(R.string.UNABLE_TO_RECORD_ANOTHER_APP_USING_MICROPHONE),
                               Toast.LENGTH_SHORT);
      } else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) ==
                     PackageManager.PERMISSION_GRANTED && PrefsUtils.isPhoneInCall(appContext)) {
        // From API 31 the call state needs the phone permission, which the app does not ask
        // for; without it calls cannot be seen and do not block.
        toast = Toast.makeText(appContext,
                               appContext.getString(R.string.UNABLE_TO_RECORD_DURING_CALLS),
                               Toast.LENGTH_LONG);
      } else {
        return false;
      }

    } else {
      toast = Toast.makeText(appContext,
                             appContext.getResources().getString(R.string.UNABLE_TO_RECORD_CAMERA_IN_USE),
                             Toast.LENGTH_SHORT);
    }

    toast.show();

    return true;
  }

  /**
   * Returns early if capture is already running. A blocked start sets stoppedByError so that
   * release reports onRecordingError to the module.
   */
  public void beginRecording() {
    if (isRecordingStarted()) {
      return;
    }

    if (checkRecordingBlocked()) {
      stoppedByError = true;
      release();

      return;
    }

    recordButton.setVisibility(View.VISIBLE);

    resetMutedWarning();
    // After the warning is reset, it is fed the current music volume so a muted stream can be
    // flagged from the start.
    onVolumeChanged(AudioStateUtils.getMusicVolume(appContext));
    applyViewState(7002);

    if (redImage != null) {
      // The red view is the view handed to the start animation, which grows it from 10%.
      handleAction(redImage, 2001);
    }

  }

  /**
   * Stops with the same rules as any internal finish.
   */
  public void stopFromUser() {
    finishRecording();
  }

  /**
   * The started flag is set before the recorder call, so a second call returns early even if the
   * recorder has not yet reported back.
   */
  public void startCapture() {
    if (isRecordingStarted()) {
      return;
    }

    setRecordingStarted(true);

    ScreenRecorder.getInstance(appContext).startRecording(mediaProjection, audioSource,
                                                          recordingCallback);
  }

  public synchronized boolean isBusy() {
    return this.busy;
  }

  public void finishRecording() {
    // In mode 2 the button window was never added, so this takes the hide-and-release path instead
    // of the save animation.
    stopRecording(mode != 2);
  }

  public void startTimer() {
    timerView.start();
  }

  public void stopTimer() {
    timerView.stop();
  }

  /**
   * The state guard makes release run once per start. It cancels every animator, stops the
   * recording (a no-op while busy), removes both windows and the handler's pending messages, and
   * tells the module whether it ended in error. Exceptions are logged rather than thrown, so busy
   * is still cleared at the end.
   */
  public synchronized void release() {
    if (state == 0) {
      return;
    }

    state = 0;

    try {
      for (ViewPropertyAnimator animator : pendingAnimators) {
        animator.cancel();
      }

      pendingAnimators.clear();

      if (positionAnimator != null) {
        positionAnimator.cancel();
        positionAnimator = null;
      }

      if (levelAnimator != null) {
        levelAnimator.cancel();
        levelAnimator = null;
      }

      stopRecording(false);

      if (recordButton != null || handler != null) {
        handler.removeCallbacksAndMessages(null);
        FloatingWindowManager.getInstance(appContext).removeView(recordButton);
        recordButton = null;
      }

      if (heightHelperView != null) {
        heightHelperView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        FloatingWindowManager.getInstance(appContext).removeView(heightHelperView);
      }

      setRecordingStarted(false);

      if (module != null) {
        // stoppedByError is consumed here so the next session starts without it.
        if (stoppedByError) {
          module.onRecordingError();
          stoppedByError = false;
        } else {
          module.onRecordingStopped();
        }

      }
    } catch (NullPointerException ex) {
      Logger.error(ex);
    } catch (IllegalArgumentException ex) {
      Logger.error(ex);
    } catch (Exception ex) {
      Logger.error(ex);
    }

    setBusy(false);
  }

  public void saveCurrentPosition() {
    try {
      // position is updated from the current offsets even when the save itself is skipped.
      position = positionToFraction(layoutParams.x, layoutParams.y);

      // Replaces the list (it still holds a restored position) with x and y, saves it, then
      // clears it so it can be reused on the next save; skipSave suppresses exactly one save.
      if (savedPosition != null && !skipSave) {
        savedPosition.clear();
        savedPosition.add(0, String.valueOf(position.x));
        savedPosition.add(1, String.valueOf(position.y));
        PrefsUtils.putStringList(appContext, positionKey, savedPosition);
        savedPosition.clear();
      }

      if (skipSave) {
        skipSave = false;
      }

    } catch (Exception ex) {
      Logger.error(ex);
    }

  }

  /**
   * Re-applies the stored fraction with the current screen size, so the button keeps its relative
   * place when the height helper reports a new height. It does this only while state is 2 and
   * never in mode 2.
   */
  public void updatePositionLayout() {
    if (mode == 2) {
      return;
    }

    if (state == 2 && recordButton != null) {
      Point point = positionToPoint();
      layoutParams.x = point.x;
      layoutParams.y = point.y;
      FloatingWindowManager.getInstance(appContext).updateViewLayout(recordButton, layoutParams);
    }

  }

  /**
   * Bounded FIFO of recent window offsets used to measure fling speed. With maxSize 3, adding a
   * fourth point drops the oldest.
   */
  static class PointHistory extends LinkedList {
    int maxSize;

    PointHistory(int maxSize) {
      this.maxSize = maxSize;
    }

    public FloatPoint getDisplacement() {
      // Empty history gives null; a single point gives a zero displacement.
      if (size() == 0) {
        return null;
      }

      int last_index = size() - 1;
      return new FloatPoint(((FloatPoint) get(last_index)).x - ((FloatPoint) get(0)).x,
                            ((FloatPoint) get(last_index)).y - ((FloatPoint) get(0)).y);
    }

    public boolean addPoint(FloatPoint p) {
      // super.offer is used because offer is overridden to call back into addPoint.
      super.offer(p);

      if (this.size() > maxSize) {
        this.poll();
      }

      return true;
    }

    @Override
    public boolean offer(Object o) {
      return addPoint((FloatPoint) o);
    }

  }

  public RecordButtonController(RecordingModule module) {
    this.module = module;
  }

  /**
   * DOWN records the raw touch point and the starting offsets, stops any fling and seeds the
   * history. MOVE adds the raw movement since the previous event to the offsets. UP and CANCEL
   * both decide between a drag and a tap and then start a fling.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // A history of 3 points means the fling uses roughly the last two moves.
    final int historySize = 3;
    final int touchSlop = 15;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchDownPoint = new FloatPoint(event.getRawX(), event.getRawY());

        if (positionAnimator != null) {
          positionAnimator.cancel();
        }

        if (touchHistory == null) {
          touchHistory = new PointHistory(historySize);
        } else {
          touchHistory.clear();
        }

        // The first history entry is the starting window offset, so the displacement spans the whole
        // recent drag.
        touchHistory.addPoint(new FloatPoint(layoutParams.x, layoutParams.y));
        startX = layoutParams.x;
        startY = layoutParams.y;
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchDownPoint == null) {
          return true;
        }

        int xDiff = (int) (event.getRawX() - touchDownPoint.x);
        int yDiff = (int) (event.getRawY() - touchDownPoint.y);

        layoutParams.x += xDiff;
        layoutParams.y += yDiff;

        touchHistory.addPoint(new FloatPoint(layoutParams.x, layoutParams.y));

        // The reference point moves with each event, so every MOVE adds only the step since the
        // last one.
        touchDownPoint.set(event.getRawX(), event.getRawY());

        if (recordButton != null) {
          FloatingWindowManager.getInstance(appContext)
              .updateViewLayout(recordButton, layoutParams);
        } else {
          return true;
        }

        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        int deltaX = Math.abs(layoutParams.x - startX);
        int deltaY = Math.abs(layoutParams.y - startY);
        // Example: a movement of 9 px by 12 px gives 15 px; at a density where that is 5 dp it is
        // not above 5, so it counts as a tap.
        int deltaXY = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        // A short movement counts as a tap that stops the recording
        if (DisplayUtils.pxToDp(appContext, deltaXY) > 5) {
          dragCount++;
        } else {
          // A tap stop suppresses the plain stopped toast (3015) in recordingCallback.
          module.setStoppedToastEnabled(false);
          finishRecording();
        }

        if (touchHistory != null) {
          FloatPoint point = touchHistory.getDisplacement();

          if (point != null) {
            // Fling the button further along the last movement
            displacement = point;
            // The fling target is the last offset plus five times the recent displacement.
            // Example: history x values 100, 110, 130 give a displacement of 30 and a target of
            // 280. A tap also flings, with a tiny displacement.
            float destX = ((FloatPoint) touchHistory.getLast()).x + displacement.x * 5f;
            float destY = ((FloatPoint) touchHistory.getLast()).y + displacement.y * 5f;

            animateTo((FloatPoint) touchHistory.getLast(), new FloatPoint(destX, destY));

            return true;
          }

        }

        break;
    }

    return true;
  }

  private Context appContext;
  private EndArcAnimView endArcAnim;

  /**
   * Built with the no-argument constructor, so it runs on the looper of the thread that creates
   * the controller. 3003 schedules 5000 after 2000 ms, and 5000 collapses and releases the button.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 3002:
          applyViewState(7003);
          break;
        case 3003:
          postHideDelayed(2000);
          break;
        case 5000:
          collapseButton();
          break;
        default:
          break;
      }

      super.handleMessage(msg);
    }
  };

  private WindowManager.LayoutParams layoutParams;
  private RecordTimerView timerView;
  private CircleGLTextureView glView = null;
  private final RecordingModule module;

  private ImageView blackImage;
  private ImageView redImage;
  private ValueAnimator positionAnimator;
  private ObjectAnimator levelAnimator;

  /**
   * 0 idle, 1 inside start() before its windows are shown, 2 running; release sets 0 and
   * updatePositionLayout acts only at 2.
   */
  private int state = 0;
  private int screenWidth;
  private int screenHeight;
  private int buttonSize;
  private int scaledSize = 0;
  /**
   * Profile source: 0 shows a GL camera circle, 1 shows a profile or default icon, 2 uses
   * KeyEventHub's top overlay with no button window.
   */
  private int mode;
  private int audioSource;
  /**
   * Offsets at touch down; the distance from them decides between a drag and a tap.
   */
  private int startX, startY;
  /**
   * Number of drags in this session, reported to the module with the elapsed time at stop.
   */
  private int dragCount = 0;

  private boolean headsetConnected = false;
  private boolean recordingStarted = false;
  private boolean stoppedByError = false;

  private float scale = 1.0f;

  private final int animDuration = 1000;

  /**
   * Start-animation steps still pending; release cancels and clears them.
   */
  private List<ViewPropertyAnimator> pendingAnimators = new ArrayList<>();

  private FloatPoint position = new FloatPoint();
  private FloatPoint touchDownPoint;
  private FloatPoint displacement;

  private String positionKey = "pref_record_button_position";
  /**
   * Holds the list loaded by restorePosition; saveCurrentPosition writes only when it is non-null.
   */
  private ArrayList<String> savedPosition;
  private boolean skipSave = false;

  /**
   * Set by stopRecording and cleared only at the end of release.
   */
  private volatile boolean busy;

  private View subLayout;
  private CommonRoundIcon voiceIcon;
  private MediaScannerConnection mediaScanner;

  private FloatingToast toast = null;
  private PointHistory touchHistory;

  private Context themedContext;
  private ViewGroup animContainer;
  private ViewGroup cameraContainer;
  private ViewGroup surfaceContainer;
  private ViewGroup circleContainer;
  private ViewGroup recordAnimContainer;
  private ViewGroup saveCheckContainer;
  private ClipDrawable saveCheckDrawable;
  private View heightHelperView;
  private View recordButton;
  private MediaProjection mediaProjection;
  private MutedAudioWarner mutedAudioWarner;

  private ScreenRecorder.RecordingStateListener recordingCallback =
      new ScreenRecorder.RecordingStateListener() {
        // Runs on whatever thread the recorder uses, which is why every code goes through
        // postErrorMessage. Encoder errors post 3005, which finishes the session normally; a
        // recording under 2000 ms also posts 3010 and is deleted without a scan.
        @Override
        public void onStateChanged(final int state, int errorCode, RecordInfo info) {
          // State 0 is a finished recording, with encoder, muxer and size errors noting a saved
          // file. Encoder-failed recordings under 2 s are deleted instead of scanned.
          if (state == 0) {
            long time = info.durationMs;

            if (errorCode == RecordErrorCodes.ERROR_ENCODER) {
              postErrorMessage(3005);

              if (time < 2000L) {
                postErrorMessage(3010);
                FileUtils.deleteFile(info.path);

                return;
              }

            } else if (errorCode == RecordErrorCodes.ERROR_MUXER) {
              postErrorMessage(3006);
            } else if (errorCode == RecordErrorCodes.ERROR_STORAGE) {
              postErrorMessage(3014);
            } else if (module.isStoppedToastEnabled()) {
              // With no error, the stopped toast appears only if the module still allows it; a tap
              // stop has turned it off.
              postErrorMessage(3015);
            }

            scanAndTagFile(info.path);
          } else if (state == 1) {
            if (errorCode == RecordErrorCodes.ERROR_AUDIO_INIT) {
              postErrorMessage(3008);
            } else if (errorCode == RecordErrorCodes.ERROR_STOPPED_EARLY) {
              postErrorMessage(3010);
              FileUtils.deleteFile(info.path);

              return;
            } else if (errorCode == RecordErrorCodes.ERROR_VIDEO_INIT) {
              postErrorMessage(3013);
            } else {
              postErrorMessage(3007);
            }

          }

        }
      };

  /**
   * Keeps screenHeight equal to the helper window's height and re-places the button whenever that
   * window is laid out again.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if (heightHelperView != null) {
            screenHeight = heightHelperView.getHeight();
            updatePositionLayout();
          }

        }
      };

}
