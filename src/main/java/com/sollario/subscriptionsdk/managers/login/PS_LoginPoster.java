/*
 * Keeps the login fields and the callback for a task whose background request a subclass supplies;
 * the String it returns is handed to the callback.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;

// Sends a login in the background (subclasses do the request); the answer goes to the callback on the main thread.
public abstract class PS_LoginPoster extends AsyncTask<Object, Void, String> {

    public interface HttpRetrieverListener {
        void finished(String result);

        void cancelled();
    }

    protected String userName, password, applicationPackage, deviceID;
    protected HttpRetrieverListener callback;

    public PS_LoginPoster(String userName, String password, String applicationPackage, String deviceID, HttpRetrieverListener callback) {
        this.userName = userName;
        this.password = password;
        this.applicationPackage = applicationPackage;
        this.deviceID = deviceID;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String result) {
        // With no callback the result is dropped.
        if (callback != null) {
            callback.finished(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.cancelled();
        }
    }
}
