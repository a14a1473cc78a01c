/*
 * Parses a JSON response string, passed as the first execute argument, into a list of PS_Edition
 * objects on a worker thread. The list is both returned and handed to the optional
 * editionsListener. That listener must be set before execute, and its callbacks run on the worker
 * thread, not the UI thread.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditionsParserTask extends AsyncTask<String, Void, ArrayList<PS_Edition>>{
	public Listeners.EditionsListener editionsListener;
	@Override
    protected ArrayList<PS_Edition> doInBackground(String... params) {
    	ArrayList<PS_Edition> result = null;
    	try{
            result = new ArrayList<PS_Edition>();
    		String content = params[0];
			JSONObject wrapper = new JSONObject(content);
			// A missing or non-array Data entry leaves the list empty, so complete still runs with
			// zero editions.
			JSONArray editions = wrapper.optJSONArray("Data");
			if(editions != null){
				int len = editions.length();
				if(len > 0){
					for(int n=0;n<len;++n){
						JSONObject editionObject = editions.getJSONObject(n);
						PS_Edition edition = new PS_Edition();
						// optString yields an empty string for any absent key, so missing fields
						// never throw.
						edition.date = editionObject.optString("editiondate");
						edition.editionguid = editionObject.optString("editionguid");
						edition.name = editionObject.optString("editionname");
						edition.pages = editionObject.optString("pagecount");
						edition.pubguid = editionObject.optString("publicationguid");
						edition.pubName = editionObject.optString("publicationname");
						edition.url = editionObject.optString("imageurl");
						result.add(edition);
					}
				}
			}						
			if(editionsListener != null){
				editionsListener.complete(result);
			}
    	} catch(Exception ex){
    		ex.printStackTrace();
    		if(editionsListener != null){
				editionsListener.failed();
			}
    		result = null;
    	}    	    	
    	return result;		
    }	
}
