/*
 * Reads a raw resource into one string on an AsyncTask worker thread and reports the outcome to a
 * listener on the UI thread. doInBackground returns the text, or an empty string on any exception,
 * and onPostExecute chooses the listener callback from that value.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PS_ResourceRetriever extends AsyncTask<Object, Integer, String>{
	
	private ResourceRetrieverListener listener;

    private Context context;
    private Resources res;
    private int resourceID;

    public PS_ResourceRetriever(Context context, Resources res, int resourceID, ResourceRetrieverListener listener) {
		this.context = context;
        this.res = res;
        this.resourceID = resourceID;
		this.listener=listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
            InputStream input = res.openRawResource(resourceID);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators and none are added back, so a resource holding
            // "a\nb" is returned as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            input.close();

            return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
		
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An empty resource cannot be told apart from a read failure, because both produce "" and
		// reach failed().
		if(!result.isEmpty())
			listener.finished(result);
		else
			listener.failed();
		// The listener gets exactly one callback, and the reference is then dropped.
		listener = null;
	}
	
	public interface ResourceRetrieverListener
	{
		public void finished(String result);
		public void failed();
	}
	

}
