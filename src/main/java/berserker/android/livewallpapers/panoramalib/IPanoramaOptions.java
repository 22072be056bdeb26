/*
 * Settings screen for the panorama wallpaper. onCreate binds the preference manager to the named
 * preference file, loads the lite or full layout and adds the link and picker rows. A picked image
 * comes back through onActivityResult and is saved under image_path. The activity also listens to
 * its own preferences so that motion blur is greyed out and switched off whenever rotation_mode is
 * sensors; the listener is registered in onCreate and removed in onDestroy.
 */
package berserker.android.livewallpapers.panoramalib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import berserker.android.corelib.CoreUtils;
import berserker.android.corelib.ImagePickerPreference;
import berserker.android.corelib.UrlPreference;
import berserker.android.livewallpapers.panoramalite.R;

public class IPanoramaOptions extends PreferenceActivity
implements
		SharedPreferences.OnSharedPreferenceChangeListener
{	
    /**
     * Set in onCreate. onActivityResult and onSharedPreferenceChanged both read it, so both depend
     * on onCreate having run first.
     */
    private SharedPreferences prefs = null;
    private Preference motionBlurPreference = null;
	private String prefsName = "";

	/**
	 * onCreate passes this name to the preference manager before it loads any layout.
	 */
	public IPanoramaOptions(String prefsName)
	{
		this.prefsName	= prefsName;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code that ImagePickerPreference uses, so only results from that
        // picker are handled here.
        if(requestCode == 123)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                final SharedPreferences.Editor editor	= this.prefs.edit();
                // The picked content URI is turned into a file path before it is saved; any
                // listener registered on this preference file sees the change.
                editor.putString("image_path", CoreUtils.getPathFromUri(this,
                		data.getData()));
                editor.commit();
            }
        }
    }
	
	@Override
    protected void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        final PreferenceManager pm	= this.getPreferenceManager();
        // This must come before addPreferencesFromResource so that the loaded rows read and write
        // the named file instead of the default one.
        pm.setSharedPreferencesName(this.prefsName);
        	        
        // Common section
        final Preference morePreference	= CoreUtils.createMoreAppsPreference(this);
        morePreference.setTitle(R.string.view_more_apps_title);
        morePreference.setSummary(R.string.view_more_apps_summary);

        final Preference emailPreference	= CoreUtils.createEmailPreference(this);
        
        // Different sections
        Preference upgradePreference = null;
        if(IPanoramaService.isLite())
        {
	    	this.addPreferencesFromResource(R.xml.options_lite);
	    	
        	upgradePreference	= new UrlPreference(this,
	    			"market://details?id="+ "berserker.android.livewallpapers.panorama");
        	upgradePreference.setPersistent(false);
		    upgradePreference.setTitle(R.string.upgrade_version_title);
		    upgradePreference.setSummary(R.string.upgrade_version_summary);
		    this.getPreferenceScreen().addPreference(upgradePreference);
		    this.getPreferenceScreen().addPreference(morePreference);
		    this.getPreferenceScreen().addPreference(emailPreference);
        }
	    else
	    {
	    	this.addPreferencesFromResource(R.xml.options_full);
	    	// The first entry of the full layout is taken to be a category, and the picker and
	    	// search rows are appended to it.
	    	final PreferenceCategory imageCategory	= ((PreferenceCategory)
    			this.getPreferenceScreen().getPreference(0));	
	    	
	    	final ImagePickerPreference imagePickerPreference
	    		= new ImagePickerPreference(this);
	    	imagePickerPreference.setPersistent(false);
		    imagePickerPreference.setTitle(R.string.custom_image_title);
		    imagePickerPreference.setSummary(R.string.custom_image_summary);
		    if(imageCategory != null)
		    {
		    	imageCategory.addPreference(imagePickerPreference);
		    }
		    
		    final Preference searchPreference = new UrlPreference(this,
	    			"http://www.google.com/m?site=images&q="
	    			+ "equirectangular&tbs=isch:1,isz:l,itp:photo");
	    	searchPreference.setPersistent(false);
	    	searchPreference.setTitle(R.string.download_images_title);
	    	searchPreference.setSummary(R.string.download_images_summary);
	    	if(imageCategory != null)
		    {
	    		imageCategory.addPreference(searchPreference);
		    }
	    	
	    	// The full layout must contain a category keyed links_category, because the link rows
	    	// are added to it directly.
	    	final PreferenceCategory linksCategory	= ((PreferenceCategory)
	    			this.getPreferenceScreen().findPreference("links_category"));
	    	
	    	linksCategory.addPreference(morePreference);
	    	linksCategory.addPreference(emailPreference);
	    }
	    
	    this.motionBlurPreference	= this.getPreferenceScreen().
	    	findPreference("motion_blur");
		this.prefs	= pm.getSharedPreferences();
	    this.prefs.registerOnSharedPreferenceChangeListener(this);
	    // A null key runs the rotation_mode check once, so the blur row starts out in the right
	    // state.
	    this.onSharedPreferenceChanged(this.prefs, null);
    }
	
	@Override
	protected void onDestroy()
	{
		final SharedPreferences prefs	= this.getPreferenceManager()
			.getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key)
	{
        if(this.motionBlurPreference != null)
        {
	        // A null key stands for the initial call from onCreate. When rotation_mode is sensors,
	        // the blur row is disabled and a stored true is reset to false; that commit comes back
	        // here with key motion_blur, which is ignored.
	        if(key == null
	        		|| key.equals("rotation_mode"))
	        {
	        	final boolean motionBlur	= this.prefs.getBoolean(
		        		"motion_blur", false);
	        	final boolean gyroEnabled	= this.prefs.getString(
		        		"rotation_mode",
		        		"touch").equals("sensors");
	        	this.motionBlurPreference.setEnabled(!gyroEnabled);
	        	if(gyroEnabled
	        			&& motionBlur)
	        	{
	        		final SharedPreferences.Editor editor	= this.prefs.edit();
	        		editor.putBoolean("motion_blur", false);
	        		editor.commit();
	        	}
	        }
        }
	}
}
