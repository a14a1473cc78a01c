package com.sollario.readersdkv3.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given url and hands it (null on failure) to the listener on the UI thread.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	public interface BitmapDownloadedListener {
		void finished(Bitmap bitmap);
	}

	private BitmapDownloadedListener listener;

	public DownloadImageTask(BitmapDownloadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try (InputStream in = new URL(urls[0]).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		listener.finished(bitmap);
	}
}
