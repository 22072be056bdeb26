/*
 * Builds a sphere of radius 10 as two triangle meshes, split at azimuth 180 degrees, and draws a
 * panorama image over them as two textures: the left half of the bitmap on azimuths 0 to 180 and
 * the right half on 180 to 360. The constructor builds the mesh for the given grid level. draw
 * must run with a live GL context; whenever the dirty flag is set (at first and after invalidate)
 * it reloads the textures from the private image file, then draws both halves. Memory failures are
 * reported by posting a handler message whose what is the memory_alert string id. Every draw also
 * rereads the grid_size preference and rebuilds the mesh when it no longer matches.
 */
package berserker.android.livewallpapers.panoramalib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Handler;

import berserker.android.livewallpapers.panoramalite.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Textured sphere mesh split into two halves
 */
public final class PanoramaSphere
{
	// Context
	private Context context;
	
	// Preferences
	private SharedPreferences prefs;
	
	// Handler
	private Handler handler;
	
	// Grid level
	private int gridLevel;
	
	// First faces list
	private FloatBuffer vertexPos1;
	private FloatBuffer texCoord1;
	/**
	 * Indices count from 0 within this half's own vertex buffer, so each half is drawn with its
	 * own pointers and index list.
	 */
	private ShortBuffer indices1;
	
	// Second faces list
	private FloatBuffer vertexPos2;
	private FloatBuffer texCoord2;
	private ShortBuffer indices2;
	
	// Count of elements
	private int indexCount;
	
	// Textures
	private int[] textures;
	
	// Force textures reload?
	private boolean dirty;
	
	// Image filename
	public static String imageFileName = "image";
	
	/**
	 * Constructor
	 */
	public PanoramaSphere(Context context,
						  SharedPreferences prefs,
						  Handler handler,
						  int gridLevel
						  )
	{
		// Save parameters
		this.context = context;
		this.prefs = prefs;
		this.handler = handler;
		
		// Initialize data
		textures = null;
		// Starting dirty makes the first draw call load the textures.
		dirty = true;
		indexCount = 0;
		
		// Build mesh
		buildMesh(gridLevel);
	}
	
