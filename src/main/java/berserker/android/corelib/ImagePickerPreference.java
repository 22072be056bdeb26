/*
 * Preference row that, when tapped, starts a pick intent over the internal image store through its
 * hosting PreferenceActivity, so the chosen image comes back to that activity's onActivityResult.
 */
package berserker.android.corelib;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

public final class ImagePickerPreference extends Preference{
	private PreferenceActivity activity = null;
	private int requestCode = 0;
	
	public ImagePickerPreference (PreferenceActivity activity)
	{
		super(activity);
		this.activity = activity;
	
		// The receiving activity must check for this same code, 123, to recognise the picked
		// image.
		this.requestCode = 123;
	}
    
    @Override
    protected final void onClick()
    {
    	super.onClick();
    	try{
    		Intent i	= new Intent(Intent.ACTION_PICK,
    				MediaStore.Images.Media.INTERNAL_CONTENT_URI);
    		this.activity.startActivityForResult(i, this.requestCode);
    	}
    	catch(Exception e)
    	{}
    }
}
