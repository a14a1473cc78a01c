/*
 * Shows an HTML puzzle that ships as a zip at a URL, in a full-size web view with a circular
 * progress bar drawn over it. loadPuzzle(String) builds a cache path from the MD5 of the URL and
 * first tries the extracted folder. If no page is found there, it downloads the zip when the
 * network is up, or shows an offline page when it is not. The download listener passes finished
 * downloads to unzipFile, whose unzip listener deletes the zip and calls loadPuzzle() again.
 * puzzleUrl and fileName are shared state set by loadPuzzle(String), and they must be set before
 * unzipFile, deleteZip or loadPuzzle() run.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.concurrent.remote.PS_LastModifiedDownloader;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

public class PuzzleView extends RelativeLayout {
    public static final String TAG = "PuzzleView";

    protected InfinityWebView webView;
    protected CircularProgressBar progressBar;

    /**
     * Created fresh on each call to loadPuzzle(String) that needs a download, and reports back
     * through zipProgressListener.
     */
    protected PS_LastModifiedDownloader zipDownloader;
    protected PS_LastModifiedDownloader.PS_BinaryFileProgressListener zipProgressListener;

    protected String puzzleUrl;
    /**
     * Full path of the zip, cacheDir + "/puzzles/" + md5(url) + ".zip". loadPuzzle() and deleteZip
     * derive their paths from it.
     */
    protected String fileName;

    public PuzzleView(Context context) {
        super(context);
        init(context);
    }

    public PuzzleView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public PuzzleView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * In edit mode no children are created, so webView and progressBar stay null. Any other
     * exception is printed and swallowed, which can leave the view half built.
     */
    protected void init(Context context) {
        try {
            if (!isInEditMode()) {
                // Create our webview
                webView = new InfinityWebView(context);
                LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(webViewParams);
                addView(webView);

                // Create our loading indicator
                progressBar = new CircularProgressBar(context, null);
                
                // Get our colour,
                int colour = getContext().getResources().getColor(R.color.progressBarColour);
                progressBar.setColor(colour);
                progressBar.setStrokeWidth(5);
                int radius = (int) getContext().getResources().getDimension(R.dimen.circularProgress_radius);
                // The spinner is a square whose side is the radius dimension, centred horizontally
                // and placed one radius below the top edge.
                LayoutParams progressBarParams = new LayoutParams(radius, radius);
                progressBarParams.addRule(CENTER_HORIZONTAL, 1);
                progressBarParams.topMargin = radius;
                
                progressBar.setLayoutParams(progressBarParams);
                // Download progress is read against a maximum of 100, but the unzip listener may
                // later replace this maximum through progressBarMax.
                progressBar.setMax(100);
                addView(progressBar);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Downloads the zip file and displays it
     */
    public void loadPuzzle(String _puzzleUrl) {
        try {
            Log.i(TAG, "Loading puzzle: " + _puzzleUrl);
            // An invalid URL is only logged, and the view keeps whatever it showed before.
            if(URLUtil.isValidUrl(_puzzleUrl)) {

                // Enable the progressBar
                progressBar.setVisibility(View.VISIBLE);
                
                // Set our puzzleUrl
                this.puzzleUrl = _puzzleUrl;
                
                // Create our listener
                zipProgressListener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {
                    @Override
                    public void updateProgress(final Integer progress) {
                        // Compares the current thread's looper with the main looper, so the bar is
                        // only touched directly on the UI thread and is otherwise updated through
                        // post.
                        if(Looper.getMainLooper().equals(Looper.myLooper())){
                            // Main thread
                            progressBar.setProgress(progress);
                        } else {
                            // Not main thread
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progress);
                                }
                            });
                        }
                    }
                    @Override
                    public void finished() {
                        // The downloader calls this when the zip is fully written to fileName, and
                        // extraction then begins.
                        unzipFile();
                    }
                    @Override
                    public void failed(DownloaderException exception) {
                        // Logs the HTTP code and error kind before the spinner is swapped for the
                        // offline page.
                        Log.e(TAG, "DownloadException: " + exception.getHttpCode() + " - " + exception.error().name());
                        // Not main thread: show the puzzle's fallback page in place of the spinner
                        post(new Runnable() {
                            @Override
                            public void run() {
                                showNotAvailableOffline();
                            }
                        });
                    }
                };
                
                // Directory to store files - sub directory for overall puzzle
                File zipDirectory = new File(webView.cacheDir + "/puzzles/");
                // mkdirs also creates any missing parent directories under cacheDir.
                if(!zipDirectory.exists()){
                    zipDirectory.mkdirs();
                }
                
                // Name and path of zip
                fileName = webView.cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + ".zip";
                
                // Load our puzzle
                if(!loadPuzzle()) {

                    // Check if we have connectivity
                    InfinityApplication application = (InfinityApplication) getContext().getApplicationContext();
                    // Whether to download or fall back to the offline page depends only on the
                    // application's network check at this moment.
                    if (application.isNetworkAvailable()) {

                        // Download file
                        zipDownloader = new PS_LastModifiedDownloader(getContext(), fileName, false, zipProgressListener);
                        // Starts the download of puzzleUrl into fileName. Progress, completion and
                        // failure all arrive through zipProgressListener.
                        zipDownloader.downloadNow(puzzleUrl);

                        // Show a toast
                        Toast.makeText(getContext(), getContext().getString(R.string.toasts_downloadingPuzzle), Toast.LENGTH_SHORT).show();
                    } else {
                        // Be sure we don't already have it
                        String extractLocation = webView.cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + "/";
                        // This is the same folder that loadPuzzle() derives by turning ".zip" into
                        // "/" in fileName.
                        File extractDir = new File(extractLocation);
                        if(extractDir.exists()) {
                            loadPuzzle();
                        } else {
                            // Not available offline
                            showNotAvailableOffline();
                            // The offline page and this toast appear only when there is no network
                            // and no extracted folder.
                            Toast.makeText(getContext(), R.string.errors_puzzleOffline, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // Nothing else happens on an invalid URL: no download starts and the spinner stays
                // as it was.
                Log.e(TAG, "Invalid url: [" + _puzzleUrl + "]");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Extracts the downloaded zip and loads the puzzle once done
     */
    protected void unzipFile() {
        try {
            Toast.makeText(getContext(), getContext().getString(R.string.toast_unzipping), Toast.LENGTH_SHORT).show();
            // For example, cacheDir/puzzles/<md5>.zip extracts into cacheDir/puzzles/<md5>/, which
            // is exactly where loadPuzzle() looks for the page.
            String extractLocation = webView.cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + "/";
            File extractDir = new File(extractLocation);
            if(!extractDir.exists()){
                extractDir.mkdirs();
            }
            
            // Check to be sure we have our zip file
            File zipFile = new File(fileName);
            // If the zip is missing, the problem is only logged and the spinner stays visible.
            if(zipFile.exists()) {
                // Create our output directory
                File outputDir = new File(extractLocation);
                if(!outputDir.exists()){
                    outputDir.mkdirs();
                }
                
                // Unzip our file
                PS_UnZipper unzipper = new PS_UnZipper(StaticUtils.makeMd5(puzzleUrl), webView.cacheDir + "/puzzles/", extractLocation, new PS_UnZipper.PS_UnZipListener() {
                    @Override
                    public void unZipError(Exception e) {
                        // Extraction errors are only printed, so the view keeps showing the
                        // spinner.
                        e.printStackTrace(); 
                    }

                    @Override
                    public void progressBarUpdate(final int progress) {
                        if(Looper.getMainLooper().equals(Looper.myLooper())){
                            // Main Thread
                            progressBar.setProgress(progress);
                        } else {
                            // Not main thread
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progress);
                                }
                            });
                        }
                    }

                    @Override
                    public void progressBarMax(final int max) {
                        if(Looper.getMainLooper().equals(Looper.myLooper())){
                            // Main Thread
                            progressBar.setMax(max);
                        } else {
                            // Not main thread
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setMax(max);
                                }
                            });
                        }
                    }

                    @Override
                    public void finishedSuccessfully() {
                        // Delete the zip
                        deleteZip();
                        
                        // Attempt to load it
                        Log.i(TAG, "Unzipped");
                        loadPuzzle();
                    }

                    @Override
                    public void setTotal(int total) { }

                    @Override
                    public void setCurrent(int current) { }

                });
                unzipper.unzip();
            } else {
                Log.e(TAG, "no zip file: [" + fileName + "]");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Looks for a .htm or .html file in the extracted puzzle directory and loads it
     * @return true if a puzzle page was found and loaded
     */
    protected boolean loadPuzzle() {
        try {
            Log.i(TAG, "Dir: " + fileName.replace(".zip", "/"));
            File dir = new File(fileName.replace(".zip", "/"));
            // If the folder is missing, the method returns false so the caller can decide to
            // download.
            if(dir.exists()) {
                // Get the files
                File[] files = dir.listFiles();
                // Only the top level of the folder is searched. The first entry ending in .htm or
                // .html, in the unspecified order that listFiles returns, is loaded.
                for(File file : files) {
                    if(file.getName().endsWith(".htm") || file.getName().endsWith(".html")) {
                        // Found the file - load it
                        Log.i(TAG, "Found: " + file.getName());
                        // The web view passes through a blank page before the puzzle file is
                        // loaded.
                        webView.loadUrl("about:blank");
                        webView.loadUrl("file:///" + file.getAbsolutePath());
                        // The spinner is hidden only when a page was actually found.
                        progressBar.setVisibility(View.GONE);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns false when the folder is missing, when it holds no .htm or .html file, or when
        // any exception was thrown.
        return false;
    }

    /**
     * Deletes a zipped file
     */
    protected void deleteZip() {
        try {
            File zipFile = new File(fileName);
            // The result of delete is not checked, so a zip that could not be removed is left in
            // the cache silently.
            zipFile.delete();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void showNotAvailableOffline() {
        try {
            progressBar.setVisibility(View.GONE);
            // Renders the offline HTML held in a string resource. The android_asset base URL lets
            // relative references in it resolve against the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", getContext().getString(R.string.offline_puzzle), "text/html", "utf-8", null);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
