/*
 * Runs Runnables either on the main thread or on one shared worker thread, chosen by the MAIN or
 * BACKGROUND constant. The first post or postDelayed call lazily starts the worker HandlerThread
 * and builds a Handler for each looper, and the static fields then stay set for the life of the
 * process. removeCallbacks does nothing until that first post, and any thread value other than the
 * two constants is silently ignored.
 */
package com.norvevio.smarttouch.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BackgroundHandler {
    private static HandlerThread workerThread = null;
    private static Handler mainHandler = null;
    private static Handler backgroundHandler = null;
    private static boolean initialized = false;

    /**
     * Synchronized so that concurrent first posts start only one worker; once the flag is set,
     * later calls return at once.
     */
    private synchronized  static void initThread(){
        if(initialized)
            return;

        try{
            workerThread = new HandlerThread("BG Thread");
            workerThread.start();

            mainHandler = new Handler(Looper.getMainLooper());
            // getLooper blocks until the started thread has prepared its looper, so this handler
            // can be used right away.
            backgroundHandler = new Handler(workerThread.getLooper());

            initialized = true;
        }catch (Exception ex){
            // On failure the flag stays false, and the calling post method then throws.
            initialized = false;
        }
    }

    public static void post(int thread, Runnable runnable){
        if(!initialized || backgroundHandler == null){
            initThread();
        }
        if(!initialized) {
            // The checked Exception escapes without a throws clause, so callers meet it as if it
            // were unchecked.
            throw sneakyThrow(new Exception("Can't init CommonHandler"));
        }
        // A null runnable is dropped only after init, so even a null call starts the worker.
        if(runnable == null)
            return;
        switch (thread){
            case MAIN:
                mainHandler.post(runnable);
                break;
            case BACKGROUND:
                backgroundHandler.post(runnable);
                break;
        }
    }

    public static void postDelayed(int thread, Runnable runnable, long delay){
        if(!initialized || backgroundHandler == null){
            initThread();
        }
        if(!initialized) {
            throw sneakyThrow(new Exception("Can't init CommonHandler"));
        }
        // A negative delay is dropped silently rather than run at once.
        if(runnable == null || delay < 0)
            return;
        switch (thread){
            case MAIN:
                mainHandler.postDelayed(runnable, delay);
                break;
            case BACKGROUND:
                backgroundHandler.postDelayed(runnable, delay);
                break;
        }
    }

    public static void removeCallbacks(int thread, Runnable runnable){
        // Before the first post nothing can have been queued, so there is nothing to remove.
        if(workerThread == null)
            return;

        if(!initialized)
            return;

        switch (thread){
            case MAIN:
                mainHandler.removeCallbacks(runnable);
                break;
            case BACKGROUND:
                backgroundHandler.removeCallbacks(runnable);
                break;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    public static final int MAIN = 0;
    public static final int BACKGROUND = 1;
}
