/*
 * Wallpaper service for the lite edition. The constructor runs initialize, and each engine request
 * builds a PanoramaWallpaperEngine from this service, passed twice, and the preferences file named
 * after the package, opened in private mode 0.
 */
package berserker.android.livewallpapers.panoramalite;

import android.service.wallpaper.WallpaperService;

import berserker.android.livewallpapers.panoramalib.IPanoramaService;
import berserker.android.livewallpapers.panoramalib.PanoramaWallpaperEngine;

public class PanoramaLiteService extends IPanoramaService {
	public PanoramaLiteService() {
		super();
		initialize();
	}
	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new PanoramaWallpaperEngine(this, this, getSharedPreferences("berserker.android.livewallpapers.panoramalite", 0));
	}
}
