/*
 * Stand-in for the device's screen-capture service (not present under Robolectric): the consent
 * dialog's answer and the system side of a MediaProjection. consentResult() is the data Intent
 * the consent dialog returns with RESULT_OK; it carries a projection token, so the platform's own
 * MediaProjectionManager.getMediaProjection() builds a real MediaProjection from it. When that
 * projection creates a virtual display, the display service is asked for it as usual and, like
 * the device's compositor, this stand-in then draws the screen picture (setScreen) into the
 * display's Surface: once when it starts, and again on each new picture, until it is released.
 * So the app's virtual display, ImageReader frames and encoder run on their real code paths.
 * Like the system from Android 10, a projection starts only while one of the app's running
 * services (setRunningServices: Robolectric starts services without an activity manager) is in
 * the foreground with the mediaProjection type; otherwise its start throws SecurityException.
 */
package standin;

import android.app.ActivityOptions;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScreenCaptureStandIn {
    private static final long FRAME_INTERVAL_MS = 100;

    private static volatile Bitmap screen;
    private static volatile Service[] runningServices = new Service[0];
    // The Surface each projected virtual display shows, by the display's callback binder.
    private static final Map<Object, Surface> displays = new ConcurrentHashMap<Object, Surface>();

    private ScreenCaptureStandIn() {
    }

    /** The picture on the screen, drawn scaled into every projected display (black when none). */
    public static void setScreen(Bitmap picture) {
        screen = picture;
    }

    /** The app's services that are running, as the activity manager would know them. */
    public static void setRunningServices(Service... services) {
        runningServices = services;
    }

    /** The data Intent of the consent dialog's RESULT_OK: a fresh projection token. */
    public static Intent consentResult() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        return data;
    }

    /** The system side of one projection. */
    private static final class Token extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;
        private boolean valid = true;

        @Override
        public void start(IMediaProjectionCallback callback) {
            boolean projectionForeground = false;
            for (Service service : runningServices) {
                projectionForeground |= (service.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0;
            }
            if (!projectionForeground) {
                throw new SecurityException("Media projections require a foreground service of type mediaProjection");
            }
            this.callback = callback;
            routeDisplayService();
        }

        @Override
        public void stop() throws RemoteException {
            valid = false;
            IMediaProjectionCallback cb = callback;
            callback = null;
            if (cb != null) cb.onStop();
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
            // Only the latest callback is kept, so this replaces the one start stored. The system
            // keeps every registered callback.
            this.callback = callback;
        }

        /**
         * The argument is ignored, so the kept callback still gets onStop. The system stops
         * calling a callback once it is unregistered.
         */
        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        /**
         * The cookie is not kept, so getLaunchCookie always gives null. The system returns the
         * cookie that was set.
         */
        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        /**
         * The task id is not kept, so getTaskId always gives -1. The system returns the id that
         * was set.
         */
        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    /**
     * Puts a router in front of the display service of the process, once per display service, so
     * that virtual displays made through a projection token of this stand-in get their picture.
     */
    private static synchronized void routeDisplayService() {
        try {
            Field field = DisplayManagerGlobal.class.getDeclaredField("mDm");
            field.setAccessible(true);
            DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
            Object service = field.get(global);
            if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof Router) return;
            field.set(global, Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                    new Class<?>[] {IDisplayManager.class}, new Router(service)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Router implements InvocationHandler {
        private final Object service;

        Router(Object service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String name = method.getName();
            if (name.equals("createVirtualDisplay") && args.length == 4 && args[2] instanceof Token) {
                show(args[1], ((VirtualDisplayConfig) args[0]).getSurface());
            } else if (name.equals("setVirtualDisplaySurface") && displays.containsKey(args[0])) {
                show(args[0], (Surface) args[1]);
            } else if (name.equals("releaseVirtualDisplay")) {
                displays.remove(args[0]);
            }
            return result;
        }
    }

    /**
     * Like the compositor mirroring a still screen, the display gets one frame when it starts
     * showing (after a frame interval) and one more each time setScreen changes the picture.
     */
    private static void show(final Object display, final Surface surface) {
        if (surface == null) {
            displays.remove(display);
            return;
        }
        displays.put(display, surface);
        Thread compositor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap shown = null;
                    boolean first = true;
                    while (true) {
                        Thread.sleep(FRAME_INTERVAL_MS);
                        if (displays.get(display) != surface || !surface.isValid()) return;
                        Bitmap picture = screen;
                        if (!first && picture == shown) continue;
                        first = false;
                        shown = picture;
                        Canvas canvas = surface.lockHardwareCanvas();
                        try {
                            if (picture != null) {
                                canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                            } else {
                                canvas.drawColor(Color.BLACK);
                            }
                        } finally {
                            surface.unlockCanvasAndPost(canvas);
                        }
                    }
                } catch (Exception e) {
                    // The surface was abandoned by its owner: the display shows nothing more.
                    displays.remove(display);
                }
            }
        }, "Screen capture stand-in");
        compositor.setDaemon(true);
        compositor.start();
    }
}
