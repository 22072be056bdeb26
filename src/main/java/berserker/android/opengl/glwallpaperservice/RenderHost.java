/*
 * Implemented by GLWallpaperEngine, which accepts the call from any thread under its lock.
 */
package berserker.android.opengl.glwallpaperservice;

/**
 * What a renderer may ask of the engine that hosts it: mode 1 draws continuously, mode 0 draws
 * only when asked.
 */
public interface RenderHost {
	void setRenderMode(int renderMode);
}
