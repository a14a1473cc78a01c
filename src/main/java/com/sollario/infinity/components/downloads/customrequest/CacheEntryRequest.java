package com.sollario.infinity.components.downloads.customrequest;

import android.text.format.DateUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * This request delivers the parsed Cache.Entry instead of the body. Errors go to onErrorSFResponse
 * with the request itself, so it can be queued again.
 */
public class CacheEntryRequest extends Request<byte[]> {
    /** Current urlString being requested. **/
    private String mUrl;
    /** Listener to notify when the urlString is downloaded. */
    private CacheEntrySuccessListener mSuccess;
    private CacheEntryFailureListener mFailure;
    private Cache.Entry mCacheEntry;

    /** Creates a new GET request with the given listeners. **/
    public CacheEntryRequest(String urlString, CacheEntrySuccessListener success, CacheEntryFailureListener failure) {
        this(Method.GET, urlString, success, failure);
    }

    /**  Creates a new request with the given method and listeners. **/
    public CacheEntryRequest(int method, String urlString, CacheEntrySuccessListener success, CacheEntryFailureListener failure) {
        // The failure listener is also Volley's ErrorListener. deliverError is overridden, so
        // onErrorResponse is never called from here.
        super(method, urlString, failure);
        this.mUrl = urlString;
        this.mSuccess = success;
        this.mFailure = failure;
    }

    /**
     * Passes the parsed cache entry to the success listener
     */
    @Override
    protected void deliverResponse(byte[] response) {
    	if (mSuccess != null) {
    		mSuccess.onSuccess(mUrl, mCacheEntry);
    	}
 	}

    @Override
    protected Response<byte[]> parseNetworkResponse(final NetworkResponse nr) {
    	// parseCacheHeaders can return null, for example on no-store. The success listener then
    	// receives a null entry.
    	Response<byte[]> response = Response.success(nr.data, HttpHeaderParser.parseCacheHeaders(nr));
    	
    	// Keep the downloaded entry for a week
    	mCacheEntry = response.cacheEntry;
    	if (mCacheEntry != null) {
	    	// Server headers are overridden: both TTLs become now + 604,800,000 ms, so the entry
	    	// stays fresh for seven days.
	    	mCacheEntry.softTtl = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
	    	mCacheEntry.ttl = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
    	}
    	
    	return response;
    }
    
	@Override
	public void deliverError(VolleyError error) {
    	if (mFailure != null) {
    		mFailure.onErrorSFResponse(getUrl(), this, error);
    	}
	}
	
    public interface CacheEntrySuccessListener {
        public void onSuccess(String urlString, Cache.Entry cacheEntry);
    }
    
    public interface CacheEntryFailureListener extends Response.ErrorListener {
        public void onErrorSFResponse(String urlString, CacheEntryRequest itself, VolleyError volleyError);
    }
}
