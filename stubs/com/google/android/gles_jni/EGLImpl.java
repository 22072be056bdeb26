/*
 * Stand-in for the device's EGL driver (android-all's EGLImpl calls native code that Robolectric
 * doesn't have). Every call succeeds; eglSwapBuffers waits for a 60 Hz frame and counts it.
 * EGLContext.getEGL() creates this class, since stubs/ sits on the test class path before
 * android-all. Read frames and calls through that class, not by name.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Every EGL call succeeds without checking its arguments, and each new display, config, context
 * and surface takes a handle from one shared counter; the real driver validates calls and reports
 * failures through eglGetError.
 */
public class EGLImpl implements EGL10 {
	/** Frames swapped so far. */
	public static final AtomicInteger frames = new AtomicInteger();
	/** Each GL call as its name and its number arguments, in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static final AtomicInteger handles = new AtomicInteger(1);
	private EGLDisplay display = EGL_NO_DISPLAY;
	private EGLSurface surface = EGL_NO_SURFACE;
	private EGLContext context = EGL_NO_CONTEXT;

	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0) {
			configs[0] = new EGLConfigImpl(handles.getAndIncrement());
		}
		count[0] = 1;
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContextImpl(handles.getAndIncrement());
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurfaceImpl(handles.getAndIncrement());
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
		return new EGLSurfaceImpl(handles.getAndIncrement());
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return new EGLSurfaceImpl(handles.getAndIncrement());
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		return eglChooseConfig(display, null, configs, size, count);
	}

	public EGLContext eglGetCurrentContext() {
		return context;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return display;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return surface;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return new EGLDisplayImpl(handles.getAndIncrement());
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (version != null) {
			version[0] = 1;
			version[1] = 0;
		}
		return true;
	}

	/**
	 * Current state is kept per instance rather than per thread as in EGL, so any thread sees the
	 * last call's display, surface and context.
	 */
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		this.display = display;
		this.surface = draw;
		this.context = context;
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	/**
	 * Sleeps a fixed 16 ms per swap instead of presenting a buffer.
	 */
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		frames.incrementAndGet();
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
