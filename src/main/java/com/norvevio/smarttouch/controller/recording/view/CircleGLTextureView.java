/*
 * Shows a live camera preview cut to a circle. It draws a 180-vertex triangle fan whose texture is
 * an external OES texture that a SurfaceTexture fills with camera frames. The inner renderer's
 * callbacks split the work: surface creation makes the texture, SurfaceTexture and shader program;
 * a surface change reopens the camera, picks a preview size and rebuilds the texture coordinates
 * for that size's aspect; each frame latches the newest camera image and draws with one of four
 * rotated coordinate sets, chosen from the camera's mounting angle and the display rotation.
 * bufferLock guards the coordinate buffers shared by rebuilds and draws, and cameraLock guards
 * opening and closing the camera.
 */
package com.norvevio.smarttouch.controller.recording.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Surface;
import android.view.WindowManager;

import com.norvevio.smarttouch.controller.recording.view.egl.GLTextureView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view only wires things together: GLES 2.0, the camera renderer, and a config chooser that
 * needs exactly 8 bits for each of R, G, B and A, with no minimum depth or stencil.
 */
public class CircleGLTextureView extends GLTextureView
{
	private CameraRenderer renderer;

	public CircleGLTextureView(Context context)
	{
		// Both shorter constructors pass useBackCamera false, so when there is more than one
		// camera the first front-facing one is opened.
		this(context, null, false);
	}

	public CircleGLTextureView(Context context, AttributeSet attrs)
	{
		this(context, attrs, false);
	}

