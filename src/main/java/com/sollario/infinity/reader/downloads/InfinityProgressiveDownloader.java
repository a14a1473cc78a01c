/*
 * Downloads every page file and preview image of an edition, reporting start, percentage progress
 * and completion to an optional EditionChangeListener. downloadPages flattens pageGroups into a
 * stack of pages and a stack of preview URLs, and downloadThumbnail fetches previews one after
 * another through the shared Volley queue. When no preview is left, control passes to
 * downloadPage, which pops pages, skips any whose file already exists under folderPath, and starts
 * a PageDownloader for the rest. Each finished PageDownloader calls back through progressListener,
 * which starts the next page, so one task runs at a time. activeCount, both stacks and isCancelled
 * are shared by all these callbacks.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Callers set the public fields before calling downloadPages; context, pageGroups and folderPath
 * are read without null checks, and folderPath must end with a separator because a file name is
 * appended to it directly.
 */
public class InfinityProgressiveDownloader {

    public Context context;
    public Listeners.EditionChangeListener editionChangeListener;
    /**
     * Only the flattened order matters here, and since pages go onto a stack, the last page listed
     * is downloaded first.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public String publicationGuid;
    public String editionGuid;
    public String width = "0";
    public String height = "0";
    public String folderPath;

    /**
     * Pages plus preview URLs, counted once in downloadPages; this is the denominator of every
     * progress percentage.
     */
    protected int totalDownloads;
    protected Stack<ReaderPage> downloads;
    protected Stack<String> thumbnails;
    protected PageDownloader pageDownloader;
    protected boolean isCancelled = false;
    /**
     * Raised before each request or task starts and lowered in the completion callbacks; a new one
     * starts only while the raised value is below 10.
     */
    protected int activeCount;

