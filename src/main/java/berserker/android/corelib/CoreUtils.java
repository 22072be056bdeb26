/*
 * Static helpers with no state of their own, for toasts, bitmaps and settings links. Both bitmap
 * loaders pass through scale, so a caller gets a bitmap of exactly the asked size or null.
 * Whenever a scaled copy replaces the decoded source, the source is recycled. The link preferences
 * are built unpersisted, so nothing is stored under their keys.
 */
package berserker.android.corelib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

import berserker.android.livewallpapers.panoramalite.R;

/**
 * Messages, bitmap loading and the common link preferences.
 */
public final class CoreUtils {
	private CoreUtils() {
	}

	public static void showMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showMessageResource(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_LONG).show();
	}

	/**
	 * A message's what is the id of the string resource to show.
	 */
	public static void handleMessage(Context context, int what) {
		showMessageResource(context, what);
	}

	public static Bitmap loadBitmapResource(Context context, int id, int width, int height) {
		// decodeResource may scale the drawable for the screen density, so the decoded size can
		// differ from the file's pixel size; scale then forces it to width by height.
		return scale(BitmapFactory.decodeResource(context.getResources(), id), width, height);
	}

	/**
	 * Returns null when the file can't be decoded.
	 */
	public static Bitmap loadBitmapFile(String path, int width, int height) {
		try (FileInputStream stream = new FileInputStream(path)) {
			// decodeStream gives null for data it can't decode, and scale passes that null on; the
			// catch only handles the file failing to open, read or close.
			return scale(BitmapFactory.decodeStream(stream), width, height);
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap scale(Bitmap bitmap, int width, int height) {
		// A null decode and a bitmap already at the asked size, for example 1024x512 asked for
		// 1024x512, are returned as they are, with no copy.
		if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
			return bitmap;
		}
		final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// Only the scaled copy leaves this method, so the original is freed at once rather than
		// left for garbage collection.
		bitmap.recycle();
		return scaled;
	}

	/**
	 * The file path of a picked image, or null when the provider has none.
	 */
	public static String getPathFromUri(Activity activity, Uri uri) {
		final String[] projection = { MediaStore.Images.Media.DATA };
		// Only the DATA column is asked for; a null cursor means the provider gave no answer.
		final Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty result gives null; getColumnIndexOrThrow throws IllegalArgumentException if
			// the provider left the DATA column out.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(
					MediaStore.Images.Media.DATA)) : null;
		} finally {
			// Closed in finally, so the cursor is released even when reading it throws.
			cursor.close();
		}
	}

	public static Preference createMoreAppsPreference(PreferenceActivity activity) {
		final Preference preference = new UrlPreference(activity,
				"market://search?q=berserker.android");
		preference.setPersistent(false);
		return preference;
	}

	public static Preference createEmailPreference(PreferenceActivity activity) {
		// Uri.encode percent-escapes the app name, so a name with a space, such as Panorama Lite,
		// still makes a valid mailto query.
		final Preference preference = new UrlPreference(activity, "mailto:?subject="
				+ Uri.encode(activity.getString(R.string.app_name)));
		preference.setPersistent(false);
		preference.setTitle(R.string.email_title);
		preference.setSummary(R.string.email_summary);
		return preference;
	}
}
