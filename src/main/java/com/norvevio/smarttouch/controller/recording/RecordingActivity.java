/*
 * Asks the user for screen capture permission and hands the approved result to FloatingService's
 * recording module. onCreate launches the system capture intent with request code 101. On
 * approval, onActivityResult stores the data, starts FloatingService in the foreground if it is
 * not running, binds it through the application context and finishes. The connection callback then
 * takes the MediaProjection, starts recording and unbinds. A denied request, or a device without
 * the capture screen, sends type 1004 to FloatingIntentService instead.
 */
package com.norvevio.smarttouch.controller.recording;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.util.ServiceChecker;
import com.norvevio.smarttouch.floating.FloatingIntentService;
import com.norvevio.smarttouch.floating.FloatingService;

@TargetApi(21)
public class RecordingActivity extends Activity {


    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private Intent projectionData;


    private FloatingService floatingService = null;
    private boolean serviceBound = false;
    /**
     * This connection outlives the activity because the application context holds the binding. It
     * unbinds itself right after starting a recording, so one bind starts at most one recording.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            FloatingService.LocalBinder binder = (FloatingService.LocalBinder) iBinder;
            floatingService = binder.getService();

            if (floatingService != null) {
                serviceBound = true;
                // takeProjection needs floatingService to be set, so the projection is only taken
                // here, after the binder has returned the service.
                floatingService.getRecordingModule(takeProjection()).startRecording();
                getApplicationContext().unbindService(serviceConnection);

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            floatingService = null;

        }
    };

    private void bindFloatingService() {
        // If a service is still marked bound, recording starts at once without binding again.
        // Otherwise the service is started if needed and then bound.
        if (floatingService != null && serviceBound) {
            floatingService.getRecordingModule(takeProjection()).startRecording();
        } else {
            Intent bindIntent = new Intent(this, FloatingService.class);
            boolean serviceRunning = ServiceChecker.isServiceRunning(this, FloatingService.class);
            if (!serviceRunning) {
                // ContextCompat calls startForegroundService from Android O on, and plain
                // startService before that.
                ContextCompat.startForegroundService(this, bindIntent);
            }
            // The application context holds the binding, since this activity finishes at once and
            // its own bindings go with it.
            getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * From Android 10 the projection may only be taken while FloatingService is in the foreground
     * with the mediaProjection type, so it is taken once the service is bound.
     */
    private MediaProjection takeProjection() {
        floatingService.startProjectionForeground();
        // RESULT_OK is passed instead of a stored result code because only approved results are
        // ever written to projectionData.
        mediaProjection = projectionManager.getMediaProjection(RESULT_OK, projectionData);
        return mediaProjection;
    }

    private void startFloatingIntentService() {
        Intent intent = new Intent(this, FloatingIntentService.class);
        intent.putExtra("type", 1004);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 matches the capture request in onCreate.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            projectionData = data;
            bindFloatingService();
            // Finishing right after binding still lets the connection callback arrive, since the
            // binding is held by the application context.
            finish();
            return;
        }
        // A cancelled capture request, or any other request code, finishes and then sends type
        // 1004 to FloatingIntentService, the same fallback used when no recording starts.
        finish();
        startFloatingIntentService();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 101);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.str_not_supported, Toast.LENGTH_SHORT).show();
            startFloatingIntentService();
            finish();
        }
    }


}
