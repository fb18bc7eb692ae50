/*
 * Decodes image streams at a reduced resolution close to a target view size. decodeFile first
 * reads only the image bounds and then the pixels. The pixels are subsampled by a power of two
 * chosen from the aspect-preserving fit that findBitmapSizeForView computes, but only when
 * scaleNeeded finds the image larger than the view in both dimensions.
 */
package com.elrolix.igshoutoutapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elrolix.igshoutoutapp.ds.Size;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BitmapUtils{

	/**
	 * Fits the bitmap inside the view while keeping its aspect ratio: a relatively wider bitmap
	 * takes the view width, any other takes the view height. Example: a 200x100 view (ratio 2.0)
	 * and an 800x600 bitmap (ratio 1.33) give 133x100.
	 */
	public static Size findBitmapSizeForView(Size viewSize, Size bitmapSize){
		float viewRatio = (float)viewSize.getWidth()/viewSize.getHeight();
		float bitmapRatio = (float)bitmapSize.getWidth()/bitmapSize.getHeight();
		if(bitmapRatio>=viewRatio){
			int width = viewSize.getWidth();
			int height = (int) (width/bitmapRatio);
			return new Size(width, height);
		} else {
			int height = viewSize.getHeight();
			int width = (int)(height * bitmapRatio);
			return new Size(width, height);
		}
	}
	
	public static Bitmap decodeFile(InputStream f, Size viewSize){
		// This guard also keeps findBitmapSizeForView from dividing by a zero view height.
		if( viewSize.getWidth()==0 || viewSize.getHeight()==0){
			return null;
		}
	    Bitmap b = null;
	    try {
	        // the stream is read twice, so it has to support reset
	        if( !f.markSupported())
	            f = new BufferedInputStream(f);
	        f.mark(Integer.MAX_VALUE);

	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inPurgeable = true;
	        o.inJustDecodeBounds = true;
	        
	        BitmapFactory.decodeStream(f,null,o);
	        
	        Size orgBitmapSize = new Size(o.outWidth, o.outHeight);
	        
	        Size bitmapSize = BitmapUtils.findBitmapSizeForView(viewSize, orgBitmapSize);
	        
	        
	        //Find the correct scale value. It should be the power of 2.
	        if( BitmapUtils.scaleNeeded(viewSize, orgBitmapSize)){
		        final int REQUIRED_WIDTH = bitmapSize.getWidth();
		        final int REQUIRED_HEIGHT = bitmapSize.getHeight();
		        int scale=1;
		        // Doubles scale while one more halving would still cover the fitted size. For
		        // 800x600 fitted to 133x100, scale goes 1, 2, 4 and stops because 800/4/2=100 is
		        // below 133, so the image decodes at 200x150.
		        while(o.outWidth/scale/2>=REQUIRED_WIDTH && o.outHeight/scale/2>=REQUIRED_HEIGHT) 
		            scale*=2;
		
		        //Decode with inSampleSize
		        BitmapFactory.Options o2 = new BitmapFactory.Options();
		        o2.inSampleSize = scale;
		        o2.inPurgeable = true;

		        f.reset();
		        b = BitmapFactory.decodeStream(f, null, o2);
	        } else {
	        	f.reset();
		        b = BitmapFactory.decodeStream(f);
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    } catch (OutOfMemoryError e) {
	    	Log.e("Error", "bitmap utils");
	    	e.printStackTrace();
			System.gc();
	    }
	    // Null after any caught exception or out-of-memory error.
	    return b;
	}
	
	private static boolean scaleNeeded(Size viewSize, Size bitmapSize){
		boolean ret = false;

		if( viewSize.getHeight()<bitmapSize.getHeight() &&
			viewSize.getWidth()<bitmapSize.getWidth()){
			ret = true;
		}
		return ret;
	}
	
}
