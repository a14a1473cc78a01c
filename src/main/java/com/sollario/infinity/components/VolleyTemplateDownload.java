package com.sollario.infinity.components;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.customrequest.CacheEntryRequest;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

public class VolleyTemplateDownload
{
	private HashMap<String, VolleyTemplateDownloaderListener> mFeedListeners = new HashMap<String, VolleyTemplateDownloaderListener>();
	private HashMap<String, Integer> mDownloadAttempts = new HashMap<String, Integer>();

	public Cache mTemplateCache = null;

	public MessageDigest md = null;
	public boolean mForcedownload = true;

	public interface VolleyTemplateDownloaderListener
	{
		public void failed(VolleyError error);

		public void finished(String result, boolean fromCache);

		public void cancelled();
	}

	public VolleyTemplateDownload(Context context)
	{
		File cacheDir = new File(context.getFilesDir().getAbsolutePath() + "/feeds");
		mTemplateCache = new DiskBasedCache(cacheDir, 1024 * 1024 * 1024);
		mTemplateCache.initialize();
	}

	/**
	 * Download the content of the given url (or take it from the local cache) and pass it to the listener.
	 * 
	 * @param context
	 * @param url
	 * @param listener
	 */
	public void downloadVolleyStyle(Context context, String url, VolleyTemplateDownloaderListener listener)
	{
		try
		{
			//Cleanup from previous locations where this url may have been cached...
			cleanupFor(url);
			mDownloadAttempts.put(url, 0);
			mFeedListeners.put(url, listener);
			getFeedDownload(context, url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Serve the url from the local cache, or download it when there is no cached copy or
	 * the cached copy has expired or needs a refresh while a network is available.
	 * 
	 * @param context
	 * @param url
	 */
	private void getFeedDownload(final Context context, final String url)
	{
		try
		{
			Cache.Entry cacheEntry = mTemplateCache.get(url);
			Log.e("Fenwick", "entry: " + cacheEntry);
			if (cacheEntry != null)
			{
				//Check if we actually have a network connection
				if (PS_HttpUtils.isNetworkAvailable(context))
				{
					//We have a network connection
					if (cacheEntry.isExpired())
					{
						//Cache has expired, download a new copy
						downloadVolleyUrl(context, url, false);
					}
					else if (cacheEntry.refreshNeeded())
					{
						//Cache is due for a refresh, download a new copy
						downloadVolleyUrl(context, url, true);
					}
					else
					{
						//We have a local cache, and it is not expired, and we dont need to refresh
						VolleyTemplateDownloaderListener gListener = mFeedListeners.get(url);
						gListener.finished(new String(cacheEntry.data), true);
					}
				}
				else
				{
					//There is no network connectivity, but there is also a cached copy, so we shall display that instead.
					VolleyTemplateDownloaderListener gListener = mFeedListeners.get(url);
					gListener.finished(new String(cacheEntry.data), true);
				}
			}
			else
			{
				//We have no local cache, and don't care if there is a network connection
				//We shall download an unforced version
				downloadVolleyUrl(context, url, false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Executes a download and passes the result to the listener registered for the url
	 * 
	 * @param url
	 */
	private void downloadVolleyUrl(final Context context, final String url, final boolean isRefresh)
	{
		try
		{
			CacheEntryRequest.CacheEntrySuccessListener success = new CacheEntryRequest.CacheEntrySuccessListener()
			{
				public void onSuccess(String responseUrl, Cache.Entry entry)
				{
					VolleyTemplateDownloaderListener gListener = mFeedListeners.get(url);
					String s = "";
					try
					{
						s = new String(entry.data);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						volleyErrorChecker(context, url, isRefresh, false, new ParseError());
					}

					gListener.finished(s, false);
				}
			};
			CacheEntryRequest.CacheEntryFailureListener failure = new CacheEntryRequest.CacheEntryFailureListener()
			{
				public void onErrorResponse(VolleyError error)
				{ }
				public void onErrorSFResponse(String failingUrl, CacheEntryRequest request, VolleyError error)
				{
					volleyErrorChecker(context, url, isRefresh, false, error);
				}
			};
			CacheEntryRequest nRequest = new CacheEntryRequest(Request.Method.GET, url, success, failure);
			nRequest.setTag("templates");
			nRequest.setShouldCache(true);
			nRequest.setRetryPolicy(new DefaultRetryPolicy(4000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			RequestQueueSingleton.getInstance().addToRequestQueue(nRequest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void volleyErrorChecker(Context context, final String url, boolean wasForRefresh, boolean wasCache, VolleyError ve)
	{
		try
		{
			Log.e("TemplateDownloader", "Volley Error (" + wasForRefresh + ") - " + ve.getMessage());
			VolleyTemplateDownloaderListener gListener = mFeedListeners.get(url);

			int mAttempts = mDownloadAttempts.get(url);
			if (wasCache)
			{
				mTemplateCache.remove(url);

				//Check first if we have a connection, if we don't then we need to force a fail event.
				//Only update the counter if we actually hit the server.
				if (PS_HttpUtils.isNetworkAvailable(context))
				{
					mAttempts = mAttempts + 1;
					//Save the fact that we just had a failed attempt to download
					mDownloadAttempts.put(url, mAttempts);
					if (mAttempts >= 3)
					{
						//Issue callback of fail
						gListener.failed(ve);
						cleanupFor(url);
					}
					else
					{
						getFeedDownload(context, url);
					}
				}
				else
				{
					//No connectivity, so force a failed response
					gListener.failed(ve);
					cleanupFor(url);
				}
			}
			else
			{
				mAttempts = mAttempts + 1;
				//Save the fact that we just had a failed attempt to download
				mDownloadAttempts.put(url, mAttempts);
				if (mAttempts >= 3)
				{
					Cache.Entry cEntry = mTemplateCache.get(url);
					if (cEntry != null)
					{
						//We have a valid entry
						//So send back the the local cache copy
						gListener.finished(new String(cEntry.data), true);
					}
					else
					{
						//Lets remove this cache entry just incase we have a zero byte data file on disc
						mTemplateCache.remove(url);
						gListener.failed(ve);
						cleanupFor(url);
					}
				}
				else
				{
					getFeedDownload(context, url);
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void removeVolleyCache(String url)
	{
		try
		{
			Cache.Entry cEntry = mTemplateCache.get(url);
			if (cEntry != null)
			{
				//We have a valid entry
				mTemplateCache.remove(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void saveVolleyCache(String url)
	{
		try
		{
			Cache.Entry cEntry = RequestQueueSingleton.getInstance().getTempCacheEntry(url);
			if (cEntry != null)
			{
				mTemplateCache.put(url, cEntry);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void cleanupFor(String url)
	{
		mFeedListeners.remove(url);
		mDownloadAttempts.remove(url);
	}
}
