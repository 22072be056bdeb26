/*
 * Launcher for the lite edition; it declares no members, so its behaviour comes from
 * LiveWallpaperLauncher.
 */
package berserker.android.livewallpapers.panoramalite;

import berserker.android.corelib.LiveWallpaperLauncher;

public class PanoramaLiteLauncher extends LiveWallpaperLauncher {
	
}