	/**
	 * Build mesh
	 */
	private void buildMesh(
						   int gridLevel
						   )
	{
		// Save current grid level;
		this.gridLevel = gridLevel;
		
		// Grid step in degrees
		int step = 20;
		// Levels 0, 1 and 2 give steps of 20, 10 and 5 degrees; any other level keeps the step at
		// 20.
		switch(gridLevel)
		{
			case 0:
				step = 20;
				break;
			case 1:
				step = 10;
				break;
			case 2:
				step = 5;
				break;
			default:
				break;
		}
		
		// Calculate arrays sizes
		int count = (360 / step) * (180 / step);
		// count is the number of quads on the whole sphere, and each half gets count / 2 of them,
		// so the arrays are filled exactly. For step 20: count = 18 * 9 = 162, so each half holds
		// 81 quads, 81 * 12 = 972 = 6 * 162 floats, 81 * 8 = 648 texture floats and 81 * 6 = 486
		// indices. For step 5 a half has 1296 quads and 5184 vertices, which still fits a short
		// index.
		int vertexCount = 2 * 3 * count;
		int texCount = 2 * 2 * count;
		indexCount = 3 * count;
		
		// Geometry data for first half
		float[] vertices1 = new float[vertexCount];
		float[] texCoord1 = new float[texCount];
		short[] indices1 = new short[indexCount];
		
		// Geometry data for second half
		float[] vertices2 = new float[vertexCount];
		float[] texCoord2 = new float[texCount];
		short[] indices2 = new short[indexCount];
		
		// Calculate geometry data
		int vcount1 = 0;
		int tcount1 = 0;
		int icount1 = 0;
		
		int vcount2 = 0;
		int tcount2 = 0;
		int icount2 = 0;
		
		// i is the polar angle from +z and j is the azimuth. Each cell emits four vertices (i,j),
		// (i,j+step), (i+step,j) and (i+step,j+step) at x = 10 sin j sin i, y = 10 cos j sin i, z
		// = 10 cos i, with no sharing between cells.
		for(int i = 0; i <= 180 - step; i += step)
			for (int j = 0; j <= 360 - step; j += step)
			{
				// Cells starting below azimuth 180 go to the first half, the rest to the second;
				// 180 is a multiple of every step, so no cell straddles the seam.
				if(j < 180)
				{					
					// First half	
					vertices1[vcount1++] = (float)(Math.sin(Math.toRadians(j)) * 
										   		   Math.sin(Math.toRadians(i))) * 10f;
					vertices1[vcount1++] = (float)(Math.cos(Math.toRadians(j)) * 
						     			   		   Math.sin(Math.toRadians(i))) * 10f;
					vertices1[vcount1++] = (float)Math.cos(Math.toRadians(i)) * 10f;
					// u runs 0 to 1 across the half's 180 degrees of azimuth and v runs 0 to 1
					// from the +z pole to the -z pole, so each half maps onto a whole texture.
					texCoord1[tcount1++] = (float)j / 180f;
					texCoord1[tcount1++] = (float)i / 180f;
					
					vertices1[vcount1++] = (float)(Math.sin(Math.toRadians(j + step)) * 
						   	           		   		Math.sin(Math.toRadians(i))) * 10f;
					vertices1[vcount1++] = (float)(Math.cos(Math.toRadians(j + step)) * 
							           		   		Math.sin(Math.toRadians(i))) * 10f;
					vertices1[vcount1++] = (float)Math.cos(Math.toRadians(i)) * 10f;
					texCoord1[tcount1++] = (float)(j + step) / 180f;
					texCoord1[tcount1++] = (float)i / 180f;
						
					vertices1[vcount1++] = (float)(Math.sin(Math.toRadians(j)) * 
					    		   				   Math.sin(Math.toRadians(i + step))) * 10f;
					vertices1[vcount1++] = (float)(Math.cos(Math.toRadians(j)) * 
							    	   		   Math.sin(Math.toRadians(i + step))) * 10f;
					vertices1[vcount1++] = (float)Math.cos(Math.toRadians(i + step)) * 10f;
					texCoord1[tcount1++] = (float)j / 180f;
					texCoord1[tcount1++] = (float)(i + step) / 180f;
					
					vertices1[vcount1++] = (float)(Math.sin(Math.toRadians(j + step)) * 
					 	                           Math.sin(Math.toRadians(i + step))) * 10f;
					vertices1[vcount1++] = (float)(Math.cos(Math.toRadians(j + step)) * 
							                       Math.sin(Math.toRadians(i + step))) * 10f;
					vertices1[vcount1++] = (float)Math.cos(Math.toRadians(i + step)) * 10f;
					texCoord1[tcount1++] = (float)(j + step) / 180f;
					texCoord1[tcount1++] = (float)(i + step) / 180f;
					
					// After a cell, vcount / 3 is one past its fourth vertex, so the offsets 3, 9,
					// 6 and 12 pick the fourth, second, third and first vertex. For the first
					// cell, vcount = 12 gives the triangles 3,1,2 and 2,1,0.
					indices1[icount1++] = (short)((vcount1 - 3) / 3);
					indices1[icount1++] = (short)((vcount1 - 9) / 3);
					indices1[icount1++] = (short)((vcount1 - 6) / 3);
					
					indices1[icount1++] = (short)((vcount1 - 6) / 3);
					indices1[icount1++] = (short)((vcount1 - 9) / 3);
					indices1[icount1++] = (short)((vcount1 - 12) / 3);
				}
				else
				{
					// Second half
					vertices2[vcount2++] = (float)(Math.sin(Math.toRadians(j)) * 
					   		  		   			   Math.sin(Math.toRadians(i))) * 10f;
					vertices2[vcount2++] = (float)(Math.cos(Math.toRadians(j)) * 
					     			   		   		Math.sin(Math.toRadians(i))) * 10f;
					vertices2[vcount2++] = (float)Math.cos(Math.toRadians(i)) * 10f;
					// Subtracting 180 shifts azimuths 180 to 360 into the same 0 to 1 u range that
					// the second texture covers.
					texCoord2[tcount2++] = (float)(j - 180) / 180f;
					texCoord2[tcount2++] = (float)i / 180f;
					
					vertices2[vcount2++] = (float)(Math.sin(Math.toRadians(j + step)) * 
							           			    Math.sin(Math.toRadians(i))) * 10f;
					vertices2[vcount2++] = (float)(Math.cos(Math.toRadians(j + step)) * 
									                Math.sin(Math.toRadians(i))) * 10f;
					vertices2[vcount2++] = (float)Math.cos(Math.toRadians(i)) * 10f;
					texCoord2[tcount2++] = (float)(j - 180 + step) / 180f;
					texCoord2[tcount2++] = (float)i / 180f;
					
					vertices2[vcount2++] = (float)(Math.sin(Math.toRadians(j)) * 
					    		   				   	 Math.sin(Math.toRadians(i + step))) * 10f;
					vertices2[vcount2++] = (float)(Math.cos(Math.toRadians(j)) * 
								    	   		 	  Math.sin(Math.toRadians(i + step))) * 10f;
					vertices2[vcount2++] = (float)Math.cos(Math.toRadians(i + step)) * 10f;
					texCoord2[tcount2++] = (float)(j - 180) / 180f;
					texCoord2[tcount2++] = (float)(i + step) / 180f;
					
					vertices2[vcount2++] = (float)(Math.sin(Math.toRadians(j + step)) * 
					 	                           Math.sin(Math.toRadians(i + step))) * 10f;
					vertices2[vcount2++] = (float)(Math.cos(Math.toRadians(j + step)) * 
							                       Math.sin(Math.toRadians(i + step))) * 10f;
					vertices2[vcount2++] = (float)Math.cos(Math.toRadians(i + step)) * 10f;
					texCoord2[tcount2++] = (float)(j - 180 + step) / 180f;
					texCoord2[tcount2++] = (float)(i + step) / 180f;
					
					indices2[icount2++] = (short)((vcount2 - 3) / 3);
					indices2[icount2++] = (short)((vcount2 - 9) / 3);
					indices2[icount2++] = (short)((vcount2 - 6) / 3);
					
					indices2[icount2++] = (short)((vcount2 - 6) / 3);
					indices2[icount2++] = (short)((vcount2 - 9) / 3);
					indices2[icount2++] = (short)((vcount2 - 12) / 3);
				}
			}
		
		// Allocate memory for buffers
		
		// Vertex buffer for first half
		ByteBuffer buff1 = ByteBuffer.allocateDirect(vertices1.length * 4);
		// GL reads these direct buffers as raw memory, so they must use the platform's byte order.
		buff1.order(ByteOrder.nativeOrder());
		vertexPos1 = buff1.asFloatBuffer();
		vertexPos1.put(vertices1);
		// Rewinding after put makes GL read from the first element rather than from the end of the
		// written data.
		vertexPos1.position(0);
		buff1.clear();
		
		// Texture coordinates buffer for first half
		ByteBuffer buff2 = ByteBuffer.allocateDirect(texCoord1.length * 4);
		buff2.order(ByteOrder.nativeOrder());
		this.texCoord1 = buff2.asFloatBuffer();
		this.texCoord1.put(texCoord1);
		this.texCoord1.position(0);
		buff2.clear();
		
		// Indices buffer for first half
		ByteBuffer buff3 = ByteBuffer.allocateDirect(indices1.length * 4);
		buff3.order(ByteOrder.nativeOrder());
		this.indices1 = buff3.asShortBuffer();
		this.indices1.put(indices1);
		this.indices1.position(0);
		buff3.clear();
		
		// Vertex buffer for second half
		buff1 = ByteBuffer.allocateDirect(vertices2.length * 4);
		buff1.order(ByteOrder.nativeOrder());
		vertexPos2 = buff1.asFloatBuffer();
		vertexPos2.put(vertices2);
		vertexPos2.position(0);
		buff1.clear();
		
		// Texture coordinates buffer for second half
		buff2 = ByteBuffer.allocateDirect(texCoord2.length * 4);
		buff2.order(ByteOrder.nativeOrder());
		this.texCoord2 = buff2.asFloatBuffer();
		this.texCoord2.put(texCoord2);
		this.texCoord2.position(0);
		buff2.clear();
		
		// Indices buffer for second half
		buff3 = ByteBuffer.allocateDirect(indices2.length * 4);
		buff3.order(ByteOrder.nativeOrder());
		this.indices2 = buff3.asShortBuffer();
		this.indices2.put(indices2);
		this.indices2.position(0);
		buff3.clear();
	}
	