    public void downloadPages() {
        try {
            // A cancelled downloader reports nothing, not even downloadStarted.
            if(!isCancelled) {
                if(editionChangeListener != null)
                    editionChangeListener.downloadStarted(editionGuid);
                ArrayList<Object> viewIds = new ArrayList<Object>();
                downloads = new Stack<ReaderPage>();
                thumbnails = new Stack<String>();
                // Each page is pushed once, and its preview only when it is neither null nor
                // empty.
                for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                    for (ArrayList<ReaderPage> pages : pageGroup)
                        for (ReaderPage readerPage : pages) {
                            downloads.push(readerPage);
                            if(StaticUtils.isNotEmptyOrNull(readerPage.preview))
                                thumbnails.push(readerPage.preview);
                        }
                viewIds.trimToSize();
                totalDownloads = downloads.size();
                // Example: 15 pages, 5 of them with previews, give totalDownloads 20.
                totalDownloads += thumbnails.size();
                if (viewIds.size() > 0) {
                    InfinityApplication application = (InfinityApplication) context.getApplicationContext();
                    TemplateDownloader templateDownloader = new TemplateDownloader();
                    templateDownloader.appId = context.getString(R.string.config_appId);
                    templateDownloader.platformId = application.getApplicationPlatform();
                    templateDownloader.context = context;
                    templateDownloader.accountId = application.getAccountId();
                    templateDownloader.packageName = application.getPackageName();

                    // In landscape the stored width and height trade places, so 800 by 1280 goes
                    // out as 1280 by 800.
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        templateDownloader.width = width;
                        templateDownloader.height = height;
                        templateDownloader.screenWidth = width;
                        templateDownloader.screenHeight = height;
                    } else {
                        templateDownloader.width = height;
                        templateDownloader.height = width;
                        templateDownloader.screenWidth = height;
                        templateDownloader.screenHeight = width;
                    }

                    // Success and failure both continue with previews, so a template error does
                    // not stop the page downloads.
                    templateDownloader.templatesListener = new Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> hashMap) {
                            downloadThumbnail();
                        }

                        @Override
                        public void errored() {
                            downloadThumbnail();
                        }
                    };
                    templateDownloader.downloadTemplates(viewIds);
                } else
                    downloadThumbnail();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches previews one after another: each Volley callback, success or error, calls this
     * method again, which pops the next URL, and an empty stack hands control to downloadPage. The
     * listener ignores the decoded image.
     */
    protected void downloadThumbnail() {
        try {
            if(!isCancelled) {
                //Reader Images
                if (thumbnails.size() > 0) {
                    activeCount += 1;
                    if (activeCount < 10) {
                        String thumbnail = thumbnails.pop();
                        ImageRequest request = new ImageRequest(thumbnail, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                //Update progress listener if available
                                int progress = (int) ((((double) (totalDownloads - downloads.size() - thumbnails.size())) / totalDownloads) * 100);
                                if (editionChangeListener != null)
                                    editionChangeListener.progressUpdate(editionGuid, progress);
                                // Guarded so the counter cannot drop below zero.
                                if (activeCount > 0)
                                    activeCount -= 1;
                                downloadThumbnail();
                            }
                        }, 0, 0, null, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // handle the error
                                int progress = (int) ((((double) (totalDownloads - downloads.size() - thumbnails.size())) / totalDownloads) * 100);
                                if (editionChangeListener != null)
                                    editionChangeListener.progressUpdate(editionGuid, progress);
                                if (activeCount > 0)
                                    activeCount -= 1;
                                downloadThumbnail();
                            }
                        });
                        RequestQueueSingleton.getInstance().addToRequestQueue(request);
                    }
                } else
                    downloadPage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles one page per call: a missing file starts a PageDownloader whose finished callback
     * calls back here, while a file already on disk recurses straight into the next page. An empty
     * stack, or cancellation, reports downloadFinished.
     */
    protected void downloadPage() {
        try {
            if (downloads.size() > 0 && !isCancelled) {
                activeCount += 1;
                if (activeCount < 10) {
                    ReaderPage readerPage = downloads.pop();
                    Log.d("PageDownload", "Downloading Page: " + readerPage.pageIdentifier);
                    // The local name is the MD5 of the PDF URL, the same name PageDownloader
                    // writes under as its pid, so files from earlier runs are found.
                    String localPid = StaticUtils.makeMd5(readerPage.pdfUrl);
                    File existingFile = new File(folderPath + localPid);
                    if (existingFile.exists()) {
                        // Skipped pages still raise activeCount; once it reaches 9, the chain
                        // resumes from the message queue after 500 ms with the count reset to
                        // zero, which also ends the nested recursion.
                        if (activeCount < 9)
                            downloadPage();
                        else {
                            try {
                                //Small delay of 500ms, otherwise force it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("PageDownload", "Had to wait for 500ms.");
                                        activeCount = 0;
                                        downloadPage();
                                    }
                                }, 500);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                activeCount = 0;
                                downloadPage();
                            }
                        }
                    } else {
                        Log.d("PageDownload", "Downloading Page: " + readerPage.pageIdentifier);
                        // Each new task replaces this reference, so cancel reaches only the most
                        // recent PageDownloader.
                        pageDownloader = new PageDownloader(publicationGuid, editionGuid, localPid, context, progressListener);
                        pageDownloader.execute(readerPage.pdfUrl);
                    }
                }
            } else {
                if (editionChangeListener != null)
                    editionChangeListener.downloadFinished(editionGuid);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * finished is the only callback here that continues with the next page.
     */
    protected V3_Listeners.ProgressListener progressListener = new V3_Listeners.ProgressListener() {

        @Override
        public void finished() {
           if(progressListener != null) {
               // All previews are done by now, so only stacked pages count as remaining: 20 in
               // total with 10 pages left gives (20 - 10) / 20 = 50 percent.
               int progress = (int) ((((double) (totalDownloads - downloads.size())) / totalDownloads) * 100);
               if(editionChangeListener != null)
                    editionChangeListener.progressUpdate(editionGuid, progress);
            }

            if(activeCount > 0)
                activeCount -= 1;

            downloadPage();
        }

        @Override
        public void interupted() {

        }

        @Override
        public void updateProgress(Integer integer) {

        }
    };

    /**
     * Sets the flag checked at the start of each step and cancels the running task; AsyncTask then
     * calls onCancelled instead of onPostExecute, so no finished callback restarts the chain.
     */
    public void cancel() {
        isCancelled = true;
        if (pageDownloader != null) {
            pageDownloader.cancel(true);
            pageDownloader = null;
        }
    }

}
