/*
 * Draws a PanoramaSphere as a wallpaper view. The user turns it by dragging, zooms by pinching and
 * resets it by double-tapping, or the accelerometer and magnetic sensors steer it. Touch handlers
 * and setters only change the target angles and call markInteracted. onDrawFrame eases the drawn
 * angles toward those targets and counts idle frames until it asks the host for another render
 * mode. With blur on, moving frames are rendered into a small texture and mixed with the previous
 * one to leave a trail. onSurfaceChanged must run before the first frame, because it creates that
 * texture and its quad buffers; loadState and saveState persist the target angles.
 */
package berserker.android.livewallpapers.panoramalib;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.opengl.GLU;
import android.view.MotionEvent;

import berserker.android.corelib.Clock;
import berserker.android.corelib.SensorMonitor;
import berserker.android.opengl.glwallpaperservice.RenderHost;
import berserker.android.opengl.glwallpaperservice.WallpaperRenderer;
import berserker.android.opengl.util.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class PanoramaRenderer implements WallpaperRenderer {
	private PanoramaSphere scene;
	/**
	 * Number of further idle frames allowed before the host is sent mode 0; idleFrames counts down
	 * from it.
	 */
	private static short idleFrameLimit = 3;
	private short idleFrames = 0;
	private int[] textureIds;
	private int textureWidth = 256;
	private int textureHeight = 256;
	private FloatBuffer textureVertices;
	private ShortBuffer indices;
	private FloatBuffer screenVertices;
	private FloatBuffer texCoords;
	private int indexCount;
	private boolean hasSnapshot = false;
	private boolean blurEnabled = false;
	private long lastSnapshotTime = 0;
	/**
	 * Weight of the previous snapshot when it is blended over a new frame: 0.65 keeps 65% of the
	 * old image and 35% of the new one.
	 */
	private float trailAlpha = 0.65f;
	/**
	 * Minimum gap, in Clock.now units, between two snapshot captures; frames in between reuse the
	 * last texture.
	 */
	private long snapshotInterval = 16;
	private static float defaultFieldOfView = 120, defaultPitch = -90, defaultYaw = 0;
	/**
	 * fieldOfView, pitch and yaw are targets set by input; the smooth copies are what is drawn,
	 * and they move toward the targets each frame.
	 */
	private float cameraZ = -9.9f, fieldOfView = defaultFieldOfView, pitch = defaultPitch, yaw = defaultYaw, smoothFieldOfView = defaultFieldOfView, smoothPitch = defaultPitch, smoothYaw = defaultYaw;
	private float[] gyroMatrix = new float[16];
	private long lastTouchTime = 0;
	private double lastTouchX, lastTouchY, pinchDistance = 0, touchSensitivity = 0.1;
	private boolean doubleTapReset = true, gyroEnabled = false, verticalScrollEnabled = true, pinchZoomEnabled = true;
	private float aspectRatio = 0;
	private int scrollOffset = 0, viewHeight, viewWidth;
	private RenderHost host = null;
	private Context context = null;
	private SensorMonitor gyroSensor = null;
	
	public PanoramaRenderer(RenderHost wallpaperHost, Context c, PanoramaSphere pano) {
		host = wallpaperHost;
		context = c;
		scene = pano;
	}
	
	/**
	 * Saves both matrices and sets a 2D projection with y=0 at the top, so quads can be given in
	 * pixels; it must be paired with popOrtho, which restores them in reverse order.
	 */
	private static void pushOrtho(GL10 gl, float width, float height) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, width, height, 0, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	private static void popOrtho(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}
	
	private void notifyHost(int msg) {
		if (host != null) host.setRenderMode(msg);
	}

	/**
	 * Asks the host for mode 1 and refills the idle counter, so mode 0 is requested only on the
	 * fourth frame in a row without change.
	 */
	public final void markInteracted() {
		notifyHost(1);
		idleFrames = idleFrameLimit;
	}

	public final void scrollVertical(int dy) {
		if(verticalScrollEnabled) {
			// The offset replaces the old one instead of adding to it, and the integer division by
			// 3 happens before scaling: dy=10 at 120 degrees gives -10/3=-3, then -3*120/100=-3.6,
			// which is stored as -3.
			scrollOffset = (int) (-dy / 3 * fieldOfView / 100);
			markInteracted();
		}
	}
	
	public final void onTouchEvent(MotionEvent event) {
		long time, tapLength;
		boolean isDoubleTap = false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			time = System.currentTimeMillis();
			tapLength = time - lastTouchTime;
			// A press within 250 ms of the previous press counts as a double tap; lastTouchTime is
			// updated on every press, so a third quick press is another double tap.
			if (tapLength < 250) isDoubleTap = true;
			if (doubleTapReset && isDoubleTap) {
				fieldOfView = defaultFieldOfView;
				pitch = defaultPitch;
				yaw = defaultYaw;
				markInteracted();
			}
			lastTouchTime = time;
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				if (pinchZoomEnabled) {
					double x1 = event.getX(0);
					double y1 = event.getY(0);
					double x2 = event.getX(1);
					double y2 = event.getY(1);
					double curPinchDistance = Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
					// Fingers moving apart give a negative difference, which narrows the field of
					// view: a spread that grows by 50 px takes 5 degrees off.
					double dist = pinchDistance - curPinchDistance;
					pinchDistance = curPinchDistance;
					fieldOfView += (float) (dist / 10);
					// Asked for after the change, so a frame drawn meanwhile can't end the redraw.
					markInteracted();
				}
			} else {
				// Drag-to-look works only with the sensors off and double-tap reset on; a 40 px
				// drag at 120 degrees turns yaw by 40/2*120/200 = 12 degrees, so drags turn less
				// when zoomed in.
				if (gyroEnabled == false && doubleTapReset) {
					double dx = lastTouchX - event.getX();
					double dy = lastTouchY - event.getY();
					yaw += (float) (dx / 2) * fieldOfView / 200;
					pitch += (float) (dy / 2) * fieldOfView / 200;
					markInteracted();
					lastTouchX = event.getX();
					lastTouchY = event.getY();
				}
			}
			break;
			
		// second pointer down: remember the starting pinch distance
		case MotionEvent.ACTION_POINTER_2_DOWN:
			double x1 = event.getX(0);
			double y1 = event.getY(0);
			double x2 = event.getX(1);
			double y2 = event.getY(1);
			// Sets the starting distance, so the first pinch move measures change from here and
			// not from an old value.
			pinchDistance = Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
			break;
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0, 0, 0, 0.5f);
		gl.glClearDepthf(1);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		// Keeps the aspect ratio from dividing by zero.
		if(height == 0) height = 1;
		viewWidth = width;
		viewHeight = height;
		aspectRatio = (float) width / height;
		
		gl.glViewport(0, 0, width, height);
		if(scene != null) scene.invalidate();
		
		// Each size change replaces the snapshot texture, so the previous one is deleted first.
		if (textureIds != null) gl.glDeleteTextures(1, textureIds, 0);
		textureIds = new int[1];
		textureIds[0] = TextureUtils.createTexture(gl, textureWidth, textureHeight);
		
		float[] verts = {
			0, 0, // 0---1
			0, textureHeight, // | |
			textureWidth, textureHeight, // 3---2
			textureWidth, 0
		};
		// GL reads these buffers outside the Java heap, so they must be direct and in native byte
		// order, with 4 bytes per float.
		ByteBuffer buf = ByteBuffer.allocateDirect(verts.length * 4);
		buf.order(ByteOrder.nativeOrder());
		textureVertices = buf.asFloatBuffer();
		textureVertices.put(verts);
		textureVertices.position(0);
		buf.clear();
		
		float[] vertices2 = {
			0, 0, // 0---1
			0, viewHeight, // | |
			viewWidth, viewHeight, // 3---2
			viewWidth, 0
		};
		buf = ByteBuffer.allocateDirect(vertices2.length * 4);
		buf.order(ByteOrder.nativeOrder());
		screenVertices = buf.asFloatBuffer();
		screenVertices.put(vertices2);
		screenVertices.position(0);
		buf.clear();
		
		// V is flipped because the copied texture's row 0 is the framebuffer's bottom row, while
		// pushOrtho puts y=0 at the top; corner 0 at the top left therefore samples v=1.
		float[] uvs = {
				0, 1, // 0---1
				0, 0, // |\ |
				1, 0, // \ \|
				1, 1 // 3---2
		};
		buf = ByteBuffer.allocateDirect(uvs.length * 4);
		buf.order(ByteOrder.nativeOrder());
		texCoords = buf.asFloatBuffer();
		texCoords.put(uvs);
		texCoords.position(0);
		buf.clear();
		
		// Unset entries stay 0, giving {0,1,2,0,2,3}: triangles 0-1-2 and 0-2-3 cover the quad.
		short[] indexBuffer = new short[6];
		indexBuffer[1] = 1;
		indexBuffer[2] = indexBuffer[4] = 2;
		indexBuffer[5] = 3;
		indexCount = indexBuffer.length;
		buf = ByteBuffer.allocateDirect(indexCount * 2); // short needs 2 bytes
		buf.order(ByteOrder.nativeOrder());
		indices = buf.asShortBuffer();
		indices.put(indexBuffer);
		indices.position(0);
		buf.clear();
	}
	
	@Override
	public final void onDrawFrame(GL10 gl) {
		if (scene != null) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			
			// Clamping here also catches pinch and setter changes made between frames.
			if (fieldOfView < 20) fieldOfView = 20;
			if (fieldOfView > 160) fieldOfView = 160;
			
			boolean isIdle = true;
			
			// The field of view jumps to its target at once, while pitch and yaw below move
			// halfway each frame.
			if (Math.abs(smoothFieldOfView - fieldOfView) > 0) isIdle = false;
			smoothFieldOfView = fieldOfView;
			GLU.gluPerspective(gl, smoothFieldOfView, aspectRatio, 0.01f, 100f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			
			if (gyroEnabled) {
				if (gyroSensor != null) {
					gyroSensor.getRotationMatrix(gyroMatrix);
					// Element 14 is the z translation of the column-major matrix, so the sensor
					// rotation is kept and the camera sits at cameraZ, as in the touch path.
					gyroMatrix[14] = cameraZ;
					gl.glLoadMatrixf(gyroMatrix, 0);
				}
			} else {
				gl.glTranslatef(0, 0, cameraZ);
				// A step of more than 0.1 degrees marks the frame as moving. Easing from 0 toward
				// 12 takes steps of 6, 3, 1.5, 0.75 and so on, and the seventh frame, with a step
				// of about 0.09, is the first idle one.
				if (Math.abs(smoothPitch - ((smoothPitch + pitch) / 2)) > 0.1) isIdle = false;
				smoothPitch = (smoothPitch + pitch) / 2;
				if (verticalScrollEnabled) {
					if (Math.abs(smoothYaw - ((smoothYaw + yaw + scrollOffset) / 2)) > 0.1) isIdle = false;
					smoothYaw = (smoothYaw + yaw + scrollOffset) / 2;
				} else {
					if (Math.abs(smoothYaw - ((smoothYaw + yaw) / 2)) > 0.1) isIdle = false;
					smoothYaw = (smoothYaw + yaw) / 2;
				}
				gl.glRotatef(smoothPitch, 1, 0, 0);
				gl.glRotatef(smoothYaw, 0, 0, 1);
			}
			
			// Sensor frames never clear isIdle, so the trail is drawn only while touch-driven
			// angles are still easing.
			boolean captureNewFrame = !gyroEnabled && !isIdle && blurEnabled;
			
			if(captureNewFrame) {
				final long now = Clock.now();
				// The first capture after an idle spell is never throttled, because idle frames
				// clear hasSnapshot.
				boolean throttleFrame = hasSnapshot && now - lastSnapshotTime <= snapshotInterval;
				if(!throttleFrame) {
					lastSnapshotTime = now;
					
					// draw the scene at texture size
					gl.glViewport(0, 0, textureWidth, textureHeight);
					scene.draw(gl);
					
					// blend the previous snapshot over it
					if (hasSnapshot) {
						gl.glDisable(GL10.GL_DEPTH_TEST);
						gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
						gl.glEnable(GL10.GL_BLEND);
						pushOrtho(gl, textureWidth, textureHeight);
						gl.glColor4f(1, 1, 1, trailAlpha);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
						gl.glVertexPointer(2, GL10.GL_FLOAT, 0, textureVertices);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
						gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
						popOrtho(gl);
						gl.glEnable(GL10.GL_DEPTH_TEST);
						gl.glDisable(GL10.GL_BLEND);
					}
					
					// copy the new frame buffer
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
					// Copies the lower-left, texture-sized area of the framebuffer, which now
					// holds the new scene with the old snapshot mixed in, so older images fade by
					// a factor of 0.65 per capture.
					gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 0, 0, textureWidth, textureHeight, 0);
					hasSnapshot = true;
					
					// revert the viewport
					gl.glViewport(0, 0, viewWidth, viewHeight);
					// The clear wipes the small render, so only the stretched texture drawn below
					// shows.
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}
				// Between throttled captures, this redraws the last snapshot stretched over the
				// whole view.
				pushOrtho(gl, viewWidth, viewHeight);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, screenVertices);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
				gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
				popOrtho(gl);
			} else {
				scene.draw(gl);
			}
			
			// An idle frame also drops the snapshot, so the next movement starts without a stale
			// trail.
			if (isIdle) {
				idleFrames--;
				hasSnapshot = false;
			} else {
				idleFrames = idleFrameLimit;
			}
			
			// With the sensors on, mode 0 is never requested, because the view may change on any
			// frame.
			if (idleFrames < 0 && !gyroEnabled) notifyHost(0);
		}
	}
	
	public final void setBlurEnabled(boolean enabled) {
		blurEnabled = enabled;
	}

	public final void setDoubleTapReset(boolean enabled) {
		doubleTapReset = enabled;
	}

	public final void setGyroEnabled(boolean enabled) {
		if (gyroEnabled != enabled) {
			gyroEnabled = enabled;
			if (gyroEnabled) {
				// A new monitor is made each time the sensors are switched on, and it is stopped
				// and released when they are switched off.
				gyroSensor = new SensorMonitor(context);
				gyroSensor.enableSensor(Sensor.TYPE_MAGNETIC_FIELD);
				gyroSensor.enableSensor(Sensor.TYPE_ACCELEROMETER);
				gyroSensor.start();
				// The sensors may turn the view on any frame, so drawing must not stay idle.
				markInteracted();
			} else if(gyroSensor != null) {
				gyroSensor.stop();
				gyroSensor = null;
			}
		}
	}
	
	public final void setPinchZoomEnabled(boolean enabled) {
		if(pinchZoomEnabled != enabled) {
			pinchZoomEnabled = enabled;
			if(!pinchZoomEnabled) {
				// Turning pinch zoom off restores the default field of view, so the view is not
				// left zoomed.
				fieldOfView = defaultFieldOfView;
				markInteracted();
			}
		}
	}

	public final void setVerticalScrollEnabled(boolean enabled) {
		verticalScrollEnabled = enabled;
	}

	public final boolean loadState(SharedPreferences settings) {
		boolean result = false;
		try {
			// Keys match saveState: "x" holds pitch, "y" holds yaw and "angle" holds the field of
			// view.
			pitch = settings.getFloat("x", defaultPitch);
			yaw = settings.getFloat("y", defaultYaw);
			fieldOfView = settings.getFloat("angle", defaultFieldOfView);
			// Setting the drawn values equal to the targets makes the restored view appear at
			// once, instead of easing in from the defaults.
			smoothYaw = yaw;
			smoothPitch = pitch;
			smoothFieldOfView = fieldOfView;
			result = true;
		} catch (Exception e) {
			// On any failure, such as a value stored under one of these keys with another type,
			// the method returns false and keeps the fields read so far.
			e.printStackTrace();
		}
		return result;
	}

	public final boolean saveState(SharedPreferences settings) {
		boolean result = false;
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("angle", fieldOfView);
			editor.putFloat("x", pitch);
			editor.putFloat("y", yaw);
			// commit writes synchronously, but its result is not checked, so true means only that
			// no exception was thrown.
			editor.commit();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
