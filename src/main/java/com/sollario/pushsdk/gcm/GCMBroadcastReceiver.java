package com.sollario.pushsdk.gcm;

import android.content.BroadcastReceiver;

// Base of the app's GCM receiver: the app handles the message and names the activity its notifications open.
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    protected abstract Class getActivity();
}
