/*
 * Posts a form-urlencoded string to a URL on a background thread and reports the outcome to an
 * optional listener. Callers set urlServer, encodedString and completionListener before execute;
 * doInBackground ignores its arguments and reads these fields. The listener gets the status text
 * from the background thread and the boolean result on the UI thread, after which encodedString is
 * cleared.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;
import android.util.Log;

import com.sollario.infinity.components.Listeners;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FormPostTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Held as a field so onCancelled can disconnect a request that is still open.
	 */
	protected HttpURLConnection urlConnection;
    protected final static String TAG = "FormPostTask";
    public String urlServer;
    public String encodedString;
    public Listeners.UploadCompletionListener completionListener;

    protected Boolean doInBackground(String... params) {
        boolean success = false;
        try {
            URL urlToRequest = new URL(urlServer);
            urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            // With no body set, no request is sent and the task returns false.
            if(encodedString != null){
                Log.d(TAG, "Attempting to post to: "+urlServer);                
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // The declared length comes from getBytes in the platform default charset, which
                // PrintWriter also uses here, so the declared and written byte counts agree.
                urlConnection.setFixedLengthStreamingMode(encodedString.getBytes().length);                                        
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(encodedString);
                out.close();                
                // Reading the response code completes the request and waits for the server's
                // answer.
                int status = urlConnection.getResponseCode();
                if(completionListener != null){
                    completionListener.uploadResponse("Status code: "+status);
                }
                // Only 200 counts as success; any other code, including other 2xx codes, returns
                // false.
                if(status == 200){
                    success = true;
                } else {
                    Log.e(TAG, "Error - "+status);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return success;
    }
    @Override
    protected void onCancelled(Boolean result) {
    	super.onCancelled(result);
    	try {
            if (urlConnection != null) {
            	urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();        
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	super.onPostExecute(result);
    	if (completionListener != null) {
    		completionListener.finished(result);
    	}
        encodedString = null;
    }
}
