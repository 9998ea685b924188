/*
 * Polls a storage condition on the handler's looper. start posts message 1; each handling runs
 * isStorageSufficient and, while still running and sufficient, reposts itself after interval
 * milliseconds, 1000 by default. stop removes any pending message and clears running, so a check
 * already under way does not reschedule. The first false result ends polling, and the subclass
 * handles that case itself.
 */
package com.norvevio.smarttouch.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norvevio.smarttouch.recorder.RecordListener.RecordInfo;
import com.norvevio.smarttouch.recorder.ScreenRecorder;

public abstract class StorageCheckHandler extends Handler {
    protected final RecordInfo recordInfo;
    protected final ScreenRecorder recorder;
    protected final Context context;

    private boolean running;
    protected int interval;

    public StorageCheckHandler (ScreenRecorder recorder, Context context, RecordInfo info) {
        this.context    = context;
        this.recordInfo = info;
        this.recorder   = recorder;

        interval = 1000;
        running = true;
    }

    /**
     * A new interval takes effect at the next reschedule; an already queued message keeps its old
     * delay.
     */
    public void setInterval (int interval) {
        this.interval = interval;
    }

    protected abstract boolean isStorageSufficient ();

    public void start () {
        sendEmptyMessage(1);
    }

    public void stop () {
        if (hasMessages(1)) removeMessages(1);
        this.running = false;
    }

    @Override
    public void handleMessage (Message msg) {
        switch (msg.what) {
            case 1:
                boolean sufficient = isStorageSufficient();

                // running is read after the check, so a stop made during the check prevents
                // rescheduling.
                if (running && sufficient) {
                    sendEmptyMessageDelayed(1, interval);
                }
                break;
        }
    }
}
