/*
 * Decodes an image with Volley's ImageRequest, then overrides the cache lifetime of the parsed
 * entry using substrings of the request URL. The optional cacheListener receives the adjusted
 * entry and the URL.
 */
package com.sollario.infinity.components.downloads.customrequest;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.components.Listeners;

public class CustomImageRequest extends ImageRequest {
	/**
	 * Public and unset by the constructor, so it must be assigned before the response is parsed to
	 * be called.
	 */
	public Listeners.CacheListener cacheListener;
	
	public CustomImageRequest(String url, Response.Listener<Bitmap> listener,
			int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener) {
		super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
	}

	/** Sets the cache expiry of the image depending on its URL. */
	@Override
	protected Response<Bitmap> parseNetworkResponse(
			final NetworkResponse nr) {
		Response<Bitmap> response = super.parseNetworkResponse(nr);
    	Cache.Entry cache = response.cacheEntry;
    	
    	String url = getUrl();
    	long saveTime = System.currentTimeMillis();
    	//Edition images keep a day with an eid, an hour without; everything else a week
    	if (url.contains("http://edition.reader.example/get_image.aspx")) {
    		// The check is a plain substring test. A URL with "eid" anywhere in it, for example,
    		// gets now + 86,400,000 ms.
    		if (url.contains("eid")) {
		    	saveTime += DateUtils.DAY_IN_MILLIS;
    		}
    		else {
		    	saveTime += DateUtils.HOUR_IN_MILLIS;
    		}
    	}
    	else {
	    	saveTime += DateUtils.WEEK_IN_MILLIS;
    	}
    	
    	if (cache != null) {
	    	// Both TTLs are equal, so the entry needs a refresh at the same moment it expires.
	    	cache.softTtl = saveTime;
	    	cache.ttl = saveTime;
    	}
    	else {
    		Log.e("ImageRequest", "Cache unavailable"); 
    	}
    	
    	if (cacheListener != null) {
    		// The cache entry may be null here, since it is passed on even when no entry exists.
    		cacheListener.cacheEntry(cache, url);
    	}
    	
    	return response;
	}
}
