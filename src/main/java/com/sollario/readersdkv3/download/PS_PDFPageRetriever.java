/*
 * Downloads a single page PDF of an edition in the background into the app's files directory under
 * pdf, a folder named by the edition guid, and a file named by the page number. When resuming it
 * asks for a byte range, writes from that offset through a RandomAccessFile and publishes a
 * percentage every few reads. The listener gets progress on the UI thread, then finished for a
 * true result or interupted for a false one. AsyncTask calls onCancelled instead of onPostExecute
 * after a cancel, so a cancelled retriever reports neither.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_PDFPageRetriever extends AsyncTask<String, Integer, Boolean> {
    private PS_Edition edition;
    private Context context;
    private V3_Application application;
    private V3_Listeners.ProgressListener progressListener;
    private int pnum;

    public int getPnum(){
        return pnum;
    }

    private File file;
    private RandomAccessFile outFile;

    /**
     * Starts false; while false an existing file is either taken whole or deleted, and failed or
     * cancelled downloads delete the file.
     */
    boolean resumeSupported = false;

    public PS_PDFPageRetriever(PS_Edition edition, int pnum, Context context, V3_Application application, V3_Listeners.ProgressListener progressListener){
        this.progressListener = progressListener;
        this.edition = edition;
        this.context = context;
        this.application = application;
        this.pnum = pnum;
    }

    /**
     * Removes the partial file unless resuming is allowed, and drops references the task no longer
     * needs.
     */
    @Override
    protected void onCancelled(){
        super.onCancelled();

        if (!resumeSupported && file != null){
            file.delete();
        }

        this.edition = null;
        this.context = null;
        this.file = null;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {
        try {
            publishProgress(0);
            Log.i("progress", "new retriever starting,  pnum: " + pnum);
            String tfile = context.getFilesDir() + "/pdf/" + edition.editionguid + "/";
            File direct = new File(tfile);

            direct.mkdirs();

            String fileField = tfile + this.pnum + ".pdf";

            file = new File(fileField);

            if(isCancelled()) {
                return false;
            }

            URL url = new URL( application.getPDFUrl(edition.editionguid, this.pnum));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            int bytesTotal = 0;
            // Without resume a file over 1000 bytes returns true before the connection is ever
            // connected.
            if (!resumeSupported && file.exists() ){
                // An existing file larger than 1000 bytes counts as already downloaded
                if (file.length() > 1000)
                    return true;
                else
                    file.delete();
            }

            if(isCancelled()) {
                return false;
            }

            // Reached with an existing file only when resume is allowed; it backs off 1024 bytes
            // to rewrite a possibly torn tail, so a 5000-byte file requests bytes=3976- while a
            // 600-byte file resumes at 600.
            if (file.exists()){
                if(file.length() >= 1024) {
                    bytesTotal = (int) file.length() - 1024;
                }
                else {
                    bytesTotal =(int) file.length() ;
                }

                connection.setRequestProperty("Range", "bytes=" + bytesTotal+ "-" );
            }

            if(isCancelled()) {
                return false;
            }

            connection.connect();

            if(isCancelled()) {
                return false;
            }

            int statusCode = connection.getResponseCode();


            if(isCancelled()) {
                return false;
            }

            // A 200 means the server ignored the Range header and sends the whole file, so writing
            // restarts at offset 0; a 206 keeps the offset, and an error status makes
            // getInputStream throw, which ends in the catch.
            switch(statusCode) {
                case 200:
                    if (file.exists()){
                        file.delete();
                        bytesTotal = 0;
                    }
                    break;
                default:
                    break;
            }

            if(isCancelled()) {
                return false;
            }

            BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);

            // Expected total size: an offset of 3976 plus a Content-Length of 6024 gives 10000.
            int fileLength = connection.getContentLength() + bytesTotal;

            byte data[] = new byte[1024];
            int taskCount = 0;
            int count;

            if(isCancelled()) {
                return false;
            }

            outFile = new RandomAccessFile(fileField, "rw");
            outFile.seek(bytesTotal);

            while ((count = in.read(data, 0, 1024)) != -1) {
                outFile.write(data, 0, count);
                bytesTotal += count;

                // Stops once the expected total is reached; with an unknown length only end of
                // stream ends the loop.
                if (connection.getContentLength() != -1 && bytesTotal >= fileLength)
                    break;

                taskCount++;

                // Publishes after every 11 reads; 5000 of 10000 bytes gives 100/10000*5000 = 50.
                if (taskCount > 10){

                    float prog = 100f / fileLength;
                    prog *= bytesTotal;
                    int val = (int)prog;
                    publishProgress(val);
                    taskCount = 0;
                }

                if (isCancelled()){
                    Log.i("progress", "break");
                    break;
                }
            }

            Log.i("progress", "retriever finished downloading,  sixe: " + outFile.length());

            outFile.close();
            in.close();
        }

        catch (Exception e) {
            e.printStackTrace();
            // without resume a partial file would later count as downloaded
            if (!resumeSupported && file != null)
                file.delete();
            return false;
        }

        // A cancelled download is deleted even when resume is allowed.
        if (isCancelled()){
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
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Progress arriving after a cancel is dropped.
        if (!isCancelled()){
            if (progressListener != null){
                progressListener.updateProgress(progress[0]);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (progressListener != null){
            if (result){
                progressListener.finished();
            }
            else{
                Log.i("progress", "retriever cancelled,  pnum: " + pnum);
                progressListener.interupted();
            }
        }
        // Cleared so the listener hears exactly one outcome.
        progressListener = null;
    }
}
