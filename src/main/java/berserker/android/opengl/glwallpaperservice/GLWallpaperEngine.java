/*
 * The wallpaper callbacks run on the main thread; they only record state under lock and wake the
 * GL thread. guardedRun waits on that lock until a surface exists, the wallpaper is visible, a
 * size is known and a frame is wanted. It then copies the state it needs and draws outside the
 * lock. The EGL context is made on the first frame and kept, while the window surface is made on
 * demand and dropped as soon as the system's surface goes away. setRenderer must be called first
 * because it starts the thread, and onDestroy stops that thread and joins it.
 */
package berserker.android.opengl.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wallpaper engine that draws its renderer with OpenGL ES on a thread of its own. In render mode
 * 1 it draws continuously while visible; in mode 0 only once after the surface is created or
 * changed and once each time the wallpaper becomes visible.
 */
public class GLWallpaperEngine extends WallpaperService.Engine implements RenderHost {
	private final Object lock = new Object();
	private WallpaperRenderer renderer = null;
	private Thread glThread = null;
	/**
	 * Starts at 1, so drawing is continuous until the renderer first asks for mode 0.
	 */
	private int renderMode = 1;
	private int width = 0;
	private int height = 0;
	private boolean hasSurface = false;
	private boolean visible = false;
	/**
	 * Set by each size change and consumed by the next frame, which then calls
	 * renderer.onSurfaceChanged once.
	 */
	private boolean sizeChanged = false;
	/**
	 * A one-shot request for a frame in mode 0. It is set on surface creation, on a size change
	 * and on becoming visible, and cleared when a frame starts.
	 */
	private boolean renderRequested = false;
	// True once mode 1 is asked for during the current frame.
	private boolean woken = false;
	// True while the GL thread may use the window surface; the holder's surface must outlive it.
	private boolean usingSurface = false;
	/**
	 * Once set, the GL thread leaves for good at its next wait check; a frame already being drawn
	 * is finished first.
	 */
	private boolean done = false;

	public GLWallpaperEngine(WallpaperService service) {
		service.super();
	}

	/**
	 * Starts the GL thread, which waits for a visible surface before drawing.
	 */
	public void setRenderer(WallpaperRenderer renderer) {
		this.renderer = renderer;
		this.glThread = new Thread(new Runnable() {
			public void run() {
				guardedRun();
			}
		}, "GLThread");
		this.glThread.start();
	}

