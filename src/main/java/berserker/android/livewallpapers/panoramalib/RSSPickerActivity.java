/*
 * List activity that adds no behaviour of its own to ListActivity.
 */
package berserker.android.livewallpapers.panoramalib;

import android.app.ListActivity;

public class RSSPickerActivity extends ListActivity
{
}
