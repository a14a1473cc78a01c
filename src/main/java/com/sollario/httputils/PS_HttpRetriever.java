package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

// GET of a URL; the body goes to finished() on the main thread, any failure to cancelled().
public class PS_HttpRetriever extends AsyncTask<Void, Void, String> {

    public interface HttpRetrieverListener {
        void finished(String result);

        void cancelled();
    }

    protected String url;
    protected HttpRetrieverListener listener;

    public PS_HttpRetriever(Context context, String url, HttpRetrieverListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return PS_HttpUtils.get(url);
        } catch (DownloaderException e) {
            e.printStackTrace();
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
            listener.cancelled();
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.cancelled();
        }
    }
}
