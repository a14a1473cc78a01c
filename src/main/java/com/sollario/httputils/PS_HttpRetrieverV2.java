/*
 * Runs PS_HttpUtils.get for one URL on a background thread and reports to an optional listener:
 * finished with the body, failed with the captured DownloaderException, or cancelled. The error
 * field carries the exception from doInBackground to onPostExecute, because the background result
 * can only be a String.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

// GET of a URL without cache; listeners are called on the main thread.
public class PS_HttpRetrieverV2 extends AsyncTask<Void, Void, String> {

    public interface HttpRetrieverListenerV2 {
        void finished(String result);

        void failed(DownloaderException ex);

        void cancelled();
    }

    protected String url;
    protected HttpRetrieverListenerV2 listener;
    protected DownloaderException error;

    public PS_HttpRetrieverV2(Context context, String url, HttpRetrieverListenerV2 listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return PS_HttpUtils.get(url);
        } catch (DownloaderException e) {
            error = e;
            // Null marks failure, so onPostExecute passes error to failed instead of a result.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.finished(result);
        } else {
            listener.failed(error);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.cancelled();
        }
    }
}
