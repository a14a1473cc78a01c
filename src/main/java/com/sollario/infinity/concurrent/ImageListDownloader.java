/*
 * Warms the shared Volley cache by working through a stack of image URLs one at a time, last
 * pushed first. The caller fills downloads and calls doDownload; each call pops a single URL. The
 * next call comes either directly, when the URL needs no fetch, or from the request's response or
 * error listener, so a single starting call keeps at most one request in flight. The chain stops
 * when the stack is empty.
 */
package com.sollario.infinity.concurrent;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.customrequest.CustomImageRequest;

import java.util.Stack;

public class ImageListDownloader {
    public Stack<String> downloads;

    public void doDownload(){
        try{
            if(downloads != null && downloads.size()>0){
                String next = downloads.pop();
                //Check if in cache
                Cache localCache=RequestQueueSingleton.getInstance().getRequestQueue().getCache();
                Cache.Entry entry = localCache.get(next);
                // A fresh cached entry, or an expired one while offline, is skipped by recursing
                // straight to the next URL on the same thread.
                if(entry != null){
                    //Check if expired
                    if(entry.isExpired()){
                        //Expired so request image and save to cache.
                        if(InfinityApplication.getInstance().isNetworkAvailable()){
                            makeImageRequest(next);
                        } else {
                            doDownload();
                        }
                    } else {
                        //Still fresh, go on with the next
                        doDownload();
                    }
                } else {
                   //Not in cache so download image and save to cache.
                    makeImageRequest(next);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Both success and failure continue the chain, so one bad URL does not stop the rest; zero
     * sizes and a null config are passed through to the request.
     */
    protected void makeImageRequest(String uri) {
        CustomImageRequest request = new CustomImageRequest(uri,
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    doDownload();
                }
            }, 0, 0, null,
            new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    doDownload();
                }
            });
        // Stores the delivered entry in the shared queue's cache, keyed by the request URL the
        // callback reports, so later cache lookups by URL can find it.
        request.cacheListener = new Listeners.CacheListener() {
            @Override
            public void cacheEntry(Cache.Entry entry, String requestUrl) {
                Cache cache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();
                cache.put(requestUrl, entry);
            }
        };
        request.setShouldCache(true);
        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance().addToRequestQueue(request);
    }
}
