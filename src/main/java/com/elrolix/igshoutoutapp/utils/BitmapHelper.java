/*
 * Downloads an image from a URL on an AsyncTask worker thread, decodes it scaled toward a target
 * size through BitmapUtils.decodeFile, and hands the result to a listener on the UI thread.
 * Constructing the object is enough to start the download; there is no separate start call.
 */
package com.elrolix.igshoutoutapp.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elrolix.igshoutoutapp.ds.Size;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapHelper {
	
	ImageGetListener mListener;

	public BitmapHelper( String url, Size size, ImageGetListener listener){
		mListener = listener;
		new DownloadTask(size).execute(url);
	}
	
	public static abstract class ImageGetListener{
		protected abstract void imageDownloaded(Bitmap bitmap);
		protected abstract void imageFailedToDownload();
	}
	
	public class DownloadTask extends AsyncTask<String, Void, Bitmap>{
		
		Size mSize;

		public DownloadTask( Size size){
			super();
			mSize = size;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			try {
				InputStream in = new URL(params[0]).openStream();
				bmp = BitmapUtils.decodeFile(in, mSize);
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap covers a malformed URL, an I/O error, a zero width or height in the
			// target size, and a decode failure; each of these reaches imageFailedToDownload.
			if( result==null )
				mListener.imageFailedToDownload();
			else
				mListener.imageDownloaded(result);
		}
		
	}
	
}
