/*
 * Does all its work in onCreate and leaves no activity behind.
 */
package berserker.android.corelib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher icon activity: opens the system's live wallpaper chooser and finishes.
 */
public class LiveWallpaperLauncher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any failure to start the chooser, such as no activity handling that action, is
			// ignored, so finish still runs.
			this.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
		}
		catch(Exception e)
		{}
		this.finish();
	}
}
