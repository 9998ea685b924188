/*
 * One shared instance runs a self-reposting step on the main looper: each step sets the torch for
 * the current pattern entry, advances and reposts after that entry's time, until stop removes it.
 */
package com.norvevio.smarttouch.controller.torch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Flashes SOS (... --- ...) with the torch over and over until stopped.
 */
public class DistressSignalManager {
    private static final int DOT = 200;
    private static final int DASH = 600;
    /** Alternating torch-on and torch-off times in ms: three short, three long, three short. */
    private static final int[] PATTERN = {
            DOT, DOT, DOT, DOT, DOT, DASH,
            DASH, DOT, DASH, DOT, DASH, DASH,
            DOT, DOT, DOT, DOT, DOT, 1400};

    private static DistressSignalManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    private int step = 0;

    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            TorchController torch = TorchController.getInstance(context);
            // Even steps are lit, odd are dark: step 5 is a 600 ms gap between letters and step 17
            // a 1400 ms pause, so one cycle takes 3000 ms lit plus 3800 ms dark.
            boolean lightStep = step % 2 == 0;
            // TorchController only offers toggle, so it is called just when the current state
            // differs from the wanted one.
            if (torch.isOn() != lightStep) {
                torch.toggle();
            }
            int duration = PATTERN[step];
            step = (step + 1) % PATTERN.length;
            handler.postDelayed(this, duration);
        }
    };

    private DistressSignalManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DistressSignalManager getInstance(Context context) {
        if (instance == null) {
            instance = new DistressSignalManager(context);
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // Guards against a second chain of posted steps, which would run the pattern twice over.
        if (running) {
            return;
        }
        running = true;
        step = 0;
        handler.post(stepRunnable);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Cancels the pending step; a torch left lit mid-pattern is then switched off.
        handler.removeCallbacks(stepRunnable);
        TorchController torch = TorchController.getInstance(context);
        if (torch.isOn()) {
            torch.toggle();
        }
    }
}
