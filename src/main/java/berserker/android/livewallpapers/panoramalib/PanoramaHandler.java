/*
 * Forwards every message this handler receives to CoreUtils.handleMessage, together with the
 * context of the engine given at construction.
 */
package berserker.android.livewallpapers.panoramalib;

import android.os.Handler;
import android.os.Message;

import berserker.android.corelib.CoreUtils;

final class PanoramaHandler extends Handler {
	private PanoramaWallpaperEngine engine = null;
	PanoramaHandler(PanoramaWallpaperEngine engine) {
		this.engine = engine;
	}
	@Override
	public final void handleMessage(Message msg) {
		CoreUtils.handleMessage(engine.context, msg.what);
	}
}
