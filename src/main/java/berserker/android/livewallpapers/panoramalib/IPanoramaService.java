/*
 * Keeps one static lite flag for the whole process; isLite reads it, and each service constructor
 * resets it through initialize.
 */
package berserker.android.livewallpapers.panoramalib;

import android.service.wallpaper.WallpaperService;

/**
 * Base of the lite and full wallpaper services. Its subclass creates the engine.
 */
public abstract class IPanoramaService extends WallpaperService {
	// This library takes its R from the lite build, so the lite flag holds before any service.
	private static boolean lite = true;

	public static boolean isLite() {
		return lite;
	}

	/**
	 * The value of multitouch_zoom while none is stored.
	 */
	public static boolean getDefaultMultitouchZoom() {
		return true;
	}

	/**
	 * Called from the subclass constructor, before a Context is attached, so the build is told
	 * from the class's own package.
	 */
	protected final void initialize() {
		final String name = this.getClass().getName();
		// Example: a class in package berserker.android.livewallpapers.panoramalite sets true, and
		// one in berserker.android.livewallpapers.panorama sets false.
		lite = name.substring(0, name.lastIndexOf('.')).endsWith("lite");
	}
}
