/*
 * Downloads one URL in the background into a fixed file path and reports progress, success or
 * failure through PS_BinaryFileProgressListener. It resumes a partial file with an HTTP Range
 * request guarded by If-Range, using the Last-Modified date that LastModifiedManager stored for
 * the URL. A reply carrying the same date as the stored one ends the task as finished without
 * reading the body. The new date is stored only after a download that ran to the end. Offline, the
 * task either fails or reports the existing file as finished, depending on
 * allowToReturnCacheIfOffline.
 */
package com.sollario.infinity.concurrent.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Takes the URL as its single parameter, publishes whole-number percentages, and returns the save
 * path on success or null once failed() or finished() has already been called.
 */
public class PS_LastModifiedDownloader extends AsyncTask<String, Integer, String> {
	
	/**
	 * The path is read to find the resume offset and then opened for writing at that offset.
	 */
	public String _saveToLocation;

	/**
	 * Offline with this true, doInBackground returns the path, so finished() is reported for
	 * whatever file is already there.
	 */
	private boolean allowToReturnCacheIfOffline = false;

	private Context context;
	
	private PS_BinaryFileProgressListener progressListener;
	
	/**
	 * updateProgress and the final finished() run on the UI thread through onProgressUpdate and
	 * onPostExecute. failed(), and finished() for an unchanged file, are called directly from
	 * doInBackground, so they run on the worker thread.
	 */
	public interface  PS_BinaryFileProgressListener {
		
		public void updateProgress(Integer step);
		
		public void finished();
		
		public void failed(DownloaderException ex);
	}
	
	public PS_LastModifiedDownloader(final Context context, String saveToLocation, boolean allowToReturnCacheIfOffline, PS_BinaryFileProgressListener pListener) {
		this.context = context;
		_saveToLocation = saveToLocation;
		this.allowToReturnCacheIfOffline  = allowToReturnCacheIfOffline;
		this.progressListener = pListener;
	}

	/**
	 * An AsyncTask instance runs only once, so a second call on the same object throws
	 * IllegalStateException, which is caught and printed here.
	 */
	public void downloadNow(String downloadURL) {
		try { 
			this.execute(downloadURL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... downloadUrl) {
		if (PS_HttpUtils.isNetworkAvailable(context)) {
			try {
				// The stored date is sent as If-Range, so the server returns 206 with the missing
				// tail only if the file is unchanged, and otherwise returns 200 with the whole
				// file.
				String savedLastModified = LastModifiedManager.lastModified(context, downloadUrl[0]);
				URL url = new URL(downloadUrl[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        int downloadedFileSize = 0;
		        
				File file = new File(_saveToLocation);
				if (file.exists()) {
					// Resume from slightly before the end of the partial file
					if (file.length() >= 1024) {
						downloadedFileSize = (int)file.length() - (1024);
					} else {
						downloadedFileSize = (int)file.length();
					}
					
					// For example, a 5000-byte partial file gives an offset of 3976 and the header
					// "bytes=3976-". A 500-byte file resumes at 500.
					connection.setRequestProperty("Range", "bytes=" + (downloadedFileSize) + "-");
					connection.setRequestProperty("If-Range", savedLastModified);
				}
	
				connection.connect();
		        
		        int response = connection.getResponseCode();
		        if (response == 301) {
		        	String redirectUrl = connection.getHeaderField("Location");
		        	// The redirect is followed by recursion, so the stored-date lookup and the
		        	// final save use the Location URL instead of the first one.
		        	return doInBackground(redirectUrl);
		        }
		        
		        String lastModified = connection.getHeaderField("Last-Modified");
		        // A 206 reply matches no case and keeps the resume offset. A 200 reply restarts
		        // from zero.
		        switch (response) {
			    	case 200:
			    		//File exists but is out of date
			    		if (file.exists()) {
			    			file.delete();
			    			downloadedFileSize = 0;
			    		}
		    			break;
			    		
			    	case 400: 
			    		this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_BAD_REQUEST));
			    		return null;
			    		
			    	case 404: 
			    		this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_404));
			    		return null;
			    		
			    	case 408:
			    	case 504:
			    		this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT));
			    		return null;
			    }
		        

				// Any other 4xx or 5xx code is passed along as the numeric code.
				if (response >= 400) {
					this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE, null, response));
		    		return null;
				}
		        	
		        // A matching date ends the task here without reading the body. A different date
		        // removes the stale file first.
		        if (file != null && lastModified != null) {
					if (file.exists() && !lastModified.equalsIgnoreCase(savedLastModified)) {
						file.delete();
					}
					
					if (lastModified.equalsIgnoreCase(savedLastModified)) {
						this.progressListener.finished();
						connection.disconnect();
			    		return null;
					}
				}
				
	            // download the file
	            BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
				// The total is the bytes still to come plus the offset. For example, offset 3976
				// and content length 6024 give 10000, so after one more 1024-byte chunk progress
				// is 5000/10000, which is 50.
				int fileLength = connection.getContentLength() + downloadedFileSize;
	            byte[] fileData = new byte[1024];
	            
	            RandomAccessFile outFile = new RandomAccessFile(_saveToLocation, "rw");
	            outFile.seek(downloadedFileSize);
	            
	            int count = 0;
				int iteration = 0;

				// Each pass writes up to 1024 bytes at the current file position and publishes the
				// new percentage. Cancellation is checked after each chunk is written.
				while ((count = input.read(fileData, 0, 1024)) != -1) {
                    outFile.write(fileData, 0, count);
                    downloadedFileSize += count;
                    double percentage = (downloadedFileSize / (double)fileLength) * 100;
                    int progress = (int) percentage;
                    publishProgress(progress);

					if (isCancelled()) {
						break;
					}
					iteration++;
                }

	            outFile.close();
	            input.close();
	            connection.disconnect();
	            
	            // A cancelled download is partial: its date is not saved, so that the next run fetches it again
	            if (!isCancelled()) {
	            	LastModifiedManager.saveLastModified(context, downloadUrl[0], lastModified);
	            }
			} catch (UnknownHostException ex) {
				// An unknown host is reported with the fixed code 418, while other exceptions
				// carry 0.
				this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 418));
				return null;
			} catch (Exception ex) {
				ex.printStackTrace();
				this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0));
				return null;
			}
		} else {
			if (!this.allowToReturnCacheIfOffline) {
				this.progressListener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
				return null;
			}
		}

		// Done (or the cached file stands when offline): onPostExecute reports it finished
		return _saveToLocation;
	} 
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (!isCancelled()) {
			if (this.progressListener != null) {
				this.progressListener.updateProgress(progress[0]);
			}
		}
	}
	
	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
		// null: failed() or finished() was already called
		if (result != null && this.progressListener != null) {
			this.progressListener.finished();
		}
    }
}