	/**
	 * Load panorama image from the private image file
	 */
	private Bitmap loadBitmap()
	{
		FileInputStream s = null;

		try
		{
			// Open the input stream and decode the bitmap
			s = context.openFileInput(imageFileName);
			// decodeStream returns null if the file cannot be decoded, which draw treats like a
			// missing image.
			return BitmapFactory.decodeStream(s);
		}
		catch(FileNotFoundException e)
		{		
			// Image file missing, fall back to default image
			SharedPreferences.Editor editor = prefs.edit();
			// A missing file resets the image_path preference to image1 and yields no bitmap, so
			// this draw produces no textures.
			editor.putString("image_path",
							 "image1");
			editor.commit();
			return null;
		}
		catch(OutOfMemoryError e)
		{			
			//collect garbage
			System.gc();
			
			// Send message to handler for show warning toast
			handler.sendMessage(
								handler.obtainMessage(
													  R.string.memory_alert
													  )
								);
			// On memory exhaustion the handler is asked to show the memory alert and no bitmap is
			// returned.
			return null;
		}
		finally
		{
			// The stream is closed on every path, including the early returns; a close failure is
			// ignored.
			if(null != s)
			try
			{	
				s.close();
			}
			catch(IOException e)
			{
			}
		}
	}
	
	/**
	 * Reload textures on next drawing update
	 */
	public void invalidate()
	{
		// Only sets the flag; the textures are rebuilt on the next draw call, which runs with the
		// GL context.
		dirty = true;
	}
	
