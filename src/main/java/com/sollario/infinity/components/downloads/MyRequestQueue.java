/*
 * A Volley RequestQueue with no added behaviour; the cache, network and thread pool size pass
 * straight to the parent.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

public class MyRequestQueue extends RequestQueue {

	public MyRequestQueue(Cache cache, Network network, int threadPoolSize) {
		super(cache, network, threadPoolSize);
	}
}
