package com.norvevio.smarttouch.recorder;

/**
 * Result and error codes of screen recording.
 */
public class RecordErrorCodes {
	
	public static int RESULT_OK = 0;
	public static int ERROR_SCREEN = -20000;
	public static int ERROR_NO_CAMERA = -40001;    // No front camera found
	public static int ERROR_CAMERA_OPEN = -40002;  // Camera could not be opened
    public static int ERROR_PROJECTION = -90000;
	public static int ERROR_ENCODER = -60000;
	public static int ERROR_MUXER = -60001;
	public static int ERROR_STOPPED_EARLY = -60002;// Recording stopped too early
	public static int ERROR_STORAGE = -60003;
	public static int ERROR_NO_AUDIO_PERMISSION = -100003; // Audio permission denied
	
	
    // AUDIO, VIDEO ERRORS
	private static int AUDIO_OFFSET_BASE = -1100;
	private static int VIDEO_OFFSET_BASE = -2400;
	private static int OFFSET_SUFFIX = -38;
	/**
	 * Derived codes: -20000 - 1100 - 38 = -21138, and -90000 - 2400 - 38 = -92438.
	 */
	public  static int ERROR_AUDIO_INIT = ERROR_SCREEN + AUDIO_OFFSET_BASE + OFFSET_SUFFIX; // Audio recorder did not initialize
	public  static int ERROR_VIDEO_INIT = ERROR_PROJECTION + VIDEO_OFFSET_BASE + OFFSET_SUFFIX;
	
}
