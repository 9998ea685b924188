/*
 * Probes what a screen recording needs: audio permission, a front camera that opens and a
 * microphone recorder that initializes, each reported as a RecordErrorCodes value. It also creates
 * an output file's parent directory. A lazily created shared instance holds the fixed audio
 * settings used by the mic check (44100 Hz, mono, 16-bit PCM). The camera and mic probes release
 * whatever they opened before returning.
 */
package com.norvevio.smarttouch.recorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.norvevio.smarttouch.log.Logger;

import java.io.File;

public class DeviceChecker {
    private static String TAG = "ScreenRecorderUtil";
	private static DeviceChecker instance;
	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
  
	public static DeviceChecker getInstance() {
		if (instance == null) {
			instance = new DeviceChecker();
		}
		return instance;
	}
	
	/**
	 * Return whether the audio recording permission is granted.
	 */
	public int checkAudioPermission(Context context)
	{
		int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
		// Only PERMISSION_DENIED maps to ERROR_NO_AUDIO_PERMISSION; any other result gives
		// RESULT_OK.
		if (permissionCheck == PackageManager.PERMISSION_DENIED) {
		     return RecordErrorCodes.ERROR_NO_AUDIO_PERMISSION;
		}
		return RecordErrorCodes.RESULT_OK;
	}	  

	/**
	 * Ensure the directory for a given filepath exists so we
	 * can save the output there without errors
	 */
	public void ensureParentDirectory(String filePath) {
		// A bare file name has no parent directory, so nothing is created for it.
		File parent = new File(filePath).getParentFile();
		if (parent != null && !parent.exists()) {
			// Creates every missing directory on the way.
			parent.mkdirs();
			Log.i(TAG, "create directory to " + filePath);
		}
	}

	/**
	 * Return whether camera is available.
	 */
	public int checkCamera() {
		int ret = RecordErrorCodes.RESULT_OK;

		int numCameras = Camera.getNumberOfCameras();
		int camIdx = -1;

		// Look for a front camera
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		// The scan continues after a match, so on a device with several front cameras the last
		// one's index is tested.
		for (int i = 0; i < numCameras; i++) {
		  Camera.getCameraInfo(i, camInfo);
		  if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    camIdx = i;
		  }
		}

		// No front camera, including a device with zero cameras, gives ERROR_NO_CAMERA without
		// opening anything.
		if (camIdx == -1) {
			return RecordErrorCodes.ERROR_NO_CAMERA;
		} else {
			Camera testCam = null;
			try {
				// Open the test camera...
				testCam = Camera.open(camIdx);
				// A null camera from open returns RESULT_OK.
				if (testCam == null) {
					return ret;
				}
			} catch (Exception e) {
			    ret = RecordErrorCodes.ERROR_CAMERA_OPEN;
			} 
			finally {
			  if (testCam != null) testCam.release();
			}
		}
		return ret;
	}	
	
	/**
	 * Return whether mic is available.
	 */
    public int checkMicAvailable(Context context) {
    	int ret = RecordErrorCodes.RESULT_OK;
    	int bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, 
    												  this.channelConfig, 
    												  this.audioFormat);
     	AudioRecord audioRecorder = null;
    	
    	// A constructor exception and an uninitialized state both end as ERROR_AUDIO_INIT, and the
    	// recorder is released either way without capturing audio.
    	try {
    		audioRecorder = new AudioRecord (MediaRecorder.AudioSource.MIC, sampleRate, 
			 					channelConfig, audioFormat, bufferSize);
    		if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
    			Logger.error("checkMicAvailable : state not STATE_INITIALIZED");
    			ret = RecordErrorCodes.ERROR_AUDIO_INIT;
    		}
    	} catch (Exception e) {
    		ret = RecordErrorCodes.ERROR_AUDIO_INIT;
    	} finally {
    		if (audioRecorder != null) audioRecorder.release();
    	}
    	return ret;
    }
}
