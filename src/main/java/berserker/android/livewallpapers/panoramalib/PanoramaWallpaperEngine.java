/*
 * Wallpaper engine that shows a panorama through an OpenGL renderer. The constructor reads the
 * image, resolution, grid size and rotation settings, builds the sphere and renderer, restores the
 * saved renderer state and registers for preference changes. Later changes are handled by key:
 * image and resolution changes reload and re-encode the image, while the other keys switch
 * renderer features. onDestroy unregisters and saves the renderer state.
 */
package berserker.android.livewallpapers.panoramalib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.FileOutputStream;

import berserker.android.corelib.CoreUtils;
import berserker.android.livewallpapers.panoramalite.R;
import berserker.android.opengl.glwallpaperservice.GLWallpaperEngine;

public final class PanoramaWallpaperEngine
extends
		GLWallpaperEngine
implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	Context context		= null;
	private SharedPreferences prefs		= null;
	private PanoramaRenderer controller	= null;
	private PanoramaSphere tiles	= null;
	private String imagePath	= "";
	private String imageResolution	= "";
	private int imageWidth	= 0;
	private int imageHeight	= 0;
	private IPanoramaService service	= null;
	private Handler handler	= null;
	
	public PanoramaWallpaperEngine(final IPanoramaService service,
			final Context context, final SharedPreferences prefs) 
	{
		super(service);
		this.service	= service;
		this.context	= context;
		this.prefs	= prefs;
		
		this.handler	= new PanoramaHandler(this);
		
		this.imagePath	= this.prefs.getString("image_path", "image1");
		this.imageResolution	= this.prefs.getString("image_resolution", "1024x512");
    	// These defaults are set before matching, so any resolution other than the three listed
    	// ones falls back to 1024 by 512.
    	this.imageWidth	= 1024;
    	this.imageHeight	= 512;
    	if(this.imageResolution.equals("512x256"))
    	{
    		this.imageWidth	= 512;
    		this.imageHeight	= 256;
    	}
    	else if(this.imageResolution.equals("1024x512"))
    	{
    		this.imageWidth	= 1024;
    		this.imageHeight	= 512;
    	}
    	else if(this.imageResolution.equals("2048x1024"))
    	{
    		this.imageWidth	= 2048;
    		this.imageHeight	= 1024;
    	}
		// grid_size is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException from the constructor.
		this.tiles	= new PanoramaSphere(context, this.prefs, this.handler,
				Integer.parseInt(this.prefs.getString("grid_size", "1")));
		this.controller	= new PanoramaRenderer(this, context, this.tiles);
		this.controller.loadState(this.prefs);
		// touch turns on double-tap reset, sensors turns on the gyro and screen turns on vertical
		// scrolling; any other value turns on none of them.
		final String rotationMode	= this.prefs.getString("rotation_mode", "touch");
		this.controller.setDoubleTapReset(rotationMode.equals("touch"));
		this.controller.setGyroEnabled(rotationMode.equals("sensors"));
		this.controller.setVerticalScrollEnabled(rotationMode.equals("screen"));
		this.controller.setPinchZoomEnabled(this.prefs.getBoolean("multitouch_zoom",
				IPanoramaService.getDefaultMultitouchZoom()));
		this.controller.setBlurEnabled(this.prefs.getBoolean("motion_blur", false));
		this.setRenderer(this.controller);
		// Paired with the unregister call in onDestroy.
		this.prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Decodes the chosen image at the current width and height, writes it as JPEG at quality 80 to
	 * the service's private file PanoramaSphere.imageFileName, then invalidates the sphere. image1
	 * to image6 select bundled drawables, and any other name starting with image leaves the bitmap
	 * null. Any path not starting with image is read as a file. A null bitmap falls back to
	 * image1.
	 */
	private void loadImage()
	{
		try{
			Bitmap bitmap	= null;
			if(this.imagePath.startsWith("image"))
			{
				if(this.imagePath.equals("image1"))
				{
					bitmap	= CoreUtils.loadBitmapResource(this.context,
							R.drawable.image1,
							this.imageWidth,
							this.imageHeight);
				}
				else if(this.imagePath.equals("image2"))
				{
					bitmap	= CoreUtils.loadBitmapResource(this.context,
							R.drawable.image2,
							this.imageWidth,
							this.imageHeight);
				}
				else if(this.imagePath.equals("image3"))
				{
					bitmap	= CoreUtils.loadBitmapResource(this.context,
							R.drawable.image3,
							this.imageWidth,
							this.imageHeight);
				}
				else if(this.imagePath.equals("image4"))
				{
					bitmap	= CoreUtils.loadBitmapResource(this.context,
							R.drawable.image4,
							this.imageWidth,
							this.imageHeight);
				}
				else if(this.imagePath.equals("image5"))
				{
					bitmap	= CoreUtils.loadBitmapResource(this.context,
							R.drawable.image5,
							this.imageWidth,
							this.imageHeight);
				}
				else if(this.imagePath.equals("image6"))
				{
					bitmap	= CoreUtils.loadBitmapResource(this.context,
							R.drawable.image6,
							this.imageWidth,
							this.imageHeight);
				}
			}
			else{
				bitmap	= CoreUtils.loadBitmapFile(this.imagePath, this.imageWidth,
						this.imageHeight);
			}
			if(bitmap == null)
			{
				bitmap	= CoreUtils.loadBitmapResource(this.context,
						R.drawable.image1,
						this.imageWidth,
						this.imageHeight);
			}
	        if(bitmap != null)
	        {
				try(final FileOutputStream out	= this.service.openFileOutput(
						PanoramaSphere.imageFileName, Context.MODE_PRIVATE))
				{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				}
	        }
		}
		catch(final Exception e)
		{
			// Ordinary errors are shown to the user as a message; running out of memory instead
			// requests a garbage collection and shows a resource alert.
			CoreUtils.showMessage(this.context, "Error loading image: "+ e.getMessage());
		}catch(final OutOfMemoryError e)
		{
			System.gc();
			CoreUtils.showMessageResource(this.context, R.string.memory_alert);
		}
		// This runs even after a failure, so the sphere is invalidated whatever happened above.
		if(this.tiles != null)
		{
			this.tiles.invalidate();
		}
    }
    
	@Override
    public final void onCreate(SurfaceHolder surfaceHolder)
	{
    	super.onCreate(surfaceHolder);
        // Without this call the engine would pass no touches on to the renderer.
        this.setTouchEventsEnabled(true);
    }

    @Override
    public final void onDestroy() 
    {
        super.onDestroy();
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (this.controller != null)
        {
           // State is saved only while the renderer exists. Clearing the reference afterwards
           // makes the null checks in onOffsetsChanged and onTouchEvent skip it.
           this.controller.saveState(this.prefs);
           this.controller = null;
        }
    }

    @Override
    public final void onOffsetsChanged(final float xOffset, final float yOffset, 
                                final float xOffsetStep, final float yOffsetStep, 
                                final int xPixelOffset, int yPixelOffset)
    {
         super.onOffsetsChanged(xOffset, yOffset, 
                          xOffsetStep, yOffsetStep, 
                          xPixelOffset, yPixelOffset);
         if (this.controller != null)
         {
            // The launcher's horizontal pixel offset is what drives scrollVertical.
            this.controller.scrollVertical(xPixelOffset);
         }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if(key.equals("image_path"))
        {
        	this.imagePath	= this.prefs.getString("image_path", "image1");
    		this.loadImage();
        }
        else if(key.equals("rotation_mode"))
        {
        	final String rotationMode	= this.prefs.getString("rotation_mode", "touch");
        	// Switching to sensors shows a battery warning before the gyro is enabled. The other
        	// two mode flags are then reset from the new value, as in the constructor.
        	if(rotationMode.equals("sensors"))
        	{
        		Toast.makeText(this.context,
        				this.service.getResources().getString(R.string.battery_alert),
        				Toast.LENGTH_LONG).show();
        		this.controller.setGyroEnabled(true);
        	}
        	else
        	{
        		this.controller.setGyroEnabled(false);
        	}
            this.controller.setDoubleTapReset(rotationMode.equals("touch"));
            this.controller.setVerticalScrollEnabled(rotationMode.equals("screen"));
        }
        else if(key.equals("multitouch_zoom"))
        {
        	this.controller.setPinchZoomEnabled(this.prefs.getBoolean("multitouch_zoom",
    				IPanoramaService.getDefaultMultitouchZoom()));
        }
        else if(key.equals("motion_blur"))
        {
        	this.controller.setBlurEnabled(this.prefs.getBoolean("motion_blur", false));
        }
        else if(key.equals("image_resolution"))
        {
        	this.imageResolution	= this.prefs.getString("image_resolution", "1024x512");
        	// Same mapping as the constructor: unlisted values keep 1024 by 512, and the image is
        	// reloaded at the new size.
        	this.imageWidth	= 1024;
        	this.imageHeight	= 512;
        	if(this.imageResolution.equals("512x256"))
        	{
        		this.imageWidth	= 512;
        		this.imageHeight	= 256;
        	}
        	else if(this.imageResolution.equals("1024x512"))
        	{
        		this.imageWidth	= 1024;
        		this.imageHeight	= 512;
        	}
        	else if(this.imageResolution.equals("2048x1024"))
        	{
        		this.imageWidth	= 2048;
        		this.imageHeight	= 1024;
        	}
    		this.loadImage();
        }
        else if(key.equals("grid_size"))
        {
        	// A grid size change only calls markInteracted; grid_size itself is parsed only in the
        	// constructor.
        	this.controller.markInteracted();
        }
    }
    
    @Override
    public final void onTouchEvent(final MotionEvent event)
    {
       super.onTouchEvent(event);
       if(this.controller != null)
       {
          // Each touch goes to the base engine first, then to the renderer if it still exists.
          this.controller.onTouchEvent(event);
       }
    }
}
