package berserker.android.livewallpapers.panoramalite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import java.io.File;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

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
	public void start() throws Exception {
		final PanoramaLiteService service = Robolectric.setupService(PanoramaLiteService.class);
		final WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		run(1000);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		run(500);
		final long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
		engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 800, 0));
		engine.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, 800, 0));
		run(500);
		engine.onDestroy();
		final Class<?> egl = EGLContext.getEGL().getClass();
		final List<?> calls = (List<?>) egl.getField("calls").get(null);
		System.out.println("frames swapped: " + egl.getField("frames").get(null));
		System.out.println("draw calls: " + calls.stream().filter(c -> c.toString().startsWith("glDrawElements")).count()
				+ " of " + calls.size() + " GL calls");
		System.out.println("private image file: " + new File(service.getFilesDir(), "image").length() + " bytes");
		final SharedPreferences prefs = service.getSharedPreferences("berserker.android.livewallpapers.panoramalite", 0);
		System.out.println("saved view: x=" + prefs.getFloat("x", 0) + " y=" + prefs.getFloat("y", 0)
				+ " angle=" + prefs.getFloat("angle", 0) + ", image_path=" + prefs.getString("image_path", null));

		final PreferenceActivity options = Robolectric.setupActivity(PanoramaLiteOptions.class);
		final ListAdapter adapter = options.getListView().getAdapter();
		final StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.append(" | ").append(((android.preference.Preference) adapter.getItem(i)).getTitle());
		}
		System.out.println("settings screen:" + titles);
		Robolectric.setupActivity(PanoramaLiteLauncher.class);
		final ShadowApplication app = shadowOf(service.getApplication());
		for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
			System.out.println("intent started: " + intent);
		}
	}

	private static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
