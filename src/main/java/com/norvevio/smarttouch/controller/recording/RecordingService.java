/*
 * Runs screen recording as a started service. Each start command either ends the current recording
 * (type 7) or, given a media-projection grant in the intent's EXTRA_INTENT, sends
 * FloatingIntentService type 1003, builds a RecordingModule from that grant if none exists, and
 * starts it. The module reports back through moduleCallback. Its stop and end events, a screen-off
 * broadcast and onDestroy all lead into stopRecording, which stops and drops the module and leaves
 * the foreground. The static instance, set in onCreate, serves as the Context for the module and
 * for the floating-service intents.
 */
package com.norvevio.smarttouch.controller.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import b.h.e.g;

import common.app.base.feature.action.control.ActionController;
import common.app.base.log.Logger;
import common.app.base.prefs.Preferences;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.floating.FloatingIntentService;

public class RecordingService extends Service {

  /**
   * Set in onCreate, which Android runs before the first onStartCommand, so onStartCommand can
   * pass it as a Context; the delayed runnable reads it through getInstance.
   */
  public static RecordingService instance = null;

  /**
   * Registered in onCreate for ACTION_SCREEN_OFF and unregistered in onDestroy. A screen-off ends
   * the recording, any other action is passed to the module, and nothing happens while no module
   * exists.
   */
  public BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      try {
        if (getModule(RecordingService.this) != null) {
          String action = intent.getAction();
          if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            stopRecording(true);
          } else {
            getModule(RecordingService.this).onReceive(context, intent);
          }
        }
      } catch (Exception e) {
        Logger.error(e);
      }
    }
  };

  /**
   * Null while idle; created by the first start command and reset to null by stopRecording, so the
   * next start builds a new module from a new projection.
   */
  public RecordingModule module = null;
  /**
   * Stop and end are handled alike: the floating service is asked back after one second and the
   * recording is stopped with discarding on. Progress updates are ignored.
   */
  public RecordingModule.RecordingListener moduleCallback = new RecordingModule.RecordingListener() {

    @Override
    public void onRecordingStart() {
      Logger.info(
          "onRecordingStart");
    }

    @Override
    public void onRecordingStop() {
      startFloatingServiceDelayed(1000);

      stopRecording(true);
    }

    @Override
    public void onRecordingEnd() {
      startFloatingServiceDelayed(1000);
      stopRecording(true);
    }

    @Override
    public void onRecordingProgress(long time, int value) {

    }

    @Override
    public void onRecordingStartAnimEnd() {
      Logger.info(
          "onRecordingStartAnimEnd");
    }
  };

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      return Service.START_NOT_STICKY;
    }

    // A missing extra reads as -999 and takes the start path below.
    int type = intent.getIntExtra("type", -999);
    // Type 7 ends the recording: the module is unpaused, the delayed floating-service start is
    // scheduled, then stopRecording stops and drops the module.
    if (type == 7) {
      if (module != null) {
        module.setPaused(false);
      }

      startFloatingServiceDelayed(1000);

      stopRecording(true);
      return Service.START_STICKY;
    }

    Intent redDotIntent = new Intent(instance, FloatingIntentService.class);
    redDotIntent.putExtra("type", 1003);
    startService(redDotIntent);
    // The grant intent must be present in EXTRA_INTENT, since its extras are read right away; a
    // missing result_code reads as -999999.
    Intent projectionIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    int resultCode = projectionIntent.getIntExtra("result_code", -999999);
    MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // Taken only for a new module: an existing module keeps its own, and a second one would stay
    // active unused.
    MediaProjection projection = module == null ? projectionManager.getMediaProjection(resultCode, projectionIntent) : null;
    // instantiate the module

    if (module == null) {
      module = new RecordingModule(instance, projection);
      module.setCallback(moduleCallback);
    }

    // Runs on every non-stop command, including repeated commands while a module already exists.
    module.start();
    return Service.START_STICKY;
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    try {
      if (module != null) {
        module.onConfigurationChanged(newConfig);
      }
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    registerScreenOffReceiver();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForegroundNotification();
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return new RecordingBinder();
  }

  /**
   * The receiver goes first so no broadcast reaches the service during teardown; stopRecording
   * still runs with no module, then only releasing and leaving the foreground.
   */
  @Override public void onDestroy() {
    unregisterReceiver(screenOffReceiver);

    stopRecording(true);

    super.onDestroy();
  }

  public final void registerScreenOffReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    this.registerReceiver(this.screenOffReceiver, intentFilter);
  }

  /**
   * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
   * has one; the runnable later starts FloatingIntentService with type 1004.
   */
  public void startFloatingServiceDelayed(int delayMillis) {
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
      public void run() {
        Intent intent = new Intent(RecordingService.getInstance(), FloatingIntentService.class);
        intent.putExtra("type", 1004);
        RecordingService.this.startService(intent);
      }
    };
    handler.postDelayed(runnable, delayMillis);
  }

  /**
   * Creates a minimal-importance channel with vibration, lights and sound turned off, then enters
   * the foreground under id 12421.
   */
  public final void startForegroundNotification() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel("ST_CHANEL_ID_01", "ST_CHANEL_NAME", NotificationManager.IMPORTANCE_MIN);
    channel.enableVibration(false);
    channel.enableLights(false);
    channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
    notificationManager.createNotificationChannel(channel);
    g.e_2 builder =
        new g.e_2(this, "ST_CHANEL_ID_01").
            z(R.drawable.notification_icon_st)

            .m(getString(R.string.app_name))

            .l(getString(R.string.record_title))

            .y(false)
            .g(true)
            .u(true)
            .w(-2)
            .v(true);

    // The media-projection foreground service type is required on API 29+.
    startForeground(12421, builder.c(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
  }

  /**
   * In mode 2 the ActionController is released first. With no module the stop step is skipped but
   * stopForeground still runs, so a repeated call only repeats the release and stopForeground.
   */
  public void stopRecording(boolean discardRecording) {
    if (Preferences.getMode(getApplicationContext()) == 2) {
      ActionController.getInstance(getApplicationContext()).release();
    }

    // perform recording stop
    if (module != null) {
      module.stop(discardRecording);
      module = null;
    }

    stopForeground(true);


  }


  /**
   * Declares no members; onBind returns a new one for every bind.
   */
  public class RecordingBinder extends Binder {


  }

  public static RecordingService getInstance() {
    return instance;
  }

  /**
   * Dereferences service directly, so a null argument throws.
   */
  public static RecordingModule getModule(RecordingService service) {
    return service.module;
  }

}
