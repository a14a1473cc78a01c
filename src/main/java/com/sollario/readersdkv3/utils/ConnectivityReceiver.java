/*
 * Turns each connectivity broadcast into one call of connected() or disconnected(), judged by the
 * network that is active when the broadcast is handled. Both hooks do nothing here.
 */
package com.sollario.readersdkv3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Register for ConnectivityManager.CONNECTIVITY_ACTION; subclasses hear connected() / disconnected().
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions delivered to this receiver are ignored.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// Having no active network counts as disconnected.
			if (info != null && info.isConnected())
				connected();
			else
				disconnected();
		}
	}

	protected void connected() {
	}

	protected void disconnected() {
	}
}
