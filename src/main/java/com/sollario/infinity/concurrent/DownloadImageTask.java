/*
 * Fetches one image over the network on an AsyncTask worker thread and decodes it into a Bitmap,
 * which becomes the task result; any failure is printed and yields null.
 */
package com.sollario.infinity.concurrent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private String url;

    public DownloadImageTask(String url) {
    	this.url = url;
        
    }

    /**
     * The address comes from the constructor field, and the stream is closed in the finally block
     * even when decoding throws.
     */
    protected Bitmap doInBackground(String... urls) {
    	Bitmap bitmap = null;
    	try{
			URL urldisplay = new URL(url);
    		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=true;
			bfOptions.inPurgeable=true;
			bfOptions.inInputShareable=true;
            InputStream in = urldisplay.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in,null,bfOptions);
            } finally {
                in.close();
            }
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
        return bitmap;
    }

}