	/**
	 * Draw object
	 */
	public void draw(GL10 gl)
	{
		// Force reload of textures
		if(dirty)
		{
			// The flag is cleared before loading, so a failed load is not retried until invalidate
			// is called again; meanwhile textures stays null and nothing is drawn.
			dirty = false;
			
			// Delete old textures
			if(null != textures)
			{
				// The old texture names are freed before new ones are generated, so repeated
				// reloads do not leak GL textures.
				gl.glDeleteTextures(2, textures, 0);
				textures = null;
			}
			
			// Get texture
			Bitmap pb = loadBitmap();
			
			Bitmap v1 = null;
			Bitmap v2 = null;
			
			if(null != pb)
			{
				// Create bitmap for sides
				int attempts = 2;
				// Splitting gets two tries with a garbage collection between them; a partially
				// created left half is recycled before the retry.
				while(attempts > 0)
				{
					attempts--;

					try
					{
						// Each half is width / 2 wide, so for an odd width such as 1001 the halves
						// cover columns 0 to 499 and 500 to 999, and the last column is dropped.
						v1 = Bitmap.createBitmap(pb, 0, 0, pb.getWidth() / 2, pb.getHeight());
						v2 = Bitmap.createBitmap(pb, pb.getWidth() / 2, 0, pb.getWidth() / 2, pb.getHeight());
						break;
					}
					catch(OutOfMemoryError e)
					{
						if(v1 != null)
						{
							v1.recycle();
							v1 = null;
						}
						
						System.gc();
						
						// The memory alert is posted only after the second failure; v1 and v2 then
						// stay null, so no textures are created.
						if(attempts == 0)
							handler.sendMessage(
									handler.obtainMessage(
											R.string.memory_alert
									)
							);
					}
				}
				
				// Delete original bitmap
				pb.recycle();
			}				
			
			// Both halves must exist, because textures[0] is drawn on the first mesh half and
			// textures[1] on the second.
			if(v1 != null && v2 != null)
			{
				// Generate new IDs
				textures = new int[2];
				textures[0] = -1;
				textures[1] = -1;
				// glGenTextures overwrites both -1 placeholders with new texture names.
				gl.glGenTextures(
								 2, 
								 textures, 
								 0
								 );
	
				// Bind first texture
				gl.glBindTexture(
								 GL10.GL_TEXTURE_2D, 
								 textures[0]
								 );
				// Linear filtering smooths the scaled image, and clamping to the edge keeps texels
				// from the opposite edge from bleeding into the seams between halves.
				gl.glTexParameterf(
								   GL10.GL_TEXTURE_2D, 
								   GL10.GL_TEXTURE_MIN_FILTER, 
								   GL10.GL_LINEAR
								   );
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_MAG_FILTER, 
						   GL10.GL_LINEAR
						   );
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_WRAP_S, 
						   GL10.GL_CLAMP_TO_EDGE
						   );
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_WRAP_T, 
						   GL10.GL_CLAMP_TO_EDGE
						   );
				   // GLUtils.texImage2D uploads the bitmap into the texture bound at that moment,
				   // so each upload must follow its own bind.
				   GLUtils.texImage2D(
						   GL10.GL_TEXTURE_2D, 
						   0, 
						   v1, 
						   0
						   );
				   
