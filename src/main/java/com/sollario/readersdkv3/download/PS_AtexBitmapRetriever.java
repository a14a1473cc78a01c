/*
 * Downloads a URL once into the app cache and reports the file path to a listener. doInBackground
 * names the cache file after the URL with its dots and slashes removed plus the given extension.
 * It reuses an existing file without any network call and otherwise streams the response into it.
 * onPostExecute then calls finished with the path, or cancelled when any step failed, and drops
 * the listener.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_AtexBitmapRetriever extends AsyncTask<Object, Integer, String>{
	private String urlStr;
	private String fileExt;
	private AtexBitmapRetrieverListener listener;
	private Context context;
	
	public PS_AtexBitmapRetriever(Context context, String urlStr, String fileExt, AtexBitmapRetrieverListener listener){
		this.context = context;
		this.urlStr = urlStr;
		this.listener = listener;
		this.fileExt = fileExt;
	}
	
	private static String normalizeUrl(String url) {
		String normalized = url;
		
		normalized = normalized.replace(".", "");
		normalized = normalized.replace("/", "");
	
		return normalized;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String filePath = context.getCacheDir() + "/" +  normalizeUrl(urlStr) + "." + fileExt;
		File fileLoc = new File(filePath);
		// A file already present counts as a finished download, even one left by an earlier run.
		if(!fileLoc.exists())
		{
			try {
			    URL url = new URL(urlStr);
			    HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			    ucon.setRequestMethod("GET");
			    ucon.connect();
			    
			    InputStream is = ucon.getInputStream();
			    try {
				    OutputStream os = new FileOutputStream(fileLoc);
				    
				    // A copy that fails leaves no file in the cache and returns no path
				    try {
					    try {
						    final byte[] buffer = new byte[1024];
						    int read;
			
						    // Copies in 1024-byte chunks until read returns -1 at end of stream.
						    while ((read = is.read(buffer)) != -1) {
						        os.write(buffer, 0, read);
						    }
			
						    os.flush();
					    }
					    finally {
					    	os.close();
					    }
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	fileLoc.delete();
				    	return null;
				    }
			    }
			    finally {
			    	// Closes the network stream even when the copy fails and returns early.
			    	is.close();
			    }
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return filePath;
	}

	@Override
	protected void onPostExecute(String filePath) {
		super.onPostExecute(filePath);
		if (filePath != null)
		{
			if (listener != null)
				listener.finished(filePath);
		}
		else
		{
			if (listener != null)
				listener.cancelled();
		}
		
		// Cleared so the listener is called at most once and is not kept referenced after the task
		// ends.
		listener = null;
	}
	
	public interface AtexBitmapRetrieverListener{
		void finished(String filePath);
		void cancelled();
	}
}
