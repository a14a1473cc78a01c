/*
 * Downloads files through one shared Volley queue and keeps two disk caches: a temp cache behind
 * the queue and a perm cache that callers fill through fileWasGood. download answers from a fresh
 * perm cache entry at once; otherwise it registers the caller's DownloadListener under the name
 * and enqueues a CacheEntryRequest. The request's callbacks then notify every listener waiting on
 * that name and clear their list. Failed requests are re-queued and counted per URL in mErrorCount
 * until they succeed or give up. initalizeQueue must run before any other call, because every
 * cache, map and the queue are created there.
 */
package com.sollario.infinity.components.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.customrequest.CacheEntryRequest;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class RequestQueueSingleton {
    private static RequestQueueSingleton mInstance = null;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;
    private Cache mTempCache;
    private Cache mPermCache;
    /**
     * Listeners waiting on each name, which is also the request URL. A list is dropped once
     * success or failure has been sent, or on cancelDownload. When both locks are needed, this map
     * is locked before the list.
     */
    private HashMap<String, ArrayList<DownloadListener>> mListeners;
    /**
     * Failures so far for each URL. The count is cleared on success, on the final failure and when
     * there is no connection.
     */
    private HashMap<String, Integer> mErrorCount;
    
    public interface DownloadListener {
    	/**
    	 * fromCache is true only when the entry came straight from the perm cache.
    	 */
    	void onSuccess(String urlString, boolean fromCache, Cache.Entry entry);
    	void onFailure(String urlString, DownloadErrorHolder.DownloadError e);
    	void onAddedToDownloadQueue();
    }
    
    private RequestQueueSingleton() {	}
    
    public static synchronized RequestQueueSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton();
        }
        return mInstance;
    }
    
    /**
     * Only the first call builds anything; later calls just log a warning. Before it runs, the
     * caches are null, so download throws inside its try block and the error is only printed.
     */
    public void initalizeQueue(String cacheFileName) {
    	if (mRequestQueue == null) {
    		File tempCacheLocation = new File(cacheFileName+"/temp");
    		File permCacheLocation = new File(cacheFileName);
    		// 1024*1024*1024 = 1,073,741,824 bytes, so each cache is capped at 1 GiB.
    		mTempCache = new DiskBasedCache(tempCacheLocation, 1024*1024*1024);
    		mTempCache.initialize();
    		
    		mPermCache = new DiskBasedCache(permCacheLocation, 1024*1024*1024);
    		mPermCache.initialize();
            
            BasicNetwork network = new BasicNetwork(new HurlStack());

            // The queue is backed by the temp cache, never the perm cache.
            mRequestQueue = new MyRequestQueue(mTempCache, network, 2);
            
        	mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
        	    // LruCache's default sizeOf counts entries, so at most 20 bitmaps are held in
        	    // memory.
        	    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

        	    public Bitmap getBitmap(String url) {
        	        return cache.get(url);
        	    }

        	    public void putBitmap(String url, Bitmap bitmap) {
        	        cache.put(url, bitmap);
        	    }
        	});

        	mListeners = new HashMap<String, ArrayList<DownloadListener>>();
        	mErrorCount = new HashMap<String, Integer>();
            
        	
    		//IMPORTANT: You must start the queue for anytyhing to work. This manages the files downloading in the background
            getRequestQueue().start();
        }
        else {
        	Log.w("Robin", "You're trying to initalize the RequestQueue yet it's not null anyway");
        }
    }
    
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
    	if (mRequestQueue != null) {
    		getRequestQueue().add(req);
    	}
    	else {
    		Log.e("Robin", "Cannot download anything! You haven't initalised the RequestQueue!!");
    	}
    }
    
    public ImageLoader getImageLoader() {
    	return mImageLoader;
    }
    
    public void download(Context appContext, String cacheFileName, DownloadListener listener) {
    	download(appContext, cacheFileName, false, listener);
    }
    
    public void download(Context appContext, String cacheFileName, boolean skipCache, DownloadListener listener) {
		try {
			Cache.Entry permCache = null;
			if (!skipCache) {
				synchronized (mPermCache) {
					 permCache = mPermCache.get(cacheFileName);
				}
				if (permCache != null) {
					// A perm entry is used only if it is neither expired nor due a refresh. A
					// stale entry is kept in permCache as the offline fallback below.
					if (!permCache.isExpired() && !permCache.refreshNeeded()) {
						//Feed back the perm cache item
						listener.onSuccess(cacheFileName, true, permCache);
						return;
					}
					else {
						Log.w("Robin", "Cache has expired/needs refreshing");
					}
				}
			}
			
	    	synchronized (mListeners) {
	    		ArrayList<DownloadListener> listeners = mListeners.get(cacheFileName);
	    		// An existing list means the name already has a pending download, so the listener
	    		// just joins it.
	    		if (listeners != null) {
	    			if (listener != null) {
	    				synchronized (listeners) {
	    					listener.onAddedToDownloadQueue();
	    					listeners.add(listener);
	    				}
	    			}
				}
				else {
					//We need to add the listener and start download
					listeners = new ArrayList<DownloadListener>();
					if (listener != null) {
						listeners.add(listener);
					}
	    			mListeners.put(cacheFileName, listeners);
				}
			}
	    	
	    	
	    	// Every call that gets this far enqueues its own request, even when it joined an
	    	// existing list.
	    	if (isConnected(appContext)) {
		    	//Start the download
				feedAddedToDownload(cacheFileName);
				
		    	CacheEntryRequest.CacheEntrySuccessListener success = new CacheEntryRequest.CacheEntrySuccessListener() {
					@Override public void onSuccess(String url, Cache.Entry entry) {
	 					feedSuccess(url, false, entry);

  						// A success resets the retry count, so a later failure of the same URL
  						// starts again from zero.
  						synchronized (mErrorCount) {
  							mErrorCount.remove(url);
						}
					}
		    	};
		    	
		    	CacheEntryRequest.CacheEntryFailureListener failure = new CacheEntryRequest.CacheEntryFailureListener() {
					@Override public void onErrorResponse(VolleyError error) {
						//Unused, errors arrive through onErrorSFResponse
					}

					@Override public void onErrorSFResponse(String failingURL, CacheEntryRequest itself, VolleyError error) {
						//Deal with the error here. A failed download is retried up to twice before we give up
						Integer errorCount = 0;
						synchronized (mErrorCount) {
	  						errorCount = mErrorCount.get(failingURL);
						}
						
						if (errorCount == null) {
							errorCount = 0;
						}
						
						Log.w("Robin", "("+errorCount+") Download Error ("+error+"): " + failingURL);
						if (errorCount >= 2) {
		 					feedFailure(failingURL, DownloadErrorHolder.volleyErrorToDownloadError(error));
  							
	 	  					synchronized (mErrorCount) {
  								mErrorCount.remove(failingURL);
 							}
						}
						else {
							errorCount++;
	 	  					synchronized (mErrorCount) {
	  							mErrorCount.put(failingURL, errorCount);
	 						}
		 					
		 					//Retry download if we should
		 					if (shouldRetryDownload(error)) {
		 						retryDownload(itself);
		 					}
		 					else {
		 						feedFailure(failingURL, DownloadErrorHolder.volleyErrorToDownloadError(error));

	 	 	  					synchronized (mErrorCount) {
	 	  							mErrorCount.remove(failingURL);
	 	 						}

		 					}
						}
					}
				};
				
				CacheEntryRequest request = new CacheEntryRequest(cacheFileName,
				        success, 
				        failure);
				
				// With caching off, Volley does not write the response into the temp cache itself.
				// The entry reaches the perm cache only through fileWasGood.
				request.setShouldCache(false);   
				// The listener is used as the tag so that cancelDownload can find this request
				// with cancelAll.
				request.setTag(listener);
				
				getRequestQueue().add(request);
	    	}
	    	else {
	    		// Offline, the caller hears the failure and is removed from the list. If a stale
	    		// perm entry was found, it is then handed over as a cached success.
	    		listener.onFailure(cacheFileName, DownloadErrorHolder.DownloadError.NO_CONNECTION);
	    		stopListening(cacheFileName, listener);
	    		
	    		if (!skipCache && permCache != null) {
		    		listener.onSuccess(cacheFileName, true, permCache);
	    		}
	    		
	    		synchronized (mErrorCount) {
					mErrorCount.remove(cacheFileName);
				}
	    	}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Only this listener is removed. The list stays in place, so the download and any other
     * listeners carry on.
     */
    public void stopListening(String internalName, DownloadListener listener) {
    	Log.w("Robin", "Stop Listening...");
    	ArrayList<DownloadListener> listeners = null;
    	synchronized (mListeners) {
    		listeners = mListeners.get(internalName);
		}
    	if (listeners != null) {
	    	synchronized (listeners) {
	    		listeners.remove(listener);
			}
    	}
    }
    
    /**
     * Drops every listener for the URL, then cancels only the requests tagged with this listener.
     */
    public void cancelDownload(String url, DownloadListener listener) {
		try {
			if (listener == null) {
				Log.e("Robin", "Cannot cancel download. No listener given");
			}
			else {
		    	synchronized (mListeners) {
		    		mListeners.remove(url);
				}
		    	
		    	mRequestQueue.cancelAll(listener);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Every waiting listener is called while both the map lock and the list lock are held. The
     * list is then removed, so the next download for the URL starts a fresh one.
     */
    private void feedSuccess(String url, boolean fromCache, Cache.Entry entry) {
    	synchronized (mListeners) {
        	ArrayList<DownloadListener> listeners = mListeners.get(url);
	    	if (listeners != null) {
	        	synchronized (listeners) {
	        		for (DownloadListener dl : listeners) {
	        			dl.onSuccess(url, fromCache, entry);
	        		}
				}
			}
        	mListeners.remove(url);
		}
    }
    
    private void feedFailure(String url, DownloadErrorHolder.DownloadError error) {
    	synchronized (mListeners) {
        	ArrayList<DownloadListener> listeners = mListeners.get(url);
	    	if (listeners != null) {
	        	synchronized (listeners) {
	        		for (DownloadListener dl : listeners) {
	        			dl.onFailure(url, error);
	        		}
				}
			}
	    	mListeners.remove(url);
		}
    }
    
    private void feedAddedToDownload(String internalName) {
    	ArrayList<DownloadListener> listeners = null;
    	synchronized (mListeners) {
    		listeners = mListeners.get(internalName);
		}
    	if (listeners != null) {
        	synchronized (listeners) {
        		for (DownloadListener dl : listeners) {
        			dl.onAddedToDownloadQueue();
				}
			}
		}
	}
    
    /**
     * Every error is retried except a NoConnectionError whose cause is an UnknownHostException.
     */
    private boolean shouldRetryDownload(VolleyError e) {
    	boolean retryDownload = true;
    	
		if (e instanceof NoConnectionError) {
			Throwable t = e.getCause();
			if (t != null) {
				if (t instanceof UnknownHostException) {
					retryDownload = false; //An unknown host won't resolve on a retry
				}
			}
		}
		
    	return retryDownload;
    }
    
    private void retryDownload(CacheEntryRequest request) {
    	// The same request object is queued again, so its URL and callbacks are unchanged.
    	getRequestQueue().add(request);
    }
    
    /**
     * Once stored here, later download calls for this name are answered from the perm cache until
     * the entry expires or needs a refresh.
     */
    public void fileWasGood(String internalName, Cache.Entry entry) {
    	synchronized (mPermCache) {
    		mPermCache.put(internalName, entry);
    	}
	}
    
    /**
     * Only the temp cache is cleared. Any perm cache entry for the name stays.
     */
    public void fileWasBad( String internalName) {
    	synchronized (mTempCache) {
			mTempCache.remove(internalName);
		}
	}
    
    public Cache.Entry getPermCacheEntry(String internalName) {
    	Cache.Entry toReturn = null;
    	synchronized (mPermCache) {
			toReturn = mPermCache.get(internalName);
		}
    	return toReturn;
    }
    
    public Cache.Entry getTempCacheEntry(String internalName) {
    	Cache.Entry toReturn = null;

    	synchronized (mTempCache) {
    		toReturn = mTempCache.get(internalName);
		}
    	
    	return toReturn;
    }

    public static NetworkInfo getNetworkInfo(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	/**
	 * A null NetworkInfo means there is no active network, which counts as offline.
	 */
	public static boolean isConnected(Context context){
		NetworkInfo info = RequestQueueSingleton.getNetworkInfo(context);
	        return (info != null && info.isConnected());
	    }
}
