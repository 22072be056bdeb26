/*
 * Robolectric tests that start PanoramaLiteOptions and PanoramaLiteLauncher with setupActivity and
 * check the list rows, the stored preferences, toasts and started intents. Rows are read from the
 * list adapter in display order, and the link test clicks by position: rows 6 to 8 are Upgrade,
 * More apps and E-mail. One test keeps a WallpaperHost running beside the settings screen, so a
 * change made there is seen in the same preference file that an engine reads.
 */
package berserker.android.livewallpapers.panoramalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen and the launcher icon, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaLiteOptionsTest {
	@Test
	public void optionsShowTheLiteSettingsAndLinksInTheBanner() {
		final PanoramaLiteOptions options = Robolectric.setupActivity(PanoramaLiteOptions.class);
		assertEquals(android.R.id.list, options.getListView().getId());
		final List<String> titles = new ArrayList<>();
		for (Preference preference : preferences(options)) {
			titles.add(preference.getTitle().toString());
		}
		// The order matters, because linkPreferencesStartTheirIntents clicks these rows by
		// position.
		assertEquals(List.of("Panorama", "Resolution", "Grid", "Rotation", "Pinch zoom", "Motion blur",
				"Upgrade", "More apps", "E-mail"), titles);
	}

	@Test
	public void sensorsModeDisablesAndClearsMotionBlurAndReachesTheRunningEngine() {
		final WallpaperHost host = new WallpaperHost();
		host.start();
		try {
			// Motion blur is switched on first, so the test can see sensors mode turn it off.
			host.prefs.edit().putBoolean("motion_blur", true).commit();
			final PanoramaLiteOptions options = Robolectric.setupActivity(PanoramaLiteOptions.class);
			final Preference motionBlur = options.findPreference("motion_blur");
			((ListPreference) options.findPreference("rotation_mode")).setValue("sensors");
			// host.prefs names the preference file the options screen writes, so these reads see
			// its changes without any reload.
			assertFalse(motionBlur.isEnabled());
			assertFalse(host.prefs.getBoolean("motion_blur", true));
			assertEquals("sensors", host.prefs.getString("rotation_mode", null));
			assertEquals(options.getString(R.string.battery_alert), ShadowToast.getTextOfLatestToast());

			((ListPreference) options.findPreference("rotation_mode")).setValue("touch");
			// Leaving sensors mode must enable the row again.
			assertTrue(motionBlur.isEnabled());
		} finally {
			// Stopped in finally, so a failed assertion still destroys the engine and joins the GL
			// thread that host.start began.
			host.stop();
		}
	}

	@Test
	public void linkPreferencesStartTheirIntents() {
		final PanoramaLiteOptions options = Robolectric.setupActivity(PanoramaLiteOptions.class);
		final ListView list = options.getListView();
		final List<String> started = new ArrayList<>();
		// Positions 6, 7 and 8 are the three link rows at the end of the list; performItemClick
		// with the position as the id clicks each one as a user would.
		for (int i = 6; i < 9; i++) {
			list.performItemClick(null, i, i);
			final Intent intent = shadowOf(options).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// getSchemeSpecificPart decodes escapes, so the encoded mailto subject reads back as
			// Panorama Lite.
			started.add(intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart());
		}
		assertEquals("market://details?id=berserker.android.livewallpapers.panorama", started.get(0));
		assertEquals("market://search?q=berserker.android", started.get(1));
		assertEquals("mailto:?subject=Panorama Lite", started.get(2));
	}

	@Test
	public void launcherOpensTheLiveWallpaperChooserAndFinishes() {
		final PanoramaLiteLauncher launcher = Robolectric.setupActivity(PanoramaLiteLauncher.class);
		// Robolectric only records the started intent, so no chooser needs to exist.
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
				shadowOf(launcher).getNextStartedActivity().getAction());
		assertTrue(launcher.isFinishing());
	}

	private static List<Preference> preferences(PanoramaLiteOptions options) {
		// Walks the adapter rather than the preference tree, so only the rows shown are returned,
		// in the order shown.
		final ListAdapter adapter = options.getListView().getAdapter();
		final List<Preference> preferences = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			preferences.add((Preference) adapter.getItem(i));
		}
		return preferences;
	}
}
