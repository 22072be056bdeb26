/*
 * Preference row that, when tapped, parses its stored URL and starts a view activity for it from
 * the hosting PreferenceActivity.
 */
package berserker.android.corelib;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public final class UrlPreference extends Preference{
	private PreferenceActivity activity = null;
	private String url = "";
	
	public UrlPreference (PreferenceActivity activity,
			String url)
	{
		super(activity);
		this.activity = activity;
		// Stored as given and parsed again on every click.
		this.url = url;
	};
	
    @Override
    protected final void onClick()
    {
    	super.onClick();
    	try{
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
    		this.activity.startActivity(intent);
    	}
    	catch(Exception e)
    	{}
    }
}
