package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * GET of a URL with a file cache at filesDir/<folder>/makeMd5(normalizeUrl(url)).
 * The cached copy is served in cache mode or when offline; a download is kept until the caller has parsed it:
 * fileParsedCorrectly() saves it, fileDidNotParse() hands back the cached copy or fails with BADDOWNLOAD_NOCACHE.
 * Listeners are called on the main thread.
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Void, Void, String> {

    public interface HttpRetrieverListenerV25 {
        void finished(String data, boolean fromCache);

        void failed(DownloaderException ex);

        void cancelled();
    }

    protected Context context;
    protected String url, folder;
    protected boolean cacheEnabled, cacheFirst, keepCache;
    protected HttpRetrieverListenerV25 listener;
    protected String downloaded;
    protected boolean fromCache;
    protected DownloaderException error;

    // Normal: from the network, from the cache when offline.
    public PS_HttpRetrieverV25(Context context, String url, String folder, boolean cacheEnabled, HttpRetrieverListenerV25 listener) {
        this(context, url, folder, cacheEnabled, false, false, listener);
    }

    // cacheFirst: serve the cached copy if there is one; keepCache: never overwrite an existing cached copy.
    public PS_HttpRetrieverV25(Context context, String url, String folder, boolean cacheEnabled, boolean cacheFirst, boolean keepCache, HttpRetrieverListenerV25 listener) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.folder = folder;
        this.cacheEnabled = cacheEnabled;
        this.cacheFirst = cacheFirst;
        this.keepCache = keepCache;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        boolean online = PS_HttpUtils.isNetworkAvailable(context);
        File file = cacheFile(context, url, folder);
        if (cacheEnabled && file.exists() && (cacheFirst || !online)) {
            try {
                String cached = PS_HttpUtils.read(new FileInputStream(file));
                fromCache = true;
                return cached;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!online) {
            error = new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE);
            return null;
        }
        try {
            downloaded = PS_HttpUtils.get(url);
            return downloaded;
        } catch (DownloaderException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.finished(result, fromCache);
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

    // The caller parsed the data: a fresh download becomes the cached copy.
    public void fileParsedCorrectly(Context context, String url, String folder, boolean fromCache) {
        File file = cacheFile(context, url, folder);
        if (!fromCache && cacheEnabled && downloaded != null && !(keepCache && file.exists())) {
            file.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(downloaded.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
        downloaded = null;
    }

    // The data did not parse (or did not come): a bad cached copy is dropped; with giveCache the cached copy
    // goes to finished(data, true), or failed(BADDOWNLOAD_NOCACHE) when there is none, after this call returns.
    public void fileDidNotParse(Context context, String url, String folder, boolean fromCache, boolean giveCache, boolean deleteCache) {
        downloaded = null;
        File file = cacheFile(context, url, folder);
        if (fromCache || deleteCache) {
            file.delete();
        }
        if (!giveCache || listener == null) {
            return;
        }
        String cached = null;
        if (cacheEnabled && file.exists()) {
            try {
                cached = PS_HttpUtils.read(new FileInputStream(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final String data = cached;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) {
                listener.finished(data, true);
            } else {
                listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
            }
        });
    }

    protected static File cacheFile(Context context, String url, String folder) {
        return new File(new File(context.getFilesDir(), folder), StaticUtils.makeMd5(PS_HttpUtils.normalizeUrl(url)));
    }
}
