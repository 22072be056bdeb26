/*
 * The engine calls onSurfaceCreated once per EGL context, onSurfaceChanged on each new size, and
 * onDrawFrame for every frame.
 */
package berserker.android.opengl.glwallpaperservice;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drawing callbacks that GLWallpaperEngine calls on its GL thread.
 */
public interface WallpaperRenderer {
	void onSurfaceCreated(GL10 gl);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);
}
