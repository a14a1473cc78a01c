/*
 * Turns a Volley request failure into one of a few download error kinds, checking the HTTP status
 * code first when a response exists and then the Volley error subclass.
 */
package com.sollario.infinity.components.downloads;

import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class DownloadErrorHolder {
	
	public enum DownloadError {
		NO_CONNECTION,
		CONTENT_UNAVAILABLE,
		SERVICE_UNAVAILABLE,
		NETWORK_ERROR,
		CONNECTION_TIMEOUT,
		UNKNOWN
	}
	
	/**
	 * Only 404 and 503 are decided by status code. Any other status falls through to the type
	 * checks, so a ServerError carrying status 500 ends as UNKNOWN.
	 */
	public static DownloadError volleyErrorToDownloadError( VolleyError e) {
		if (e.networkResponse != null) {
			switch (e.networkResponse.statusCode) {
				case 404: {
					return DownloadError.CONTENT_UNAVAILABLE;
				}
				case 503: {
					return DownloadError.SERVICE_UNAVAILABLE;
				}
			}
		}
		
		// NoConnectionError is a subclass of NetworkError, so it has to be checked first
		if (e instanceof NoConnectionError) {
			return DownloadError.NO_CONNECTION;
		} 
		else if (e instanceof NetworkError) {
			return DownloadError.NETWORK_ERROR;
		} 
		else if (e instanceof ParseError) {
			
			return DownloadError.UNKNOWN;
		} 
		else if (e instanceof ServerError) {
			return DownloadError.UNKNOWN;
		} 
		else if (e instanceof TimeoutError) {
			return DownloadError.CONNECTION_TIMEOUT;
		}
		else {
			// Reached by a plain VolleyError or any subclass not tested above.
			Log.w("Robin", "Convert VolleyError - VolleyError unknown");
			return DownloadError.UNKNOWN;
		}
	}
}
