/*
 * Sends a GET to the URL given as the first parameter on a background thread and passes the HTTP
 * status code, as a string, to the completion listener. Any exception produces "error", which
 * becomes cancelled().
 */
package com.sollario.readersdkv3.download;

import android.os.AsyncTask;

import com.sollario.httputils.PS_HttpRetriever;

import java.net.HttpURLConnection;
import java.net.URL;

public class PS_Pingler extends AsyncTask<String, Integer, String> {
	
	private PS_HttpRetriever.HttpRetrieverListener listener;
	
	public PS_Pingler() {
	}
	
	public void setCompletionListener(PS_HttpRetriever.HttpRetrieverListener httpRetrieverListener)
	{
		listener = httpRetrieverListener;
	}
	
	@Override
	protected String doInBackground(String... params) {
        HttpURLConnection httpURLConnection = null;
        
		try {
			URL siteURL = new URL(params[0]);

            httpURLConnection = (HttpURLConnection) siteURL.openConnection();

            httpURLConnection.setRequestMethod("GET");
            
            httpURLConnection.connect();

            //Grab the response code
            int respCode = httpURLConnection.getResponseCode();
		    return Integer.toString(respCode);
		} catch (Exception e) { }
		return "error";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(listener != null){
			// Every status code, including 404 or 500, goes to finished(); only an exception
			// reaches cancelled().
			if(result.equalsIgnoreCase("error")){
				listener.cancelled();
			}else{
				listener.finished(result);
			}
		}
	}

}
