package com.sollario.infinity.concurrent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private String url;

    public DownloadImageTask(String url) {
    	this.url = url;
        
    }

    protected Bitmap doInBackground(String... urls) {
    	Bitmap mIcon11 = null;
    	try{
			URL urldisplay = new URL(url);
    		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=true;
			bfOptions.inPurgeable=true;
			bfOptions.inInputShareable=true;
            mIcon11 = BitmapFactory.decodeStream(urldisplay.openConnection().getInputStream(),null,bfOptions);
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
        return mIcon11;
    }

}
