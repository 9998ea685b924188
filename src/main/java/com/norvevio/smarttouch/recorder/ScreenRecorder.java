package com.norvevio.smarttouch.recorder;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.recorder.RecordListener.RecordInfo;
import com.norvevio.smarttouch.recorder.core.ScreenEncoder;
import com.norvevio.smarttouch.storage.LowStorageChecker;

/**
 * Process-wide recorder; recording runs on its own looper thread and stops on a separate
 * short-lived thread.
 */
public class ScreenRecorder {
    private Context context;
    
    private static ScreenRecorder instance;
	private LowStorageChecker watchdog;	
	private Thread recordThread;
	private boolean stopRequested;
	private long startTime;
	private boolean started;
	private int width;
	private int height;
	private ScreenEncoder encoder;
	private RecordListener listener;
	private RecordInfo recordInfo;
	private static boolean recording = false;
	
	public static synchronized ScreenRecorder getInstance() {
		if (instance == null) {
			instance = new ScreenRecorder();
		}
		return instance;
	}
	
	/**
	 * Expects a string of the form "1280x720"; anything else throws out of
	 * doRecord.
	 */
	private void parseSize (String resolution) {
		String[] widthHeight = resolution.split("x");
		this.width = Integer.parseInt(widthHeight[0]);
		this.height = Integer.parseInt(widthHeight[1]);
	} 
    
	private int doRecord(final Context context, MediaProjection projection, RecordInfo info, RecordListener listener) {
		Logger.debug("");
		setRecording(true);
    	this.started = false;
		this.context = context;
    	this.recordInfo = info;
    	this.listener = listener;
    	 
    	this.parseSize(info.resolution);
    	 
		// recording start here
    	this.encoder = new ScreenEncoder(context, projection);
    	this.encoder.setVideoSize(this.width, this.height);
    	this.encoder.setDpi(context.getResources().getDisplayMetrics().densityDpi);
    	this.encoder.setBitrate(info.bitrate);
    	this.encoder.setFrameRate(info.frameRate);
    	this.encoder.setOutputPath(info.path);
    	if (info.hasAudio) {
    		this.encoder.setAudioEnabled(true);
    	} else {
    		this.encoder.setAudioEnabled(false);
    	}
     	
    	// start the storage watchdog
     	startWatchdog();
     	this.encoder.start(); // encoder start here
	
     	// recording started
	     this.started = true; 
	     this.startTime = System.currentTimeMillis();
	     // A stop that arrives during startup is handled here after the encoder starts, and is
	     // reported as a stop too early.
	     if (this.stopRequested) {
	    	 Logger.debug("stopRequested true handling...");
	     	// a stop was requested while starting
	    	 stopWatchdog();
	    	 setRecording(false);
	    	 releaseEncoder();
	    	 this.recordInfo.status = RecordErrorCodes.ERROR_STOPPED_EARLY;
	         this.listener.onStop(this.recordInfo);
	         this.stopRequested = false;
	         this.started = false;
	   }
	     return 0;
	}

	private synchronized static void setRecording(boolean flag) {
		recording = flag;
	}

	public synchronized static boolean isRecording() {
		return recording;
	}

	private void startWatchdog() {
		this.watchdog = new LowStorageChecker(this, context, this.recordInfo);
		// Checks storage every 7000 ms.
		this.watchdog.setInterval(1000 * 7);
		this.watchdog.start();
	}

	private void stopWatchdog() {
		if (this.watchdog != null) this.watchdog.stop();
	}

	private void releaseEncoder() {
		if (this.encoder != null) this.encoder.release();
		// The recording's looper, which the watchdog runs on, is done with, so its thread ends.
		if (this.watchdog != null) this.watchdog.getLooper().quitSafely();
	}

	public void stopRecord(final int status, final boolean restart) {
		Thread aThread = new Thread(new Runnable() {
			public void run() {
				Logger.debug("stopRecord : " + status + ", " + restart);
				stopWatchdog();
				// Before startup completes nothing is reported here; the stop is picked up by
				// doRecord.
				if (started) {
					long duration = System.currentTimeMillis() - startTime;
					setRecording(false);
					releaseEncoder();
					recordInfo.durationMs = duration;
					recordInfo.status = status;
					// Runs shorter than 2000 ms report a stop too early, whatever status was
					// given.
					if (duration < 2000) {
						// too short to count as a recording
						recordInfo.status = RecordErrorCodes.ERROR_STOPPED_EARLY;
						listener.onStop(recordInfo);
					} else if (restart) {
						listener.onStart(recordInfo);
					} else {
						listener.onStop(recordInfo);
					}
				} else {
					stopRequested = true;
				}
			}}, "ST stopRecord Thread"
		);
		aThread.start();
	}

	public synchronized void startRecord(final Context context, final MediaProjection projection, final RecordInfo info, RecordListener listener) {
		DeviceChecker deviceChecker = DeviceChecker.getInstance();
		int audioPermission = deviceChecker.checkAudioPermission(context);
		Logger.debug("startRecord permit = " + audioPermission);
		
		// Without audio permission, the listener gets a fresh RecordInfo holding only the error
		// status.
		if (audioPermission != RecordErrorCodes.RESULT_OK) {
			RecordInfo errorInfo = new RecordInfo();
			errorInfo.status = audioPermission;
			listener.onStop(errorInfo);
			return;
		}		
	
		this.context = context;
    	// The flag is set before the thread starts so a second call returns without launching
    	// another recording.
    	if (!ScreenRecorder.isRecording()) {
     		// Video recording start
    		ScreenRecorder.setRecording(true);
			recordThread = new Thread(new Runnable() {
				private Handler handler;

				public void run() {
					// The thread needs its own looper so the Handler can run doRecord on it; the
					// loop keeps the thread alive while recording, until releaseEncoder quits it.
					Looper.prepare();
					handler = new Handler() {
						public void handleMessage(Message msg) {
							int result = doRecord(context, projection, info, listener);
							info.status = result;
						}
					};
					handler.sendEmptyMessage(0);
					Looper.loop();
				}
			},
				"GameTools Recording_1 Thread"
			);
			// lowest thread priority
			recordThread.setPriority(Thread.MIN_PRIORITY);
			recordThread.start();
		}
	}

	/**
	 * Always returns true; stops with restart set, so a run of at least two seconds reports onStart
	 * rather than onStop.
	 */
	public synchronized boolean stopRecording() {
		if (ScreenRecorder.isRecording()) {
			stopRecord(RecordErrorCodes.RESULT_OK, true);
		}
		return true;
	}

}
