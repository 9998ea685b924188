/*
 * A TextureView that drives a private render thread from its SurfaceTexture callbacks:
 * availability starts a GLThread, size changes go to it under its lock, and destruction stops it
 * and waits for it. The thread owns all EGL objects and makes every renderer call. The renderer,
 * the config chooser and the version are read when the thread starts, so set them before the
 * surface becomes available.
 */
package com.norvevio.smarttouch.controller.recording.view.egl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on its own thread, like GLSurfaceView: once the view's
 * SurfaceTexture exists the thread makes an EGL context and window surface on it and draws
 * continuously; it tells the renderer of size changes, and calls onSurfaceDestroyed on the GL
 * thread before the SurfaceTexture goes away.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * The EGL attribute key for the client API version; paired with 2 below it asks for an OpenGL
	 * ES 2 context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	public enum EGLVersion {
		OpenGLES20
	}

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void onSurfaceDestroyed(GL10 gl);
	}

	public interface EGLConfigChooser {
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLVersion version);
	}

	private EGLVersion version = EGLVersion.OpenGLES20;
	private Renderer renderer;
	private EGLConfigChooser configChooser;
	private GLThread glThread;

	public GLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setVersion(EGLVersion version) {
		this.version = version;
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public void setEGLConfigChooser(EGLConfigChooser chooser) {
		this.configChooser = chooser;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// A new thread is started for each SurfaceTexture, so a surface that comes back gets a
		// fresh EGL context and a new onSurfaceCreated.
		glThread = new GLThread(surface, width, height);
		glThread.start();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (glThread != null) glThread.setSize(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (glThread != null) {
			glThread.finish();
			glThread = null;
		}
		// Returning true lets the view release the SurfaceTexture; finish above has already waited
		// for the GL thread to stop drawing to it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private class GLThread extends Thread {
		private final SurfaceTexture surface;
		private int width;
		private int height;
		/**
		 * Starts true so the first loop pass reports the initial size before the first frame.
		 */
		private boolean sizeChanged = true;
		/**
		 * Volatile so the loop on the GL thread sees the flag set from the UI thread.
		 */
		private volatile boolean done = false;

		GLThread(SurfaceTexture surface, int width, int height) {
			super("GLTextureView");
			this.surface = surface;
			this.width = width;
			this.height = height;
		}

		synchronized void setSize(int width, int height) {
			this.width = width;
			this.height = height;
			sizeChanged = true;
		}

		/**
		 * Blocks the caller until the loop has finished its current frame, called
		 * onSurfaceDestroyed and torn down EGL.
		 */
		void finish() {
			done = true;
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig config = configChooser.chooseConfig(egl, display, version);
			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
					new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
			EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, null);
			egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
			GL10 gl = (GL10) context.getGL();

			renderer.onSurfaceCreated(gl, config);
			while (!done) {
				int w = 0, h = 0;
				boolean changed;
				// Size and flag are read and cleared together under the lock, so a concurrent
				// setSize is never split or lost; it is picked up on the next pass.
				synchronized (this) {
					changed = sizeChanged;
					if (changed) {
						w = width;
						h = height;
						sizeChanged = false;
					}
				}
				if (changed) renderer.onSurfaceChanged(gl, w, h);
				renderer.onDrawFrame(gl);
				egl.eglSwapBuffers(display, eglSurface);
			}
			renderer.onSurfaceDestroyed(gl);

			// The context is unbound from the thread before the surface and context are destroyed
			// and the display terminated.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, eglSurface);
			egl.eglDestroyContext(display, context);
			egl.eglTerminate(display);
		}
	}
}