	public CircleGLTextureView(Context context, AttributeSet attrs, boolean useBackCamera)
	{
		super(context, attrs);

		renderer = new CameraRenderer(this, useBackCamera);

		setVersion(GLTextureView.EGLVersion.OpenGLES20);
		setRenderer(renderer);
		setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, 0, 0));
	}

	/**
	 * onSurfaceCreated must run before onSurfaceChanged and onDrawFrame, because both use the
	 * texture, SurfaceTexture and program it creates.
	 */
	private class CameraRenderer implements GLTextureView.Renderer
	{
		// Fragment/Vertex 编译
		private final String vertexShaderSource =
				"attribute vec2 vPosition;\n" +
				"attribute vec2 vTexCoord;\n" +
				"varying vec2 texCoord;\n" +
				"void main() {\n" +
				"  texCoord = vTexCoord;\n" +
				"  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n" +
				"}";

		/**
		 * Camera frames arrive in an external texture, so the shader samples through
		 * samplerExternalOES, which needs the GL_OES_EGL_image_external extension line.
		 */
		private final String fragmentShaderSource =
				"#extension GL_OES_EGL_image_external : require\n" +
				"precision mediump float;\n" +
				"uniform samplerExternalOES sTexture;\n" +
				"varying vec2 texCoord;\n" +
				"void main() {\n" +
				"  gl_FragColor = texture2D(sTexture,texCoord);\n" +
				"}";

		private FloatBuffer vertexBuffer;
		/**
		 * Keyed by rotation in degrees (0, 90, 180, 270). Each entry holds 180 (u,v) pairs that
		 * match vertexBuffer vertex by vertex.
		 */
		private SparseArray<FloatBuffer> texCoordBuffers = new SparseArray<FloatBuffer>();
		private SurfaceTexture surfaceTexture;
		private int textureIds[];
		private int program;
		private Camera camera;
		private boolean ready = false;
		private boolean useBackCamera = false;
		/**
		 * The opened camera's CameraInfo.orientation, which getTexCoordBuffer combines with the
		 * display rotation.
		 */
		private int cameraOrientation = 0;
		private WindowManager windowManager;

		/**
		 * buildBuffers replaces vertexBuffer and the map entries while holding this lock, and
		 * onDrawFrame hands them to GL under it, so a draw never mixes coordinates from two
		 * builds.
		 */
		private final Object bufferLock = new Object();
		private final Object cameraLock = new Object();

		CameraRenderer(CircleGLTextureView view, boolean useBackCamera)
		{
			this.useBackCamera = useBackCamera;
			windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);

			// Buffers are built here so that a draw before configurePreview runs still has
			// coordinates; configurePreview rebuilds them with the preview's aspect ratio.
			buildBuffers(0.8181818f);
		}

		/**
		 * Compiles both shaders and links them into a new program, whose handle is returned. A
		 * shader that fails to compile is deleted and its handle becomes 0 before it is attached.
		 */
		private int createProgram(String vSource, String fSource)
		{
			int vShader, fShader, program;
			final int[] compiled = new int[1];

			vShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			GLES20.glShaderSource(vShader, vSource);
			GLES20.glCompileShader(vShader);
			GLES20.glGetShaderiv(vShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0)
			{
				GLES20.glDeleteShader(vShader);
				vShader = 0;
			}

			fShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			GLES20.glShaderSource(fShader, fSource);
			GLES20.glCompileShader(fShader);

			GLES20.glGetShaderiv(fShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0)
			{
				GLES20.glDeleteShader(fShader);
				fShader = 0;
			}


			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, vShader);
			GLES20.glAttachShader(program, fShader);
			GLES20.glLinkProgram(program);

			return program;
		}

		/**
		 * Vertex 0 is the centre (0,0), with texture centre (0.5,0.5). Vertices 1 to 179 lie on
		 * the unit circle at angle x/178·2π, so vertex 179 at 2π repeats vertex 1 and closes the
		 * fan: 180 vertices, or 360 floats per array. The u value is scaled by texCoordXf about
		 * 0.5; with 0.75, the rim point at angle 0 gets u = 0.5 + 0.5·0.75 = 0.875. The rotated
		 * sets add 90, 180 or 270 degrees before sampling, which turns the image while the
		 * vertices stay put.
		 */
		private void buildBuffers(float texCoordXf)
		{
			synchronized(bufferLock)
			{
				float vertexBuff[] = new float[360];
				float texCoordBuff[] = new float[360];
				float texCoordBuff90[] = new float[360];
				float texCoordBuff180[] = new float[360];
				float texCoordBuff270[] = new float[360];
				int bufCt = 0;

				vertexBuff[bufCt] = 0.0f;
				vertexBuff[bufCt + 1] = 0.0f;
				texCoordBuff[bufCt] = 0.5f;
				texCoordBuff[bufCt + 1] = 0.5f;
				texCoordBuff90[bufCt] = 0.5f;
				texCoordBuff90[bufCt + 1] = 0.5f;
				texCoordBuff180[bufCt] = 0.5f;
				texCoordBuff180[bufCt + 1] = 0.5f;
				texCoordBuff270[bufCt] = 0.5f;
				texCoordBuff270[bufCt + 1] = 0.5f;
				bufCt += 2;

				// Build a triangle fan for a circle, plus texture coordinates rotated by
				//  0, 90, 180 and 270 degrees, with the x-component scaled by texCoordXf.
				float angle, angle90, angle180, angle270;
				for(int x = 0; x < 179; x++)
				{
					angle = (float)x / 178 * 2.0f * (float)Math.PI;
					angle90 = angle + (float)(90 * (Math.PI / 180));
					angle180 = angle + (float)(180 * (Math.PI / 180));
					angle270 = angle + (float)(270 * (Math.PI / 180));

					vertexBuff[bufCt] = 0.0f + (float)Math.cos(angle) * 1;
					vertexBuff[bufCt + 1] = 0.0f + (float)Math.sin(angle) * 1;

					texCoordBuff[bufCt] =
							0.5f + ((0.0f + (float)Math.cos(angle) * 1) / 2) * texCoordXf;
					texCoordBuff[bufCt + 1] =
							0.5f + (0.0f + (float)Math.sin(angle) * 1) / 2;

					texCoordBuff90[bufCt] =
							0.5f + ((0.0f + (float)Math.cos(angle90) * 1) / 2) * texCoordXf;
					texCoordBuff90[bufCt + 1] =
							0.5f + ((0.0f + (float)Math.sin(angle90) * 1) / 2);

					texCoordBuff180[bufCt] =
							0.5f + ((0.0f + (float)Math.cos(angle180) * 1) / 2) * texCoordXf;
					texCoordBuff180[bufCt + 1] =
							0.5f + ((0.0f + (float)Math.sin(angle180) * 1) / 2);

					texCoordBuff270[bufCt] =
							0.5f + ((0.0f + (float)Math.cos(angle270) * 1) / 2) * texCoordXf;
					texCoordBuff270[bufCt + 1] =
							0.5f + ((0.0f + (float)Math.sin(angle270) * 1) / 2);

					bufCt += 2;
				}

				// Each array is copied into a direct buffer in native byte order and rewound to 0,
				// because glVertexAttribPointer reads from native memory starting at the buffer's
				// position.
				ByteBuffer bb = ByteBuffer.allocateDirect(vertexBuff.length * 4);
				bb.order(ByteOrder.nativeOrder());
				vertexBuffer = bb.asFloatBuffer();
				vertexBuffer.put(vertexBuff);
				vertexBuffer.position(0);

				bb = ByteBuffer.allocateDirect(texCoordBuff.length * 4);
				bb.order(ByteOrder.nativeOrder());
				FloatBuffer fb = bb.asFloatBuffer();
				fb.put(texCoordBuff);
				fb.position(0);
				// SparseArray.put replaces the entry from any earlier build under the same key.
				texCoordBuffers.put(0, fb);

				bb = ByteBuffer.allocateDirect(texCoordBuff90.length * 4);
				bb.order(ByteOrder.nativeOrder());
				fb = bb.asFloatBuffer();
				fb.put(texCoordBuff90);
				fb.position(0);
				texCoordBuffers.put(90, fb);

				bb = ByteBuffer.allocateDirect(texCoordBuff180.length * 4);
				bb.order(ByteOrder.nativeOrder());
				fb = bb.asFloatBuffer();
				fb.put(texCoordBuff180);
				fb.position(0);
				texCoordBuffers.put(180, fb);

				bb = ByteBuffer.allocateDirect(texCoordBuff270.length * 4);
				bb.order(ByteOrder.nativeOrder());
				fb = bb.asFloatBuffer();
				fb.put(texCoordBuff270);
				fb.position(0);
				texCoordBuffers.put(270, fb);
			}
		}

		/**
		 * Does nothing until openCamera has set camera. It sets the preview size and fps range,
		 * rebuilds the texture coordinates for the chosen size, then starts the preview.
		 */
		private void configurePreview(int width, int height)
		{
			if(camera == null) return;

			try
			{
				// Reconfigure the preview frame size to make sure the aspect is right.
				Camera.Parameters param;
				param = camera.getParameters();

				float dispRatio = 1;

				List<Camera.Size> psize = param.getSupportedPreviewSizes();
				if(psize != null && psize.size() > 0)
				{
					int i;
					// Stops at the first listed size that is narrower or shorter than the view.
					// For a 720x720 view and sizes 1920x1080, 1280x720, 640x480, it stops at
					// 640x480 (i = 2).
					for(i = 0; i < psize.size(); i++)
					{
						if(psize.get(i).width < width || psize.get(i).height < height)
							break;
					}
					// If no size is smaller than the view, the loop runs off the end and the last
					// listed size is used.
					if(i >= psize.size())
						i--;

					param.setPreviewSize(psize.get(i).width, psize.get(i).height);

					// This is height over width of the chosen size, e.g. 480/640 = 0.75, and it
					// becomes the u scale in buildBuffers.
					dispRatio = (float)psize.get(i).height / psize.get(i).width;

					// Use the first supported fps range as listed, since setParameters throws on a
					// range the camera does not support.
					int minFPS = 7000;
					int maxFPS = 7000;

					try
					{
						// If we can't get the camera's preview fps range, that's ok, leave both at 7000.
						List<int[]> frs = param.getSupportedPreviewFpsRange();
						if(frs != null)
						{
							// On an empty list, get(0) throws; the catch below then leaves both
							// values at 7000.
							minFPS = frs.get(0)[0];
							maxFPS = frs.get(0)[1];
						}
					}
					catch(Exception e) { }

					param.setPreviewFpsRange(minFPS, maxFPS);
				}

				// startPreview comes last, after openCamera has attached the preview texture and
				// the parameters are applied.
				camera.setParameters(param);
				buildBuffers(dispRatio);

				camera.startPreview();
			}
			catch(Exception e)
			{
				// On any failure this is only logged, so the preview may stay stopped and the
				// coordinates may keep their earlier scale.
				e.printStackTrace();
			}
		}

		/**
		 * Called under bufferLock from onDrawFrame. For example, a camera mounted at 90 with the
		 * display at ROTATION_0 uses the 90-degree set, and at ROTATION_90 it uses the 180 set.
		 * Any pairing not listed falls back to the unrotated set.
		 */
		private FloatBuffer getTexCoordBuffer()
		{
			// getRotation returns one of the Surface.ROTATION_* constants that the inner switches
			// match on.
			int dispOrientation = windowManager.getDefaultDisplay().getRotation();
			FloatBuffer buf;

			switch(cameraOrientation)
			{
				case 90:
					switch(dispOrientation)
					{
						case Surface.ROTATION_90:
							buf = texCoordBuffers.get(180);
							break;

						case Surface.ROTATION_180:
							buf = texCoordBuffers.get(270);
							break;

						case Surface.ROTATION_0:
							buf = texCoordBuffers.get(90);
							break;

						case Surface.ROTATION_270:
						default:
							buf = texCoordBuffers.get(0);
							break;
					}
					break;

				case 180:
					switch(dispOrientation)
					{
						case Surface.ROTATION_90:
							buf = texCoordBuffers.get(270);
							break;

						case Surface.ROTATION_270:
							buf = texCoordBuffers.get(90);
							break;

						case Surface.ROTATION_0:
							buf = texCoordBuffers.get(180);
							break;

						case Surface.ROTATION_180:
						default:
							buf = texCoordBuffers.get(0);
							break;
					}
					break;

				case 270:
					switch(dispOrientation)
					{
						case Surface.ROTATION_90:
							buf = texCoordBuffers.get(180);
							break;

						case Surface.ROTATION_180:
							buf = texCoordBuffers.get(90);
							break;

						case Surface.ROTATION_0:
							buf = texCoordBuffers.get(270);
							break;

						case Surface.ROTATION_270:
						default:
							buf = texCoordBuffers.get(0);
							break;
					}
					break;

				case 0:
					switch(dispOrientation)
					{
						case Surface.ROTATION_90:
							buf = texCoordBuffers.get(90);
							break;

						case Surface.ROTATION_180:
							buf = texCoordBuffers.get(180);
							break;

						case Surface.ROTATION_270:
							buf = texCoordBuffers.get(270);
							break;

						case Surface.ROTATION_0:
						default:
							buf = texCoordBuffers.get(0);
							break;
					}
					break;

				default:
					buf = texCoordBuffers.get(0);
					break;
			}

			return buf;
		}

		/**
		 * Returns false only if the camera API throws. If no camera has the wanted facing, camera
		 * stays null and the result is still true; configurePreview then returns at once.
		 */
		private boolean openCamera()
		{
			// Releases any camera left from a previous surface change so that it can be opened
			// again; closeCamera takes cameraLock itself.
			closeCamera();

			synchronized(cameraLock)
			{
				try
				{
					// Open the only camera, or else the first camera with the wanted facing.
					int ct = Camera.getNumberOfCameras();
					// With exactly one camera it is opened by index, whichever way it faces
					// (Camera.open() opens only a back camera), and its orientation is read.
					if(ct == 1)
					{
						Camera.CameraInfo inf = new Camera.CameraInfo();
						Camera.getCameraInfo(0, inf);
						camera = Camera.open(0);
						cameraOrientation = inf.orientation;
					}
					else
					{
						// With zero cameras, ct is 0, so this loop does not run and camera stays
						// null.
						int i = 0;
						while(i < ct)
						{
							Camera.CameraInfo inf = new Camera.CameraInfo();
							Camera.getCameraInfo(i, inf);

							if(useBackCamera == false && inf.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
							{
								camera = Camera.open(i);
								cameraOrientation = inf.orientation;
								break;
							}
							else if(useBackCamera == true && inf.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
							{
								camera = Camera.open(i);
								cameraOrientation = inf.orientation;
								break;
							}

							i++;
						}
					}
				}
				catch(RuntimeException e)
				{
					// For example, Camera.open throws when the camera is held elsewhere; returning
					// false makes onSurfaceChanged skip configurePreview.
					e.printStackTrace();
					return false;
				}

				if(camera != null)
				{
					try
					{
						// Stream the camera preview frames into our texture.
						camera.setPreviewTexture(surfaceTexture);
					}
					catch(IOException e)
					{
						// A failed setPreviewTexture is only logged, and the method still returns
						// true.
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		/**
		 * Stops the preview before releasing the camera. camera is set to null only when both
		 * calls succeed.
		 */
		private void closeCamera()
		{
			synchronized(cameraLock)
			{
				if(camera != null)
				{
					try
					{
						camera.stopPreview();
						camera.release();
						camera = null;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		private void createTexture()
		{
			// The texture target is GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture writes
			// camera frames into, and external textures only accept clamp-to-edge wrapping.
			textureIds = new int[1];
			GLES20.glGenTextures(1, textureIds, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
		}

		private void deleteTexture()
		{
			GLES20.glDeleteTextures(1, textureIds, 0);
		}

		/**
		 * Releases the SurfaceTexture, closes the camera and deletes the texture.
		 *
		 */
		public synchronized void release()
		{
			ready = false;

			// After this, surfaceTexture is null, so onDrawFrame and openCamera must not run until
			// onSurfaceCreated makes a new one.
			surfaceTexture.release();
			surfaceTexture = null;

			closeCamera();
			deleteTexture();
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Latches the newest camera frame into textureIds[0]; without it, every draw would
			// show the same image.
			surfaceTexture.updateTexImage();
			GLES20.glUseProgram(program);

			// These names must match the shader sources above; renaming a shader variable makes
			// the lookup return -1.
			int glHPosition = GLES20.glGetAttribLocation(program, "vPosition");
			int glHTexture = GLES20.glGetAttribLocation(program, "vTexCoord");
			int glHCoordTexture = GLES20.glGetUniformLocation(program, "sTexture");

			// Get our uniform texture index
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
			// Points sTexture at texture unit 0, where the external texture was just bound.
			GLES20.glUniform1i(glHCoordTexture, 0);

			synchronized(bufferLock)
			{
				GLES20.glVertexAttribPointer(glHPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
				GLES20.glVertexAttribPointer(glHTexture, 2, GLES20.GL_FLOAT, false, 0, getTexCoordBuffer());
			}

			GLES20.glEnableVertexAttribArray(glHPosition);
			GLES20.glEnableVertexAttribArray(glHTexture);

			// The count of 180 is the centre plus 179 rim vertices from buildBuffers; both must
			// change together.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 180);
			GLES20.glFlush();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// Reopen the camera and match the preview size to the view.
			GLES20.glViewport(0, 0, width,  height);

			// The camera is reopened on every size change, and configurePreview runs only when
			// opening did not throw.
			if(openCamera())
				configurePreview(width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// Create our texture. This has to be done each time the surface is created.
			createTexture();

			// Create the surface texture that the camera feeds its frames into.
			surfaceTexture = new SurfaceTexture(textureIds[0]);

			// Clearing to fully transparent black gives pixels outside the fan an alpha of 0.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			program = createProgram(vertexShaderSource, fragmentShaderSource);
		}

		@Override
		public void onSurfaceDestroyed(GL10 gl)
		{
			release();
		}
	}

	/**
	 * Pre-filters configs with at least 4 bits per colour channel that render OpenGL ES 2, then
	 * needs exact colour sizes and at least the requested depth and stencil. It returns null when
	 * nothing matches.
	 */
	private static class EglConfigChooser implements GLTextureView.EGLConfigChooser
	{
		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;
		private int renderableType = EGL14.EGL_OPENGL_ES2_BIT;

		/**
		 * The array initialiser reads renderableType, which is already set here because field
		 * initialisers run in declaration order.
		 */
		private int[] configSpec =
				new int[] {
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_RENDERABLE_TYPE, renderableType,
						EGL10.EGL_NONE
				};
		private int[] tempValue = new int[1];

		public EglConfigChooser(int r, int g, int b, int a, int depth, int stencil)
		{
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			depthSize = depth;
			stencilSize = stencil;
		}

		/**
		 * Returns defaultVal when the query fails. It writes into the shared tempValue, so calls
		 * must not overlap across threads.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultVal)
		{
			if(egl.eglGetConfigAttrib(display, config, attribute, tempValue))
				return tempValue[0];

			return defaultVal;
		}

		/**
		 * The first eglChooseConfig call only counts the matches, and the second fills an array of
		 * that size. eglversion is not read. Throws IllegalArgumentException when nothing matches.
		 */
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, GLTextureView.EGLVersion eglversion)
		{
			// Get the number of minimally matching EGL configurations
			int[] num_config = new int[1];
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];

			if(numConfigs <= 0)
				throw new IllegalArgumentException("No configs match configSpec");

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

			return findMatchingConfig(egl, display, configs);
		}

		/**
		 * Returns the first config in EGL's order whose depth and stencil are at least the
		 * requested values and whose R, G, B and A are exactly equal to them. With the 8,8,8,8
		 * request, an RGB565 config is skipped.
		 */
		public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
		{
			for(EGLConfig config : configs)
			{
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

				if((d >= depthSize) && (s >= stencilSize))
				{
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

					if((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize))
						return config;
				}
			}

			return null;
		}
	}
}
