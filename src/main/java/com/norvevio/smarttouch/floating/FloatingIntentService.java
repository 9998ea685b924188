package com.norvevio.smarttouch.floating;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Command entry of the floating touch: the screens send the extra "type" here (1003 off, 1004 on,
 * 1005 display settings changed) and it is handed to FloatingService, which owns the menu on the
 * main thread.
 */
public class FloatingIntentService extends IntentService {

    public FloatingIntentService() {
        super("FloatingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Intent command = new Intent(this, FloatingService.class);
        // A missing type becomes 0, which FloatingService treats as a plain show.
        command.putExtra("type", intent.getIntExtra("type", 0));
        // FloatingService calls startForeground in onCreate, as a service started this way must.
        ContextCompat.startForegroundService(this, command);
    }
}
