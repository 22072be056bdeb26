/*
 * Drives PanoramaLiteService's engine through a WallpaperHost and judges the wallpaper by what the
 * GL thread records: each GL call as a string of its name and numeric arguments, plus a count of
 * swapped frames. Views are read back from glRotatef calls about the pitch and yaw axes and from
 * the last glFrustumf, so the angles checked are the ones actually drawn. Drawing runs on another
 * thread, so checks poll with WallpaperHost.until, which also runs the main looper. setUp empties
 * the shared call log, and tearDown destroys the engine, so no GL thread outlives a test.
 */
package berserker.android.livewallpapers.panoramalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import berserker.android.corelib.CoreUtils;

/**
 * The live wallpaper run from PanoramaLiteService's engine, as Android drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaWallpaperTest {
	/**
	 * The endings of glRotatef calls: (1, 0, 0) is the pitch axis and (0, 0, 1) the yaw axis;
	 * rotation picks calls by these endings.
	 */
	private static final String PITCH = " 1.0 0.0 0.0";
	private static final String YAW = " 0.0 0.0 1.0";
	private WallpaperHost host;

	@Before
	public void setUp() {
		// The call log is static and survives from test to test, so each test starts from an empty
		// one.
		WallpaperHost.clearCalls();
		host = new WallpaperHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void firstStartWritesImage1AndDrawsItAsTwoTextures() {
		host.start();
		// The image file appears some time after start returns, so the test waits for it rather
		// than checking at once.
		WallpaperHost.until("the image file", () -> image().exists());
		assertEquals("image1", host.prefs.getString("image_path", null));
		assertImage(1024, 512, Color.rgb(200, 40, 40));
		host.show();
		WallpaperHost.until("both halves drawn", () -> WallpaperHost.count("glDrawElements") >= 2);
		// 'glGenTextures 2 _ 0' matches a single call asking for two names into an array at offset
		// 0, so the image is made as two textures, exactly once.
		assertEquals(1, WallpaperHost.count("glGenTextures 2 _ 0"));
		assertTrue(WallpaperHost.frames() > 0);
	}

	@Test
	public void touchDragTurnsDoubleTapResetsAndPinchZoomsWithinLimits() {
		host.start();
		drag();
		settle(-60, 60);
		WallpaperHost.run(300);
		// Two downs at one point with no up between them must count as a double tap, which
		// restores pitch -90 and yaw 0.
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		settle(-90, 0);

		pinch(MotionEvent.ACTION_POINTER_2_DOWN, 100);
		// The last step of this test checks 0.1 degree per pixel of spread. At that rate, 2000
		// pixels asks for 200 degrees less than the default 120, so the view must stop at 20;
		// closing by 2000 must stop at 160.
		pinch(MotionEvent.ACTION_MOVE, 2100);
		WallpaperHost.until("the narrowest view", () -> Math.abs(fieldOfView() - 20) < 0.01);
		pinch(MotionEvent.ACTION_MOVE, 100);
		WallpaperHost.until("the widest view", () -> Math.abs(fieldOfView() - 160) < 0.01);

		// Fingers 1 and 2 left down after finger 0 lifted: their ids aren't their indices.
		pinch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 1);
		// From the widest view, 1000 more pixels of spread give 160 - 100 = 60.
		pinch(MotionEvent.ACTION_MOVE, 1100, 1);
		WallpaperHost.until("a view narrowed by 100", () -> Math.abs(fieldOfView() - 60) < 0.01);
	}

	@Test
	public void destroyedEngineSavesTheViewAndTheNextOneStartsFromIt() {
		host.start();
		drag();
		settle(-60, 60);
		host.stop();
		// x and y hold the pitch and yaw that the view had settled at.
		assertEquals(-60, host.prefs.getFloat("x", 0), 0.001);
		assertEquals(60, host.prefs.getFloat("y", 0), 0.001);
		assertEquals(120, host.prefs.getFloat("angle", 0), 0.001);

		WallpaperHost.clearCalls();
		host.start();
		// Two glRotatef calls mean one frame's pitch and yaw. The first calls of the new engine
		// must already show the saved view, with no easing from a default.
		WallpaperHost.until("a frame", () -> WallpaperHost.count("glRotatef") >= 2);
		assertEquals(-60, rotation(PITCH, true), 0.001);
		assertEquals(60, rotation(YAW, true), 0.001);
	}

	@Test
	public void screenModeTurnsTheViewWithHomeScreenOffsets() {
		host.prefs.edit().putString("rotation_mode", "screen").commit();
		host.start();
		// Offsets half-way across the home screens (x offset 0.5, x step 0.25) must turn the view
		// to yaw 120, while pitch stays at -90.
		host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -300, 0);
		settle(-90, 120);
	}

	@Test
	public void sensorsModeWarnsRotatesWithTheSensorsAndStopsThemOnLeaving() {
		final SensorManager manager = host.service.getSystemService(SensorManager.class);
		final ShadowSensorManager sensors = shadowOf(manager);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		host.start();
		WallpaperHost.run(500);

		host.prefs.edit().putString("rotation_mode", "sensors").commit();
		assertEquals(host.service.getString(R.string.battery_alert), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sensors.getListeners().size());
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), magnetometer));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0, 30, -40 }).build());
		// In sensors mode the rotation is drawn through glLoadMatrixf, so the wait counts those
		// calls.
		WallpaperHost.until("the sensors' rotation drawn", () -> WallpaperHost.count("glLoadMatrixf") >= 5);

		host.prefs.edit().putString("rotation_mode", "touch").commit();
		// Leaving sensors mode must unregister the listener, so none remains.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void motionBlurLeavesATrailWhileMovingButNotInSensorsMode() {
		host.start();
		WallpaperHost.run(500);
		host.prefs.edit().putBoolean("motion_blur", true).commit();
		// The log is cleared after motion blur is on, so only calls made during the drag are
		// counted.
		WallpaperHost.clearCalls();
		drag();
		WallpaperHost.until("two blended snapshots", () -> WallpaperHost.count("glCopyTexImage2D") >= 2);
		final List<String> calls = WallpaperHost.calls();
		assertTrue(calls.contains("glViewport 0 0 256 256"));
		// Snapshots use a 256 by 256 viewport and are blended with GL_SRC_ALPHA and
		// GL_ONE_MINUS_SRC_ALPHA, which are 770 and 771.
		assertTrue(calls.contains("glBlendFunc 770 771"));

		host.prefs.edit().putString("rotation_mode", "sensors").commit();
		WallpaperHost.clearCalls();
		final int frames = WallpaperHost.frames();
		// Frames are counted from after the switch, so more than five swapped frames without a
		// copy show that blur is off in sensors mode.
		WallpaperHost.until("sensor frames", () -> WallpaperHost.frames() > frames + 5);
		assertEquals(0, WallpaperHost.count("glCopyTexImage2D"));
	}

	@Test
	public void settingsChangedWhileRunningTakeEffect() {
		host.start();
		WallpaperHost.until("the image file", () -> image().exists());
		host.prefs.edit().putString("image_path", "image3").commit();
		assertImage(1024, 512, Color.rgb(40, 80, 200));
		host.prefs.edit().putString("image_resolution", "2048x1024").commit();
		assertImage(2048, 1024, Color.rgb(40, 80, 200));
		host.prefs.edit().putString("image_resolution", "4096x2048").commit();
		// A 4096x2048 request must give 1024x512, not the size asked for.
		assertImage(1024, 512, Color.rgb(40, 80, 200));
		host.prefs.edit().putString("image_path", "/nowhere/panorama.jpg").commit();
		// A path that can't be read must fall back to the first image's colour rather than keep
		// image3.
		assertImage(1024, 512, Color.rgb(200, 40, 40));

		host.prefs.edit().putString("grid_size", "2").commit();
		// Mode 4 is triangles. 7776 indices fit a 5 degree grid on each half: 36 by 36 cells of
		// two triangles, 6 indices per cell. The trailing space keeps longer counts from matching.
		WallpaperHost.until("the 5 degree grid", () -> WallpaperHost.count("glDrawElements 4 7776 ") >= 2);

		host.prefs.edit().putBoolean("multitouch_zoom", false).commit();
		pinch(MotionEvent.ACTION_POINTER_2_DOWN, 100);
		pinch(MotionEvent.ACTION_MOVE, 2100);
		WallpaperHost.run(300);
		// With pinch zoom off, the same 2000-pixel spread must leave the default 120 degrees.
		assertEquals(120, fieldOfView(), 0.01);
	}

	@Test
	public void loadAndMemoryErrorsShowTheirMessages() {
		// A directory made where the image file goes makes the load fail, so the error toast must
		// appear.
		assertTrue(new File(host.service.getFilesDir(), "image").mkdirs());
		host.start();
		WallpaperHost.until("the load error", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading image: "));

		// handleMessage takes the string id as a Handler message's what would carry it.
		CoreUtils.handleMessage(host.service, R.string.memory_alert);
		assertEquals(host.service.getString(R.string.memory_alert), ShadowToast.getTextOfLatestToast());
	}

	private File image() {
		return new File(host.service.getFilesDir(), "image");
	}

	private void assertImage(int width, int height, int colour) {
		final Bitmap bitmap = BitmapFactory.decodeFile(image().getPath());
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
		final int pixel = bitmap.getPixel(width / 2, height / 2);
		assertEquals(Color.red(colour), Color.red(pixel), 12);
		assertEquals(Color.green(colour), Color.green(pixel), 12);
		assertEquals(Color.blue(colour), Color.blue(pixel), 12);
	}

	private void drag() {
		touch(MotionEvent.ACTION_DOWN, 500, 900);
		touch(MotionEvent.ACTION_MOVE, 300, 800);
		touch(MotionEvent.ACTION_UP, 300, 800);
	}

	private void touch(int action, float x, float y) {
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Two fingers the given distance apart. */
	private void pinch(int action, float distance) {
		pinch(action, distance, 0);
	}

	private void pinch(int action, float distance, int firstId) {
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit symmetric about x 540, the middle of the 1080-wide surface, so only
			// their spread changes: a distance of 100 puts them at 490 and 590.
			coords[i].x = 540 + (i - 0.5f) * distance;
			coords[i].y = 960;
		}
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Waits until the drawn view has eased to the given pitch and yaw. */
	private static void settle(float pitch, float yaw) {
		WallpaperHost.until("pitch " + pitch + " and yaw " + yaw, () -> Math.abs(rotation(PITCH, false) - pitch) < 0.2
				&& Math.abs(rotation(YAW, false) - yaw) < 0.2);
	}

	/** The first or last rotation drawn about the axis. */
	private static float rotation(String axis, boolean first) {
		float angle = Float.NaN;
		for (String call : WallpaperHost.calls()) {
			if (call.startsWith("glRotatef ") && call.endsWith(axis)) {
				// The angle is the first argument after the name; when first is false the loop
				// goes on, so the last match wins.
				angle = Float.parseFloat(call.split(" ")[1]);
				if (first) {
					break;
				}
			}
		}
		return angle;
	}

	/** The field of view of the last projection drawn, from gluPerspective's frustum. */
	private static double fieldOfView() {
		final List<String> calls = WallpaperHost.calls();
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).startsWith("glFrustumf ")) {
				final String[] args = calls.get(i).split(" ");
				// The arguments are left, right, bottom, top, near and far, so args[4] is top and
				// args[5] is near, and the angle is 2*atan(top/near); top = near*tan(60) gives
				// 120.
				return Math.toDegrees(2 * Math.atan(Float.parseFloat(args[4]) / Float.parseFloat(args[5])));
			}
		}
		return Double.NaN;
	}
}
