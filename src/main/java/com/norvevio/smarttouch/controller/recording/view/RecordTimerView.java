/*
 * A TextView that counts up in mm:ss from start(). A Handler on the constructing thread runs a
 * runnable that recomputes the elapsed time from SystemClock.uptimeMillis and reposts itself every
 * second until stop() removes it.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

public class RecordTimerView extends TextView
{
	private long startTime = 0;
	/**
	 * countUpTime is added to each total as a base; it is never assigned here, so the total is the
	 * time elapsed since start.
	 */
	private long countUpTime = 0;
	private long timeInMillis = 0;
	private long totalTimeInMillis = 0;

	private Handler countUpHandler;

	public RecordTimerView(Context context)
	{
		this(context, null);
	}

	public RecordTimerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RecordTimerView(Context context, AttributeSet attrs, int defAttr)
	{
		super(context, attrs, defAttr);

		countUpHandler = new Handler();
	}

	private Runnable countUpRunner = new Runnable()
	{
		@Override
		public void run()
		{
			timeInMillis = SystemClock.uptimeMillis() - startTime;
			totalTimeInMillis = countUpTime + timeInMillis;

			updateText(totalTimeInMillis);

			// Timing drift between posts does not build up in the display, because each tick
			// recomputes from startTime.
			countUpHandler.postDelayed(this, 1000);
		}
	};

	private void updateText(long time)
	{
		// 65,400 ms gives 65 s, which shows as 01:05. Minutes above 99 print with more digits.
		int secondAll = (int)(time / 1000);
		int minute = secondAll / 60;
		int second = secondAll % 60;
		String min = String.format("%02d", minute);
		String sec = String.format("%02d", second);

		String timeStr = min + ":" + sec;

		setText(timeStr);
	}

	public void start()
	{
		// startTime is shifted by the same 300 ms as the first post, so the first tick computes
		// about 0 and shows 00:00.
		startTime = SystemClock.uptimeMillis() + 300;
		countUpHandler.postDelayed(countUpRunner, 300);
	}

	public void stop()
	{
		// Resets the display to 00:00 but keeps totalTimeInMillis, so getTotalTimeInMillis still
		// returns the last tick's total.
		updateText(0);
		countUpHandler.removeCallbacks(countUpRunner);
	}

	public long getTotalTimeInMillis(){return totalTimeInMillis;}
}
