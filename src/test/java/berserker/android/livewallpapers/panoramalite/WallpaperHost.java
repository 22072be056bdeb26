/*
 * Stands in for the system around one wallpaper engine. start calls the engine's callbacks in the
 * system's order: create, surface created, a 1080x1920 size, then visible. stop destroys the
 * engine. Waiting is done in steps: each step advances the paused main looper by 10 ms and sleeps
 * 10 ms of real time so the GL thread can draw. The frame count and the call log are static fields
 * of the EGL class, read by reflection, so every engine and test in the process shares them.
 */
package berserker.android.livewallpapers.panoramalite;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;

/**
 * Plays Android's part for the wallpaper: the service, an engine on a phone-sized surface, and the
 * main looper and clock running while the GL thread draws. Reads the EGL stand-in's counters.
 */
final class WallpaperHost {
	final PanoramaLiteService service = Robolectric.setupService(PanoramaLiteService.class);
	final SharedPreferences prefs = service.getSharedPreferences(
			"berserker.android.livewallpapers.panoramalite", 0);
	WallpaperService.Engine engine = null;

	WallpaperService.Engine start() {
		engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Shows the wallpaper again, which draws one frame in the idle render mode. */
	void show() {
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
	}

	void stop() {
		if (engine != null) {
			engine.onDestroy();
			// Cleared so that a second stop, such as tearDown after a test's own stop, does
			// nothing.
			engine = null;
		}
	}

	static void run(long millis) {
		// Runs for real time, so a slow machine gets fewer steps, not less time.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			step();
		}
	}

	/** Runs until the condition holds; fails after five seconds. */
	static void until(String what, BooleanSupplier condition) {
		// The condition is checked before each step, so one that already holds returns at once
		// without moving the looper.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			step();
		}
	}

	private static void step() {
		// idleFor runs the main-looper tasks due within the next 10 ms of Robolectric's paused
		// clock; the real sleep is what gives the GL thread time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static int frames() {
		return ((Number) egl("frames")).intValue();
	}

	/** The GL calls recorded so far, each as its name and number arguments. */
	static List<String> calls() {
		final List<?> calls = (List<?>) egl("calls");
		// The copy is made under the list's own monitor and holds strings, so callers can scan it
		// without any lock.
		synchronized (calls) {
			final List<String> copy = new ArrayList<>();
			for (Object call : calls) {
				copy.add(call.toString());
			}
			return copy;
		}
	}

	static void clearCalls() {
		((List<?>) egl("calls")).clear();
	}

	static long count(String prefix) {
		// Matches by prefix, so 'glDrawElements' counts every draw whatever its arguments.
		return calls().stream().filter(c -> c.startsWith(prefix)).count();
	}

	private static Object egl(String field) {
		try {
			// getEGL returns the EGL object, and its public static fields are read with a null
			// target.
			return EGLContext.getEGL().getClass().getField(field).get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
