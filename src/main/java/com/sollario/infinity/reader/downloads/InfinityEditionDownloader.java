/*
 * Downloads one edition in stages. It fetches the edition's page-structure feed and parses it into
 * page groups. It then requests every non-empty preview image through a Volley queue, one after
 * another. Last, it downloads the edition zip and unzips it into a per-publication folder. The
 * caller sets the application, edition and progress listener, then calls execute; each stage
 * starts the next from its completion callback. The fields oldProgress and totalFiles are shared
 * by the thumbnail, zip and unzip stages for percentage reporting, and doCancel stops whichever
 * background task is still running and reports the interruption.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.concurrent.remote.PS_LastModifiedDownloader;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_EditionDownloader;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class InfinityEditionDownloader implements PS_EditionDownloader {

    public static final String TAG = "InfinityEditionDownloader";

    protected InfinityApplication application;
    protected V3_Listeners.ProgressListener progressListener;
    /**
     * Preview URLs still to be requested; filled once per parse and popped one URL per request, so
     * pages are fetched in reverse of parse order.
     */
    protected Stack<String> thumbnails;
    /**
     * Last percentage sent to the progress listener, shared by all stages so unchanged values are
     * not re-sent.
     */
    protected int oldProgress = 0;
    protected PS_EditionDataSource dataSource;
    protected PS_EditionModel edition;
    /**
     * totalFiles is the denominator for percentages, first the thumbnail count and later the unzip
     * entry total; activeCount counts thumbnail requests in flight.
     */
    protected int totalFiles = 0, activeCount;
    protected String pageUrl, zipUrl;
    /**
     * Kept so doCancel can cancel them; pageStructureDownloader is set to null once its outcome
     * has been recorded, so later callbacks skip the bookkeeping.
     */
    protected PS_LastModifiedDownloader zipDownloader;
    protected PS_HttpRetrieverV25 pageStructureDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 pageStructureListener;
    /**
     * Set only by doCancel and checked at the start of each thumbnail step.
     */
    protected boolean cancelled = false;

    /**
     * Starts stage one. When no network is available it returns without starting anything or
     * notifying the progress listener; any exception is only printed.
     */
    protected void downloadEditionPages(String eGuid) {
        try {
            if (application.isNetworkAvailable()) {
                // Placeholders in the URL template are replaced one by one, so a template holding
                // {EGUID}, {VERSIONID}, {APPID} and {PLATFORMID} ends up with the edition guid,
                // app version, configured app id and platform in their places.
                pageUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_editionPages).replace("{EGUID}", eGuid);
                pageUrl = pageUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
                pageUrl = pageUrl.replace("{APPID}", application.getString(R.string.config_appId));
                pageUrl = pageUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

                Log.d(TAG, "PAGES: " + pageUrl);

                // Callbacks for the feed retrieval: a finished feed goes on to parsing, while
                // failures and cancellation record the feed as not parsed.
                pageStructureListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String _feedData, boolean fromCache) {
                        parsePageStructure(_feedData,fromCache);
                    }

                    @Override
                    public void failed(DownloaderException ex) {
                        Log.e(TAG, "DownloadException: " + ex.getHttpCode() + " - " + ex.error().name());
                        // The listener hears of the failure only for IO errors and
                        // BADDOWNLOAD_NOCACHE; other errors are recorded for retry without telling
                        // it.
                        if(progressListener != null && (ex.error().equals(DownloaderException.ERROR.IOEXCEPTION) || ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)))
                            progressListener.interupted();

                        //Check for an IO error
                        if(ex.error().equals(DownloaderException.ERROR.IOEXCEPTION) ) {
                            // On an IO error the whole edition download is cancelled in the
                            // download manager, the feed is recorded with the fifth argument
                            // false, unlike the retry branches, and the user sees a toast.
                            try {
                                //Cancel all downloads for this edition
                                application.getDownloadManager().cancelDownload(edition.guid);

                                if(pageStructureDownloader != null) {
                                    //No file we probably lost futher attempts to download
                                    pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", false, false, false);
                                    // Cleared so the feed result is recorded only once.
                                    pageStructureDownloader = null;
                                }

                                //Let the user know whats happened
                                showError(application.getString(R.string.errors_noDownloadForEdition));
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        else if( !ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                            if(pageStructureDownloader != null) {
                                //Try to download again next time
                                pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", false, true, false);
                                pageStructureDownloader = null;
                            }
                        }
                    }

                    @Override
                    public void cancelled() {
                        // Cancellation reports an interruption and marks the feed for a retry, the
                        // same way a non-IO failure does.
                        if(progressListener != null)
                            progressListener.interupted();

                        //Error with page structure file, try to download again next time
                        if(pageStructureDownloader != null) {
                            //Try to download again next time
                            pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", false, true, false);
                            pageStructureDownloader = null;
                        }
                    }
                };


                //Try getting the Edition pages
                pageStructureDownloader = new PS_HttpRetrieverV25(application, pageUrl, "feeds", true, pageStructureListener);
                // Runs asynchronously; the result arrives through pageStructureListener.
                pageStructureDownloader.execute();
            }
        }
        catch ( Exception er)
        { er.printStackTrace();}
    }

    /**
     * Posts the toast to the main looper so it can be called from a background callback such as
     * the feed failure handler.
     */
    protected void showError(final String error) {
        try {
            //Need to use a handler to show on the UI thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    //Here is the code to be executed in the UI thread
                    Toast.makeText(application.getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the raw feed to EditionParser; its callback decides between the thumbnail stage, the
     * zip stage or stopping. fromCache is passed through to the download library when recording
     * the outcome.
     */
    protected void parsePageStructure(String pageData, final boolean fromCache) {
        //Check page structure has actual pages within Vector Array
        //Run in background thread
        try {
            EditionParser parser = new EditionParser();
            parser.isDoublePaged = false;
            parser.listener = new Listeners.EditionParserListener() {
                @Override
                public void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> _pageGroups) {
                    //Page structure contains pages
                    if( _pageGroups != null && _pageGroups.size() > 0) {

                        // Only a non-empty result counts as a correctly parsed feed; an empty or
                        // null result leaves the feed unrecorded.
                        if(pageStructureDownloader != null) {
                            //Add page strucute too library
                            pageStructureDownloader.fileParsedCorrectly(application, pageUrl, "feeds", fromCache);
                            pageStructureDownloader = null;
                        }

                        //Start downloading thumbnails (if they exist)
                        thumbnails = new Stack<String>();

                        // The parsed result nests three levels deep (groups, lists of pages,
                        // pages), so all three loops are needed to reach every preview.
                        for (ArrayList<ArrayList<ReaderPage>> pageGroup : _pageGroups) {
                            for (ArrayList<ReaderPage> pages : pageGroup) {
                                for (ReaderPage page : pages) {
                                    // The double negation reduces to isNotEmptyOrNull(preview), so
                                    // only pages with a preview are pushed. A preview shared by
                                    // two pages is pushed twice.
                                    if ( !StaticUtils.isNotEmptyOrNull(page.preview) == false)
                                    {
                                        //Add thumbnail too stack
                                        thumbnails.push(page.preview);
                                    }
                                }
                            }
                        }

                        //Are we downloading thumbnails
                        if ( thumbnails.size() > 0) {

                            //Let user know we are downloading thumbnails
                            Toast.makeText(application, application.getString(R.string.toasts_downloadingThumbs), Toast.LENGTH_SHORT).show();

                            //Set the total number of files to download
                            totalFiles = thumbnails.size();

                            //Start downloading thumbnails array
                            downloadThumbnail();
                        } else {
                            //No thumbnails to download, proceed to downloading zip
                            downloadZip();
                        }
                    }
                    else {
                        //No pages associated with edition, but we allow app/library to carry on check if we can get an edition next session (#Or edition wont be shown in library list)
                        Toast.makeText(application,application.getString(R.string.errors_noDownloadForEdition),Toast.LENGTH_SHORT).show();
                        if(progressListener != null)
                            progressListener.interupted();
                    }
                }

                @Override
                public void failed() {
                    //Failed to parse the page structure
                    if(pageStructureDownloader != null) {
                        //Allow to download again next session
                        pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", fromCache, true, false);
                        pageStructureDownloader = null;
                    }

                    if(progressListener != null)
                        progressListener.interupted();
                }
            };

            parser.execute(pageData);
        }
        catch( Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadThumbnail() {

        //Download thumbnails individually but using Volleys queue
        try {
            //Once cancelled, stop the chain and report it, as a cancelled page structure download does
            if (cancelled) {
                if(progressListener != null)
                    progressListener.interupted();
                return;
            }

            if(oldProgress != thumbnails.size()) {
                // Percentage of thumbnails already handed out, for example totalFiles 20 with 5
                // left gives (15 / 20) * 100 = 75.
                int update = (int) (((double) (totalFiles - thumbnails.size()) / (double) totalFiles) * 100);

                //Update progress again handlers UI thread
                if(progressListener != null)
                    progressListener.updateProgress(update);
                oldProgress = update;
            }

            // Each call increments activeCount before checking the limit. Starting at 0, the first
            // call raises it to 1 and sends one request, and its callback lowers it to 0 before
            // calling again. As a result thumbnails go out one at a time.
            if ( thumbnails.size() > 0) {
                //Make sure active threads are less then 10
                activeCount++;

                // A request is sent only while fewer than 10 are counted; otherwise this call
                // returns without popping.
                if (activeCount < 10) {
                    //Get thumbnail url
                    String url = thumbnails.pop();

                    //Create the request object
                    ImageRequest imageRequest = new ImageRequest(url, new Response.Listener() {
                        // Max width and height of 0 leave the image unscaled; the decoded image is
                        // not used here, and the callback only advances the chain.
                        @Override
                        public void onResponse(Object response) {
                            //Thumbnail dowloaded successfully

                            //Reduce thread count
                            if(activeCount > 0)
                                activeCount--;

                            //Fire off next download
                            downloadThumbnail();
                        }
                    }, 0, 0, null, new Response.ErrorListener() {
                        //Error downloading thumbnail
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Thumbnail didn't download, perhaps it doesnt exist ?

                            //Reduce thread count
                            if(activeCount > 0)
                                activeCount--;

                            //Fire of next download
                            downloadThumbnail();
                        }
                    });

                    //Add to request queue
                    RequestQueueSingleton.getInstance().addToRequestQueue(imageRequest);

                }
            }
            else {
                //No more thumbnails to download
                downloadZip();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stage three. The zip goes to files/zips/<pubGuid>/<guid>.zip under the app's files
     * directory, and that directory is created first if absent.
     */
    protected void downloadZip() {
        try {
            //Let user know that the edition is downloading
            Toast.makeText(application, application.getString(R.string.toasts_downloadingEdition), Toast.LENGTH_SHORT).show();

            //Initialise varaibles
            String zipDir = application.getFilesDir().toString() + "/zips/" + edition.pubGuid + "/";
            File root = new File(zipDir);
            if (!root.exists()) {
                root.mkdirs();
            }
            String fileName = zipDir + edition.guid + ".zip";

            //Download zip
            zipDownloader = new PS_LastModifiedDownloader(application, fileName, false, zipProgressListener);
            // Built with the same placeholder replacement as the page URL, but from the
            // edition-zip template.
            zipUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_editionZip).replace("{EGUID}", edition.guid);
            zipUrl = zipUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
            zipUrl = zipUrl.replace("{APPID}", application.getString(R.string.config_appId));
            zipUrl = zipUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            Log.d(TAG, "ZIP: " + zipUrl);
            // The download runs asynchronously; success and failure arrive through
            // zipProgressListener.
            zipDownloader.downloadNow(zipUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stage four, reached from the zip listener's finished callback. It extracts the zip saved by
     * downloadZip into files/pdfs/<pubGuid>/<guid>/.
     */
    protected void unzipFile() {
        try {
            // Relative path without the .zip extension, handed to PS_UnZipper together with the
            // files directory; the local existence check below adds the extension itself.
            final String fileName = "/zips/" + edition.pubGuid + "/" + edition.guid;
            String unZipDirectory = application.getFilesDir().toString() + "/pdfs/" + edition.pubGuid + "/" + edition.guid + "/";

            File root = new File(unZipDirectory);
            if (!root.exists()) {
                root.mkdirs();
            }

            File latestZip = new File(application.getFilesDir().toString() + fileName + ".zip");
            // When the zip is absent only an error is logged; the progress listener is not
            // notified.
            if (latestZip.exists()) {

                File dir = new File(unZipDirectory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Toast.makeText(application, application.getString(R.string.toast_unzipping), Toast.LENGTH_SHORT).show();

                PS_UnZipper unZipper = new PS_UnZipper(fileName, application.getFilesDir().toString(), unZipDirectory, new PS_UnZipper.PS_UnZipListener() {
                    @Override
                    public void unZipError(Exception ex) {
                        // An unzip error reports an interruption; the zip file is left in place.
                        ex.printStackTrace();

                        if(progressListener != null)
                            progressListener.interupted();
                    }

                    @Override
                    public void progressBarUpdate(int progress) {

                    }

                    @Override
                    public void progressBarMax(int max) {
                    }

                    @Override
                    public void finishedSuccessfully() {
                        //Successfully unziped a file, delete the unziped zip
                        deleteZip(application.getFilesDir().toString() + fileName + ".zip");

                        if(progressListener != null)
                            progressListener.finished();
                    }

                    @Override
                    public void setTotal(int total) {
                        // Replaces the thumbnail count, so later percentages are measured against
                        // the number of entries in the zip.
                        totalFiles = total;
                    }

                    @Override
                    public void setCurrent(int current) {
                        if (oldProgress != current) {
                            // For example total 40 and current 10 gives (10 / 40) * 100 = 25.
                            int update = (int) (((double) current / (double) totalFiles) * 100);
                            //Update progress again handlers UI thread
                            if(progressListener != null)
                                progressListener.updateProgress(update);
                            oldProgress = update;
                        }
                    }
                });

                unZipper.unzip();
            } else {
                Log.e(TAG, "no zip file");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * File.delete signals failure by returning false rather than throwing, and that result is
     * ignored.
     */
    protected void deleteZip(String fileName) {
        try {
            File latestZip = new File(fileName);
            latestZip.delete();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void doCancel(boolean mayInterrupt) {
        cancelled = true;

        // A finished task is skipped, so its completed result is left alone.
        if(pageStructureDownloader != null && !pageStructureDownloader.getStatus().equals(AsyncTask.Status.FINISHED))
            pageStructureDownloader.cancel(mayInterrupt);

        //A cancelled zip download reports nothing itself, so the cancel is reported here
        if(zipDownloader != null && !zipDownloader.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // Only an unfinished zip download leads to an interruption report here.
            zipDownloader.cancel(mayInterrupt);
            if(progressListener != null)
                progressListener.interupted();
        }
    }

    @Override
    public PS_EditionModel getEdition() {
        return edition;
    }

    @Override
    public void setEdition(PS_EditionModel downloadEdition) {
        this.edition = downloadEdition;
    }

    @Override
    public void setEditionDataSource(PS_EditionDataSource editionDataSource) {
        this.dataSource = editionDataSource;
    }

    @Override
    public void setContext(Context context) {
        //Not using this variable
    }

    @Override
    public void setApplication(V3_Application application) {
        // The cast throws ClassCastException if the application passed in is not an
        // InfinityApplication.
        this.application = ((InfinityApplication) application);
    }

    @Override
    public void setProgressListener(V3_Listeners.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Relays zip download progress and moves on to unzipping when the download completes.
     */
    protected PS_LastModifiedDownloader.PS_BinaryFileProgressListener zipProgressListener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {
        @Override
        public void updateProgress(Integer progress) {
            //ASync Task has updated the progress of the download
            if (oldProgress != progress) {
                // Only changed values that are multiples of 10 reach the listener, for example 37
                // is stored but not sent, while 40 is sent. oldProgress is still updated on every
                // change.
                if ((progress % 10) == 0) {

                    //Update progress again handlers UI thread
                    if(progressListener != null)
                        progressListener.updateProgress(progress);
                }
                oldProgress = progress;
            }
        }

        @Override
        public void finished() {
            //Zip downloaded successfully
            unzipFile();
        }

        @Override
        public void failed(DownloaderException ex) {
            // A failed zip download reports an interruption and goes no further; no unzip is
            // attempted.
            Log.e(TAG, "DownloadException: " + ex.getHttpCode() + " - " + ex.error().name());

            //Reset progress
            if(progressListener != null)
                progressListener.interupted();

            //Error, could not download zip
        }
    };

    @Override
    public void execute() {
        //Download function executed in the background (asynchronously)
        if(edition != null)
            downloadEditionPages(edition.guid);
    }

    @Override
    public String getEditionGuid() {
        return edition != null ? edition.guid : "";
    }

}
