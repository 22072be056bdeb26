/*
 * Allocates a GL texture to be filled later, and leaves it bound, so GL calls made right after
 * this one act on it.
 */
package berserker.android.opengl.util;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture helpers.
 */
public final class TextureUtils {
	private TextureUtils() {
	}

	/**
	 * Creates and binds an empty RGB texture of the given size, with linear filters and clamped
	 * edges, and returns its name.
	 */
	public static int createTexture(GL10 gl, int width, int height) {
		final int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// Null pixels reserve width by height of RGB storage with undefined contents, to be filled
		// later, for example by glCopyTexImage2D; GL ES 1.x requires power-of-two sizes, such as
		// 256 by 256.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, width, height, 0, GL10.GL_RGB,
				GL10.GL_UNSIGNED_BYTE, null);
		return names[0];
	}
}
