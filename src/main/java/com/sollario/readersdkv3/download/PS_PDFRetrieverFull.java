/*
 * Downloads an edition's full PDF over HTTP on a background thread and writes it to the edition's
 * save path. If a partial file exists, it resumes with a byte range that starts up to 1024 bytes
 * before the file's end. The application, edition and data source must be set before execute(),
 * because doInBackground reads the paths, guid and lastModified from them. Progress reaches the
 * listener as a whole percentage on the UI thread, and the final result is reported as finished or
 * interrupted. The response's Last-Modified header is saved through the data source so the next
 * resume can send it in If-Range.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_PDFRetrieverFull extends AsyncTask<String, Integer, Boolean> implements  PS_EditionDownloader
{

    private PS_EditionModel edition;
    private V3_Listeners.ProgressListener progressListener;
    private PS_EditionDataSource editionDataSource;
    private Context context;
    private V3_Application application;

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls onCancelled instead of onPostExecute once cancelled, so this is the only
        // place a cancelled download tells the listener; every reference is then dropped so the
        // finished task holds no context.
        if(progressListener!=null)
            progressListener.interupted();
        progressListener = null;
        edition = null;
        editionDataSource = null;
        context = null;
        application = null;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {
        try {
            //Set save/cache path
            String savePath = application.getFullEditionPath(edition.guid);
            // The parent directories must exist before RandomAccessFile opens the path in "rw"
            // mode.
            new File(savePath).getParentFile().mkdirs();
            File file = new File(savePath);

            //Set the URL
            String fullPdfLocation = application.getFullPDFLocation(edition.guid);
            URL url = new URL(fullPdfLocation);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            //Resume from the partial file if one exists, re-fetching the last 1024 bytes
            int downloadedSize = 0;
            // Example: a 5000-byte partial file gives downloadedSize 3976 and "bytes=3976-"; a
            // 600-byte file gives 600. The overlapping bytes are written again because the file is
            // later sought to downloadedSize.
            if(file.exists())
            {
                if(file.length() >= 1024)
                {
                    downloadedSize = ((int) file.length()) - 1024;
                }
                else
                {
                    downloadedSize = (int) file.length();
                }
                connection.setRequestProperty("Range", "bytes="+downloadedSize+"-");
                // With If-Range the server sends only the range when the file still matches the
                // stored lastModified; otherwise it answers 200 with the whole body.
                connection.setRequestProperty("If-Range", edition.lastModified);
            }

            connection.connect();

            String lmodified = connection.getHeaderField("Last-Modified");

            //Delete file if it's been modified since download
            int repCode = connection.getResponseCode();
            switch (repCode)
            {
                // A 200 means the whole file is coming, so the partial file is removed and writing
                // starts at offset 0; a 206 keeps downloadedSize.
                case 200:
                    if(file.exists())
                    {
                        file.delete();
                        downloadedSize = 0;
                    }
                    break;
            }


            if(lmodified!=null)
            {
                if(!lmodified.equalsIgnoreCase(edition.lastModified))
                {
                    if(file.exists())
                        file.delete();
                }
            }

            // download the file
            BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            // For a 206, getContentLength is the remaining byte count, so adding downloadedSize
            // gives the full size, e.g. 10024 + 3976 = 14000.
            int totalFileSize = connection.getContentLength()+downloadedSize;

            // Saved before the body is read, so a later resume sends this value in If-Range even
            // if this run stops early.
            editionDataSource.setLastModifiedDate(edition.guid, lmodified);

            byte data[] = new byte[1024];
            long total = downloadedSize;
            int ncount;

            RandomAccessFile outFile = new RandomAccessFile(savePath, "rw");
            outFile.seek(downloadedSize);
            int p=0;
            int i = 0;
            while ((ncount = input.read(data, 0, data.length)) != -1) {
                total += ncount;
                outFile.write(data, 0, ncount);

                // The size check applies only when the server gave a length; without one, reading
                // continues until the stream ends.
                if(connection.getContentLength()!=-1 && total>=totalFileSize)
                    break;

                p++;
                // A percentage is published once p passes 500. Example: totalFileSize 14000 and
                // total 7000 give 100/14000*7000 = 50.
                if(p>500)
                {
                    float percentage =  (100f/(float)(totalFileSize));
                    percentage = percentage*total;
                    int pc = (int) (percentage);

                    publishProgress(pc);
                    p=0;
                }


                // Checked after each chunk, so a cancelled download keeps everything written so
                // far, and a later run can resume from it.
                if (isCancelled()) {
                    break;
                }

                i++;
            }
            outFile.close();

            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including connection or file errors, makes onPostExecute report
            // interrupted.
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Progress that is still queued after cancel() is dropped.
        if (!isCancelled())
        {
            if(progressListener!=null)
                progressListener.updateProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(progressListener!=null)
        {

            if (result)
            {
                progressListener.finished();
            }
            else
            {
                progressListener.interupted();
            }
        }
        // The listener is released after its single final report.
        progressListener = null;
    }

    @Override
    public String getEditionGuid()
    {
        // Returns an empty string instead of null when no edition is set.
        return (edition!=null)? edition.guid : "";
    }

    @Override
    public void setProgressListener(V3_Listeners.ProgressListener newProgressListener)
    {
        progressListener = newProgressListener;
    }

    @Override
    public PS_EditionModel getEdition()
    {
        return edition;
    }
    @Override
    public void setEdition(PS_EditionModel edition)
    {
        this.edition = edition;
    }

    public PS_EditionDataSource getEditionDataSource(){
        return editionDataSource;
    }
    @Override
    public void setEditionDataSource(PS_EditionDataSource editionDataSource) {
        this.editionDataSource = editionDataSource;
    }

    @Override
    public void setContext(Context context) {

        this.context = context;
    }

    @Override
    public void setApplication(V3_Application application) {

        this.application = application;
    }

    @Override
    public void doCancel(boolean b) {
        // b is passed as AsyncTask's mayInterruptIfRunning flag.
        cancel(b);
    }

    @Override
    public void execute() {
        // Starts the task with no parameters; doInBackground builds the URL from the application,
        // so sUrl is not read.
        super.execute();
    }
}