				   // Not used any more, recycle
				   v1.recycle();
				   
				   // Bind second texture
				   gl.glBindTexture(
						GL10.GL_TEXTURE_2D, 
						textures[1]
						);	
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_MIN_FILTER, 
						   GL10.GL_LINEAR
						   );
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_MAG_FILTER, 
						   GL10.GL_LINEAR
						   );
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_WRAP_S, 
						   GL10.GL_CLAMP_TO_EDGE
						   );
				   gl.glTexParameterf(
						   GL10.GL_TEXTURE_2D, 
						   GL10.GL_TEXTURE_WRAP_T, 
						   GL10.GL_CLAMP_TO_EDGE
						   );
				   GLUtils.texImage2D(
						   GL10.GL_TEXTURE_2D, 
						   0, 
						   v2, 
						   0
						   );   
				   
				   // Not used any more, recycle
				   v2.recycle();
			}
		}
		
		// Draw
		if(null != textures)
		{
			// Check grid
			int level = Integer.parseInt(
					prefs.getString(
							"grid_size",
							"1"
					)
			);
			// Comparing with the stored gridLevel means the mesh is rebuilt only on the frame
			// after the preference changes, not on every frame.
			if(gridLevel != level)
				buildMesh(level);
			
			// Set faces info
			gl.glFrontFace(GL10.GL_CCW);        
			
			// Draw first half
			gl.glBindTexture(
							 GL10.GL_TEXTURE_2D, 
							 textures[0]
							 );
			// The vertex and texture coordinate pointers are swapped along with the bound texture,
			// because each half has its own buffers.
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexPos1);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoord1);
			// Both halves have the same number of indices, so the single indexCount serves both
			// draw calls.
			gl.glDrawElements(
							  GL10.GL_TRIANGLES, 
							  indexCount,
							  GL10.GL_UNSIGNED_SHORT, 
							  indices1
							  );
			
			// Draw second half
			gl.glBindTexture(
					 GL10.GL_TEXTURE_2D, 
					 textures[1]
					 );
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexPos2);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoord2);
			gl.glDrawElements(
							  GL10.GL_TRIANGLES, 
							  indexCount,
							  GL10.GL_UNSIGNED_SHORT, 
							  indices2
							  );
		}
	}	
}