	@Override
	public void setRenderMode(int renderMode) {
		synchronized (lock) {
			// A frame under way that ends idle must not undo a wake-up asked for while it was drawn.
			if (renderMode == 1 || !woken) {
				this.renderMode = renderMode;
			}
			// Example: woken is cleared as frame N starts. A setRenderMode(1) during frame N,
			// followed by setRenderMode(0) before it ends, keeps mode 1, so frame N+1 is drawn and
			// a later 0 takes effect.
			woken |= renderMode == 1;
			lock.notifyAll();
		}
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		synchronized (lock) {
			hasSurface = true;
			renderRequested = true;
			lock.notifyAll();
		}
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.onSurfaceChanged(holder, format, width, height);
		synchronized (lock) {
			// The size is stored here and read by the GL thread only as a frame starts, so each
			// frame uses one consistent width and height.
			this.width = width;
			this.height = height;
			sizeChanged = true;
			renderRequested = true;
			lock.notifyAll();
		}
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		synchronized (lock) {
			// Clearing hasSurface makes the GL thread destroy its EGL surface on its next pass.
			// Waiting on usingSurface keeps super.onSurfaceDestroyed from running until the GL
			// thread no longer draws on the holder's surface.
			hasSurface = false;
			lock.notifyAll();
			while (usingSurface) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		super.onSurfaceDestroyed(holder);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		synchronized (lock) {
			this.visible = visible;
			// Only becoming visible requests a frame; hiding leaves any pending request in place
			// for the next show.
			renderRequested |= visible;
			lock.notifyAll();
		}
	}

	@Override
	public void onDestroy() {
		synchronized (lock) {
			done = true;
			lock.notifyAll();
		}
		// The join waits for any frame in progress and for the EGL teardown in guardedRun's
		// finally, before the engine itself is destroyed.
		if (glThread != null) {
			try {
				glThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		super.onDestroy();
	}

	/**
	 * Loop of the GL thread: wait under lock, copy state, then make EGL objects as needed and draw
	 * one frame outside the lock. EGL is always released when the loop ends.
	 */
	private void guardedRun() {
		final EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = null;
		EGLConfig config = null;
		EGLContext context = null;
		EGLSurface surface = EGL10.EGL_NO_SURFACE;
		GL10 gl = null;
		try {
			while (true) {
				final boolean changed;
				final int w, h;
				synchronized (lock) {
					while (true) {
						// This check runs on every wake-up, so the EGL surface is dropped as soon
						// as the window surface goes away, even when no frame follows.
						if (!hasSurface && surface != EGL10.EGL_NO_SURFACE) {
							egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
									EGL10.EGL_NO_CONTEXT);
							egl.eglDestroySurface(display, surface);
							surface = EGL10.EGL_NO_SURFACE;
						}
						usingSurface = false;
						lock.notifyAll();
						if (done) {
							return;
						}
						// width > 0 means onSurfaceChanged has delivered a size, so a surface that
						// was only created draws nothing. In mode 0, renderRequested lets exactly
						// one frame through per request.
						if (hasSurface && visible && width > 0 && (renderMode == 1 || renderRequested)) {
							break;
						}
						lock.wait();
					}
					usingSurface = true;
					// Requests are cleared as the frame starts, not when it ends, so any request
					// made while it is drawn asks for another frame.
					woken = false;
					changed = sizeChanged;
					sizeChanged = false;
					renderRequested = false;
					w = width;
					h = height;
				}
				boolean created = false;
				// The context is made once per thread and kept across surface losses, so GL
				// objects created in it stay valid; created makes renderer.onSurfaceCreated run
				// only this once.
				if (context == null) {
					display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
					egl.eglInitialize(display, new int[2]);
					final EGLConfig[] configs = new EGLConfig[1];
					// Asks for a 16-bit depth buffer and takes the first matching config; the
					// version output and the config count are discarded.
					egl.eglChooseConfig(display, new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE },
							configs, 1, new int[1]);
					config = configs[0];
					context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
					gl = (GL10) context.getGL();
					created = true;
				}
				if (surface == EGL10.EGL_NO_SURFACE) {
					// The holder's surface is used here outside the lock, which is why
					// usingSurface was set before the lock was released.
					surface = egl.eglCreateWindowSurface(display, config, getSurfaceHolder(), null);
					egl.eglMakeCurrent(display, surface, surface, context);
				}
				if (created) {
					// On the first frame the renderer sees onSurfaceCreated, then
					// onSurfaceChanged, then onDrawFrame.
					renderer.onSurfaceCreated(gl);
				}
				if (changed) {
					renderer.onSurfaceChanged(gl, w, h);
				}
				renderer.onDrawFrame(gl);
				egl.eglSwapBuffers(display, surface);
			}
		} catch (InterruptedException e) {
			// Only lock.wait throws this; the thread ends, and the finally block tears EGL down.
			Thread.currentThread().interrupt();
		} finally {
			// display is non-null only once a frame has begun EGL setup, so an engine destroyed
			// before drawing skips the teardown.
			if (display != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
				if (surface != EGL10.EGL_NO_SURFACE) {
					egl.eglDestroySurface(display, surface);
				}
				egl.eglDestroyContext(display, context);
				egl.eglTerminate(display);
			}
			// The thread ends without looping back to clear the flag, so it is cleared here to
			// release a waiting onSurfaceDestroyed.
			synchronized (lock) {
				usingSurface = false;
				lock.notifyAll();
			}
		}
	}
}
