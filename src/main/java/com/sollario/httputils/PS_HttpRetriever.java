package com.sollario.httputils;

import android.content.Context;

// GET of a URL as PS_HttpRetrieverV2 does it; the body goes to finished() on the main thread, any failure to cancelled().
public class PS_HttpRetriever extends PS_HttpRetrieverV2 {

    public interface HttpRetrieverListener {
        void finished(String result);

        void cancelled();
    }

    public PS_HttpRetriever(Context context, String url, final HttpRetrieverListener listener) {
        super(context, url, listener == null ? null : new HttpRetrieverListenerV2() {
            @Override
            public void finished(String result) {
                listener.finished(result);
            }

            @Override
            public void failed(DownloaderException ex) {
                ex.printStackTrace();
                listener.cancelled();
            }

            @Override
            public void cancelled() {
                listener.cancelled();
            }
        });
    }
}
