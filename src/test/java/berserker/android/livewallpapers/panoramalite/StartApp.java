/*
 * A single JUnit test that runs as a demo and asserts nothing, so it fails only on an exception.
 * WallpaperHost starts the engine on a 1080x1920 surface, shows it again after a second and drags
 * it. It then destroys the engine and prints the frame count, the GL calls, the image file size
 * and the saved view. Last it sets up the options and launcher activities and prints every intent
 * that reached the application, draining the queue until it returns null.
 */
package berserker.android.livewallpapers.panoramalite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the README's start command: runs the wallpaper on a phone-sized
 * surface, drags it, destroys it, then opens the settings screen and the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		final WallpaperHost host = new WallpaperHost();
		host.start();
		WallpaperHost.run(1000);
		host.show();
		WallpaperHost.run(500);
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 900, 0));
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 800, 0));
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 800, 0));
		WallpaperHost.run(500);
		// Stopping first makes the counts and the saved view printed below final, because
		// onDestroy joins the GL thread.
		host.stop();
		System.out.println("frames swapped: " + WallpaperHost.frames());
		System.out.println("draw calls: " + WallpaperHost.count("glDrawElements") + " of "
				+ WallpaperHost.calls().size() + " GL calls");
		System.out.println("private image file: "
				+ new File(host.service.getFilesDir(), "image").length() + " bytes");
		System.out.println("saved view: x=" + host.prefs.getFloat("x", 0) + " y=" + host.prefs.getFloat("y", 0)
				+ " angle=" + host.prefs.getFloat("angle", 0)
				+ ", image_path=" + host.prefs.getString("image_path", null));

		final ListAdapter adapter = Robolectric.setupActivity(PanoramaLiteOptions.class).getListView().getAdapter();
		final StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.append(" | ").append(((Preference) adapter.getItem(i)).getTitle());
		}
		System.out.println("settings screen:" + titles);
		Robolectric.setupActivity(PanoramaLiteLauncher.class);
		final ShadowApplication app = shadowOf(host.service.getApplication());
		// getNextStartedActivity removes one queued intent per call and returns null once the
		// queue is empty.
		for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
			System.out.println("intent started: " + intent);
		}
	}
}
