/*
 * Settings screen for the lite edition: it passes its package name to IPanoramaOptions and, after
 * the parent's onCreate, sets the banner layout as its content.
 */
package berserker.android.livewallpapers.panoramalite;

import android.os.Bundle;

import berserker.android.livewallpapers.panoramalib.IPanoramaOptions;

public class PanoramaLiteOptions extends IPanoramaOptions {
	public PanoramaLiteOptions() {
		super("berserker.android.livewallpapers.panoramalite");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.banner);
	}
}
