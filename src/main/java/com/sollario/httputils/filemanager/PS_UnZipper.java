/*
 * Work is split between threads. doInBackground opens the archive, copies each entry through one
 * shared 8 KB buffer and publishes (current, total) once before the first entry and again after
 * each one. onProgressUpdate and onPostExecute run on the main thread and turn those values and
 * the returned exception into listener calls. Every failure, including the path check, comes back
 * as the task's result rather than being thrown.
 */
package com.sollario.httputils.filemanager;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Unzips baseDir + zipName + ".zip" into destDir in the background; the listener is called on the main thread.
// An entry whose path leads outside destDir fails the unzip.
public class PS_UnZipper extends AsyncTask<Void, Integer, Exception> {

    public interface PS_UnZipListener {
        void unZipError(Exception ex);

        void progressBarUpdate(int progress);

        void progressBarMax(int max);

        void finishedSuccessfully();

        void setTotal(int total);

        void setCurrent(int current);
    }

    protected String zipFile, destDir;
    protected PS_UnZipListener listener;

    public PS_UnZipper(String zipName, String baseDir, String destDir, PS_UnZipListener listener) {
        // Plain concatenation, so baseDir must end with a separator: "dl/" + "issue5" gives
        // "dl/issue5.zip".
        this.zipFile = baseDir + zipName + ".zip";
        this.destDir = destDir;
        this.listener = listener;
    }

    /**
     * An AsyncTask runs only once, so calling unzip twice on the same instance throws
     * IllegalStateException.
     */
    public void unzip() {
        execute();
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            ZipFile zip = new ZipFile(zipFile);
            try {
                int total = zip.size(), current = 0;
                publishProgress(current, total);
                byte[] buffer = new byte[8192];
                // The trailing separator makes the prefix test exact: with destDir "/a/out", the
                // path "/a/outside/x" becomes "/a/outside/x/", which does not start with
                // "/a/out/".
                String destPath = new File(destDir).getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(destDir, entry.getName());
                    if (!(target.getCanonicalPath() + File.separator).startsWith(destPath)) {
                        throw new IOException("Zip entry outside of " + destDir + ": " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // Entries can arrive without a directory entry for their folder, so the
                        // parent is created here.
                        target.getParentFile().mkdirs();
                        InputStream in = zip.getInputStream(entry);
                        OutputStream out = new FileOutputStream(target);
                        try {
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            in.close();
                            out.close();
                        }
                    }
                    // A zip of 3 entries publishes (0,3), (1,3), (2,3) and (3,3).
                    publishProgress(++current, total);
                }
            } finally {
                zip.close();
            }
            // A null result tells onPostExecute that the unzip succeeded.
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // current is incremented before each later publish, so a zero here only comes from the
        // first call, which sets the total and maximum once.
        if (values[0] == 0) {
            listener.setTotal(values[1]);
            listener.progressBarMax(values[1]);
        }
        listener.setCurrent(values[0]);
        listener.progressBarUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            listener.finishedSuccessfully();
        } else {
            listener.unZipError(error);
        }
    }
}
