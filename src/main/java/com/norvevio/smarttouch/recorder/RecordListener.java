/*
 * Callback contract for screen recording, in which one RecordInfo carries the settings in and the
 * results out.
 */
package com.norvevio.smarttouch.recorder;

public interface RecordListener {
	static class RecordInfo {
		public String path;
		/**
		 * Holds a RecordErrorCodes value, with RESULT_OK on success.
		 */
		public int status;
		public long durationMs;
		public int width;
		public int height;
		public int bitrate;
		public int frameRate;
		public boolean micMuted;
		public boolean landscape;
		public float volume;
		public boolean showTouches;
		public boolean cameraEnabled;
		public boolean hasAudio;
		public String resolution;
		public int encoderProfile;
		public int channelCount;
		public long minAvailableSize;
	}
	void onStart(RecordInfo info);
	void onStop(RecordInfo result);
}
