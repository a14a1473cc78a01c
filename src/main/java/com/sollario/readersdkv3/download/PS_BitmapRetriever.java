/*
 * Fetches an image URL on a background thread, decodes it into a Bitmap and hands it to a listener
 * in onPostExecute. Any URL, connection or decode failure yields null, which the listener receives
 * as cancelled.
 */
package com.sollario.readersdkv3.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_BitmapRetriever extends AsyncTask<Object, Integer, Bitmap>{
	private String urlStr;
	private BitmapRetrieverListener listener;
	
	public PS_BitmapRetriever(String urlStr, BitmapRetrieverListener listener){
		this.urlStr = urlStr;
		this.listener = listener;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		try {
			
		    URL url = new URL(urlStr);
		    HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
		    ucon.setRequestMethod("GET");
		    ucon.connect();
		    
		    InputStream is = ucon.getInputStream();
		    
		    // Dithering is off; the purgeable and input-shareable flags ask the decoder for pixel
		    // memory that the system may reclaim.
		    BitmapFactory.Options bfOptions=new BitmapFactory.Options();
            bfOptions.inDither=false;
            bfOptions.inPurgeable=true;
            bfOptions.inInputShareable=true;
		    
		    // The decoded bitmap is delivered to the listener on the UI thread, in onPostExecute
		    if (is != null && listener != null)
		    {
		    	return BitmapFactory.decodeStream(is, null, bfOptions);
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached on any caught exception, or when the stream or listener is null, so
		// onPostExecute sees a null result and nothing is decoded without a listener.
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (listener != null)
		{
			if (result != null)
				listener.finished(result);
			else
				listener.cancelled();
		}
		
		// Cleared so the listener is called at most once.
		listener = null;
	}
	
	public interface BitmapRetrieverListener{
		void finished(Bitmap image);
		void cancelled();
	}
}
