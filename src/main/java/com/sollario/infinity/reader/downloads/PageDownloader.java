/*
 * Downloads one page PDF on a background thread into the app's files directory under pdfs, then
 * the publication and edition GUIDs, then pid, and tells a ProgressListener whether it succeeded.
 * doInBackground checks for cancellation between each network and file step, writes the response
 * through a RandomAccessFile from the current offset, and publishes percentages that
 * onProgressUpdate passes on. An existing file over 1000 bytes counts as already downloaded.
 * onPostExecute reports finished or interupted once and drops the listener, while onCancelled
 * deletes the partial file.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageDownloader extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private V3_Listeners.ProgressListener progressListener;
    private RandomAccessFile outFile;
    private String pid;
    private File file;
    /**
     * While false, a stored file is either accepted whole or deleted, and failure or cancellation
     * deletes what was written.
     */
    boolean resumeSupported = false;

    protected String publicationGuid;
    protected String editionGuid;

    public PageDownloader(String publicationGuid, String editionGuid, String pid, Context context, V3_Listeners.ProgressListener progressListener) {
        this.progressListener = progressListener;
        this.context = context;
        this.pid = pid;
        this.publicationGuid = publicationGuid;
        this.editionGuid = editionGuid;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (!resumeSupported && file != null)
            file.delete();
        context = null;
        file = null;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // An invalid URL skips the download and falls through to return true, so the listener
            // hears finished and the next page starts.
            if (URLUtil.isValidUrl(urls[0])) {

                publishProgress(0);

                int count;
                String url = urls[0];

                String fileName;
                String folderPath;

                folderPath = context.getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
                File folder = new File(folderPath);
                folder.mkdirs();
                fileName = folderPath + pid;

                file = new File(fileName);

                if (isCancelled())
                    return false;

                URL urlInstance = new URL(url);
                HttpURLConnection conection = (HttpURLConnection) urlInstance.openConnection();

                // Download the file otherwise
                int downloadedSize = 0;
                if (!resumeSupported) {
                    if (file.exists()) {
                        // Files of 1000 bytes or less are treated as broken leftovers and fetched
                        // again from the start.
                        if (file.length() > 1000)
                            return true;
                        file.delete();
                    }
                }

                if (isCancelled())
                    return false;

                //If it's a resume supported source
                if (file.exists()) {
                    // Re-request up to the last 1024 bytes of the partial file
                    if (file.length() >= 1024)
                        downloadedSize = (int) file.length() - 1024;
                    else
                        downloadedSize = (int) file.length();
                    // Example: a 5000-byte partial file sends bytes=3976-, and writing restarts at
                    // offset 3976, replacing the last 1024 bytes.
                    String currentRange = "bytes=" + downloadedSize + "-";
                    conection.setRequestProperty("Range", currentRange);
                }

                if (isCancelled())
                    return false;

                conection.connect();

                if (isCancelled())
                    return false;

                int responseCode = conection.getResponseCode();

                if (isCancelled())
                    return false;

                switch (responseCode) {
                    // A 200 reply means the server sent the whole file rather than the range, so
                    // writing restarts at offset 0.
                    case HttpURLConnection.HTTP_OK:
                        if (file.exists()) {
                            //Delete existing incase of duplicate.
                            file.delete();
                            downloadedSize = 0;
                        }
                        break;
                    default:
                        break;
                }

                if (isCancelled())
                    return false;

                // This will be useful to display download percentage
                // might be -1: server did not report the length
                BufferedInputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                int contentLength = conection.getContentLength();
                // A range reply's length covers only the remainder, so the expected total adds the
                // bytes kept: 3976 kept plus a 6000-byte reply gives 9976.
                int fileLength = contentLength + downloadedSize;

                byte data[] = new byte[1024];
                // Output stream

                if (isCancelled())
                    return false;

                outFile = new RandomAccessFile(fileName, "rw");
                outFile.seek(downloadedSize);

                int iteration = 0;

                int count_i = 0;
                while (((count = input.read(data, 0, 1024)) != -1)) {
                    outFile.write(data, 0, count);
                    downloadedSize += count;
                    // Stops reading once the expected total is reached, even if the stream stays
                    // open.
                    if (contentLength != -1 && downloadedSize >= fileLength)
                        break;

                    count_i += 1;
                    // Progress goes out every 11 reads; example: 50000 of 200000 bytes gives 100 /
                    // 200000 * 50000 = 25 percent.
                    if (count_i > 10) {
                        float per = ((float) 100 / (float) fileLength);
                        int progress = (int) (per * (float) downloadedSize);
                        publishProgress(progress);
                        count_i = 0;
                    }

                    if (isCancelled())
                        break;

                    iteration += 1;
                }

                outFile.close();
                input.close();

                // The connection ended before the length the server reported
                if (contentLength != -1 && downloadedSize < fileLength && !isCancelled())
                    throw new IOException("Page cut off at " + downloadedSize + " of " + fileLength + " bytes");
            }
        } catch (Exception e) {
            // Any failure, including the cut-off check, deletes the file while resumeSupported is
            // false and returns false, so the listener hears interupted.
            e.printStackTrace();
            if (!resumeSupported && file != null)
                file.delete();
            return false;
        }

        // A cancel during the loop breaks out with a partial file, which is deleted here.
        if (isCancelled()) {
            file.delete();
            return false;
        }

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        super.onProgressUpdate(progress);

        // Progress published after a cancel is dropped.
        if (!isCancelled() && progressListener != null)
            progressListener.updateProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // The listener is nulled afterwards, so each task reports at most once.
        if (progressListener != null) {
            if (success)
                progressListener.finished();
            else
                progressListener.interupted();
        }

        progressListener = null;
    }
}
