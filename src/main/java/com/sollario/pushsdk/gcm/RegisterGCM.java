/*
 * Runs the blocking GoogleCloudMessaging.register call off the main thread and reports back on the
 * main thread through the listener given at construction. An exception, a null or empty token, and
 * cancelling the task all end in listener.cancelled().
 */
package com.sollario.pushsdk.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.pushsdk.Interfaces;

// Gets a GCM token for the sender id in the background: finished(token), or cancelled() on error.
public class RegisterGCM extends AsyncTask<Void, Void, String> {

    protected Context context;
    protected String senderId;
    protected Interfaces.FinishedListener listener;

    public RegisterGCM(Context context, String senderId, Interfaces.FinishedListener listener) {
        // Keeping the application context means the task does not hold an activity alive while the
        // network call runs.
        this.context = context.getApplicationContext();
        this.senderId = senderId;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return GoogleCloudMessaging.getInstance(context).register(senderId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String token) {
        // An empty token is treated the same as a failure.
        if (token != null && !token.isEmpty()) {
            listener.finished(token);
        } else {
            listener.cancelled();
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so it is the only callback
        // a cancelled task gets.
        listener.cancelled();
    }
}
