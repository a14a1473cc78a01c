/*
 * Keeps a queue of editions in a local database and runs at most one downloader over it at a time,
 * since a new downloader is only created while the downloader field is null. A request goes from
 * downloadEdition through a network check and a permission request to the application, then
 * doDownloadEdition adds a database row and tryStartDownload picks the first saved edition that is
 * neither finished nor paused. doDownload wires the downloader's progress listener to write
 * progress to the database and tell listeners; on finish or interruption the downloader field is
 * cleared before the next edition is tried. savedEditions is a snapshot reloaded from the data
 * source after each change. A removeAll during a download is deferred through clearMode until the
 * downloader's callback calls tryStartDownload.
 */
package com.sollario.readersdkv3.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.sql.models.PS_PageModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;

public class PS_DownloadManager {

    /**
     * Non-null exactly while a download runs; doDownload and the resume prompts do nothing while
     * it is set.
     */
    protected PS_EditionDownloader downloader;
    protected V3_Application application;
    /**
     * Snapshot of the database rows; the edition pickers read only this map, so every database
     * change is followed by a reload to keep them current.
     */
    protected IndexedHashMap<String, PS_EditionModel> savedEditions;
    protected PS_EditionDataSource editionDataSource;
    protected Context context;
    protected V3_Listeners.DownloaderListener currentDownloadListener;

    public PS_EditionDataSource getEditionDataSource(){
        return editionDataSource;
    }

    /**
     * Keyed by tag, so adding a listener under an existing tag replaces the old one.
     */
    private LinkedHashMap<String, V3_Listeners.GenericListener> dbListeners = new LinkedHashMap<String, V3_Listeners.GenericListener>();
    /**
     * Set by removeAll while a download runs; the next tryStartDownload clears it and empties the
     * queue instead of starting anything.
     */
    private boolean clearMode = false;

    /**
     * Opens the data source once for the manager's lifetime and loads the first snapshot; the
     * notification helper argument is not kept.
     */
    public PS_DownloadManager(V3_Application application, PS_NotificationHelper notificationHelper) {
        this.application = application;
        this.context = application;
        editionDataSource = new PS_EditionDataSource(this.context);
        editionDataSource.open();
        savedEditions = editionDataSource.getEditions();
    }

    public void setCurrentDownloadListener(V3_Listeners.DownloaderListener listener){
        currentDownloadListener = listener;
    }

    /**
     * Leaves the manager unusable, as every later call reaches a nulled field.
     */
    public void destroy() {
            application = null;
            context = null;
            savedEditions.clear();
            savedEditions = null;
            editionDataSource.close();
            editionDataSource = null;
            dbListeners.clear();
            dbListeners = null;
            if (downloader != null) {
                downloader.doCancel(true);
            }
            downloader = null;
    }

    public void resumeDownload(String guid){
        // Looked up in the old snapshot before the database is changed, so it is found only if it
        // exists and is not finished (state below 4), paused or not.
        PS_EditionModel downloadEdition = getEditionToDownload(guid);
        editionDataSource.resumeDownload(guid);
        savedEditions = editionDataSource.getEditions();
        notifiyDataChanged();
        // A null edition starts nothing; otherwise permission is requested before downloading.
        tryStartDownload(downloadEdition);
    }

    public void tryResumeDownloads(Context context){
        // The prompt is offered only when idle and at least one edition is queued and not paused.
        if (downloader == null){
            PS_EditionModel downloadEdition = getEditionToDownload();
            if (downloadEdition != null){
                tryResumeDownloads(context, downloadEdition, null);
            }
        }
    }

    public void tryResumeDownloads(Context context, final V3_Listeners.ConfirmationListener answerListener) {
        if (downloader == null){
            PS_EditionModel downloadEdition = getEditionToDownload();
            if (downloadEdition != null){
                tryResumeDownloads(context, downloadEdition, answerListener);
            }
        }
    }

    public boolean downloadInProgress(){
        return downloader != null;
    }

    public PS_EditionModel getCurrentdownload() {
        if (downloader != null){
            return downloader.getEdition();
        }
        return null;
    }

    /**
     * Answering yes starts whatever getEditionToDownload picks, which for the two overloads above
     * is this same edition.
     */
    public void tryResumeDownloads(Context context, final PS_EditionModel downloadEdition, final V3_Listeners.ConfirmationListener answerListener){
        if (downloader == null && downloadEdition != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.str_resume_downloads))
                    .setCancelable(false)
                    .setPositiveButton(context.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            tryStartDownload();
                            if (answerListener != null){
                                answerListener.positive();
                            }
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Changes only the in-memory model to the paused state, so
                            // getEditionToDownload skips it until savedEditions is reloaded from
                            // the database.
                            downloadEdition.download_state = 1;
                            if (answerListener != null){
                                answerListener.negative();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    protected void tryStartDownload(){
        tryStartDownload(getEditionToDownload());
    }

    protected void tryStartDownload(final PS_EditionModel downloadEdition){
        tryStartDownload(downloadEdition, false);
    }

    /**
     * A pending removeAll consumes this call, so nothing starts after the queue is cleared.
     */
    protected void tryStartDownload(final PS_EditionModel downloadEdition, boolean accessGranted){
        if (clearMode){
            clearMode = false;
            doRemoveAll();
        }
        else{
            if (downloadEdition != null){
                if (accessGranted){
                    doDownload(downloadEdition);
                }
                else{
                    // Denial is handed to the application and leaves the queue as it is.
                    application.requestDownloadPermission(context,
                            downloadEdition.pubGuid,
                            downloadEdition.guid,
                            false,
                            new V3_Listeners.GetAccessListener() {
                                @Override
                                public void onAccessGranted() {
                                    doDownload(downloadEdition);
                                }

                                @Override
                                public void onAccessDenied() {
                                    application.accessDenied(context, downloadEdition.pubGuid, downloadEdition.guid, downloadEdition.date);
                                }
                            });
                }
            }
        }
    }

    /**
     * A call while a download is running is ignored, so the edition stays queued until a later
     * tryStartDownload picks it.
     */
    protected void doDownload(final PS_EditionModel downloadEdition){

            if (downloader == null){
                downloadEdition.downloadProgress = 0;
                editionDataSource.startDownload(downloadEdition.guid);

                downloader = getEditionDownloader();
                downloader.setEdition(downloadEdition);
                downloader.setEditionDataSource(editionDataSource);
                downloader.setContext(context);
                downloader.setApplication(application);
                downloader.setProgressListener(new V3_Listeners.ProgressListener() {
                    @Override
                    public void updateProgress(Integer progress) {
                        // Each progress value is stored before listeners hear of it, so a listener
                        // that reads the database sees the new value.
                        editionDataSource.setDownloadProgress(downloadEdition.guid, progress);
                        updateEditionProgress(downloadEdition.guid, progress);
                        notifiyDataChanged();
                        if (currentDownloadListener != null)
                        {
                            currentDownloadListener.progressUpdate(progress);
                        }

                    }

                    @Override
                    public void finished() {
                        editionDataSource.notifyDownloadFinished(downloadEdition.guid);
                        // downloadFinished clears the downloader field, which must happen before
                        // tryStartDownload, or doDownload would ignore the next edition.
                        downloadFinished(downloadEdition.guid);
                        notifiyDataChanged();
                        tryStartDownload();
                        if (currentDownloadListener != null)
                        {
                            currentDownloadListener.finished();
                        }
                    }

                    @Override
                    public void interupted() {
                        // The edition is stored as paused before the downloader is cleared and the
                        // next queued edition is tried.
                        editionDataSource.pauseDownload(downloadEdition.guid);
                        downloadInterupted();
                        notifiyDataChanged();
                        tryStartDownload();

                        if (currentDownloadListener != null)
                        {
                            currentDownloadListener.cancelled();
                        }
                    }
                });
                downloader.execute();
                downloadStarted(downloadEdition.guid);
                // Reloaded after the data source marks the download started so listeners see the
                // new state.
                savedEditions = editionDataSource.getEditions();
                notifiyDataChanged();
            }
    }

    /**
     * Factory for the downloader; a subclass can return another PS_EditionDownloader.
     */
    protected PS_EditionDownloader getEditionDownloader() {
        return new PS_PDFRetrieverFull();
    }

    /**
     * Empty hook called with each progress value, before the database listeners are told.
     */
    protected void updateEditionProgress(String editionGuid, int progress) {

    }

    public void downloadEdition(final PS_Edition edition, final Context context){
        downloadEdition(edition, context, false);
    }

    public void downloadEdition(final PS_Edition edition, final Context context, boolean accessGranted) {

        // Without a network only a toast is shown and nothing is queued.
        if (application.isNetworkAvailable()) {
            if (accessGranted){
                doDownloadEdition(edition);
            }
            else{
                application.requestDownloadPermission(context,
                        edition.pubguid,
                        edition.editionguid,
                        false,
                        new V3_Listeners.GetAccessListener() {
                            @Override
                            public void onAccessGranted() {
                                doDownloadEdition(edition);
                            }

                            @Override
                            public void onAccessDenied() {
                                application.accessDenied(context,edition.pubguid,edition.editionguid,edition.date);

                            }
                        });
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.str_no_network_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles an edition the user asked for: existing rows are resumed or reported, new ones are
     * added to the queue.
     */
    private void doDownloadEdition(final PS_Edition edition){
        PS_EditionModel existingEdition =  editionDataSource.getEdition(edition.editionguid);
        if (existingEdition != null){
            // 4: finished, 2: in progress, 1: paused
            if (existingEdition.download_state == 4 || existingEdition.download_state == 2){
                Toast.makeText(context,context.getResources().getString(R.string.str_edition_already_in_downloads), Toast.LENGTH_SHORT).show();
            }
            else if (existingEdition.download_state == 1){
                Toast.makeText(context,context.getResources().getString(R.string.str_download_will_be_resumed), Toast.LENGTH_SHORT).show();
                // Passes accessGranted as true because this method only runs after permission was
                // granted.
                tryStartDownload(existingEdition, true);
            }
        }
        else {
            this.application.trackDownload(edition.pubguid, edition.editionguid);
            Toast.makeText(context, context.getResources().getString(R.string.str_edition_added_to_download_queue), Toast.LENGTH_SHORT).show();
            // An empty page count is stored as 1; any other non-numeric text makes parseInt throw
            // NumberFormatException.
            editionDataSource.createEdition(edition.editionguid,edition.pubguid, edition.pages.equals("") ? 1 : Integer.parseInt(edition.pages), edition.name, edition.date, edition.pubName);
            savedEditions = editionDataSource.getEditions();
            notifiyDataChanged();
            // Starts the first eligible queued edition, which may differ from the one just added,
            // and requests permission again for it.
            tryStartDownload();
        }
    }

    /**
     * Matches the guid exactly (case-sensitive) and accepts paused or queued editions but not
     * finished ones; returns null when none match.
     */
    protected PS_EditionModel getEditionToDownload(String guid){
        PS_EditionModel downloadEdition = null;
        Iterator<PS_EditionModel> iterator = savedEditions.values().iterator();
        while(iterator.hasNext()){
            PS_EditionModel savedEdition = iterator.next();
            if (savedEdition.guid.equals(guid) && savedEdition.download_state < 4){
                downloadEdition = savedEdition;
                break;
            }
        }
        return downloadEdition;
    }

    /**
     * Returns the first edition in snapshot order whose state is below 4 and not 1; for states 4,
     * 1, 2 it returns the third, and for an all-finished or empty snapshot it returns null.
     */
    protected PS_EditionModel getEditionToDownload(){
        PS_EditionModel downloadEdition = null;
        Iterator<PS_EditionModel> iterator = savedEditions.values().iterator();

        while(iterator.hasNext()){
            PS_EditionModel savedEdition = iterator.next();
            if (savedEdition.download_state < 4 &&
                    savedEdition.download_state != 1){
                downloadEdition = savedEdition;
                break;
            }
        }
        return downloadEdition;
    }

    public void cancelDownload(String guid) {
        if (downloader != null){
            // Guids are compared case-insensitively here, unlike getEditionToDownload; only the
            // running edition is cancelled, and every branch deletes the row.
            if (downloader.getEditionGuid().equalsIgnoreCase(guid)){
                downloader.doCancel(false);
                deleteEdition(guid);
            }
            else{
                deleteEdition(guid);
            }
        }
        else{
            deleteEdition(guid);
        }
    }

    /**
     * Reloads and notifies database listeners before edition listeners hear of the deletion.
     */
    public void deleteEdition(String guid){
        editionDataSource.deleteEdition(guid);
        savedEditions = editionDataSource.getEditions();
        notifiyDataChanged();
        editionDeleted(guid);
    }

    /**
     * Cancels with true, the same flag removeAll and destroy use, then marks the edition paused
     * whether or not it was the running one.
     */
    public void pauseEdition(String guid) {
        if (downloader != null){
            if (downloader.getEditionGuid().equalsIgnoreCase(guid)){
                downloader.doCancel(true);
                pauseQueuedItem(guid);
            }
            else{
                pauseQueuedItem(guid);
            }
        }
        else{
            pauseQueuedItem(guid);
        }
        savedEditions = editionDataSource.getEditions();
        notifiyDataChanged();
    }

    /**
     * Updates the database and snapshot without notifying listeners; pauseEdition notifies
     * afterwards.
     */
    protected void pauseQueuedItem(String guid){
        editionDataSource.pauseDownload(guid);
        savedEditions = editionDataSource.getEditions();
    }

    /**
     * Like pauseQueuedItem, this sends no notification; callers must notify listeners themselves.
     */
    public void pauseDownload(String guid) {
        editionDataSource.pauseDownload(guid);
        savedEditions = editionDataSource.getEditions();
    }

    /**
     * Calls each database listener's finished in the order they were added, as LinkedHashMap keeps
     * insertion order.
     */
    protected void notifiyDataChanged() {
        for (V3_Listeners.GenericListener dbLlistener : dbListeners.values()) {
            dbLlistener.finished();
        }
    }

    public void addDbListener(String tag, V3_Listeners.GenericListener dbListener) {
        dbListeners.put(tag, dbListener);
    }

    public void removeDbListener(String tag) {
        dbListeners.remove(tag);
    }

    /**
     * Must run before tryStartDownload so that doDownload is not blocked by the old downloader.
     */
    protected void prepareNextDownload() {
        downloader = null;
        savedEditions = editionDataSource.getEditions();
    }

    protected void downloadFinished(String editionGuid) {
        for (EditionsListener editionsListener : editionsListeners) {
            editionsListener.editionFinished(editionGuid);
        }
        prepareNextDownload();
    }

    protected void downloadInterupted(){
        prepareNextDownload();
    }

    protected void editionDeleted(String editionGuid) {
        for (EditionsListener editionsListener : editionsListeners) {
            editionsListener.editionDeleted(editionGuid);
        }
    }

    protected void downloadStarted(String editionGuid) {
        if (currentDownloadListener != null){
            currentDownloadListener.started();
        }
        for (EditionsListener editionsListener : editionsListeners) {
            editionsListener.downloadStarted(editionGuid);
        }
    }

    /**
     * Copies one page into a new single-page PDF at the application's page path, then records it;
     * if writing fails it returns with no database row and no toast.
     */
    public void savePage( Page page,String pageguid,String eid,String pid, int pnum, String name, String date, String pubName ){

        try {
            PDFDoc newDoc = new PDFDoc();
            newDoc.pagePushBack(page);
            String fileName =  application.getPagePath(context,eid,pnum);
            newDoc.save(fileName, 0L, null);
        } catch (PDFNetException e) {
            e.printStackTrace();
            return;
        }

        // The file has already been written when the duplicate check runs, so an existing page's
        // file is overwritten.
        PS_PageModel docFound = editionDataSource.getPage(pageguid);

        if (docFound == null){
            editionDataSource.createPage(pageguid, eid, pid, pnum, name, date,pubName);
            Toast.makeText(context, context.getResources().getString(R.string.str_page_added_to_downloads), Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(context, context.getResources().getString(R.string.str_page_already_in_downloads), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Expects the page row to exist, because a null model makes page.eguid throw; the file is
     * removed before the row.
     */
    public void deletePage(String pageGuid) {
        PS_PageModel page = editionDataSource.getPage(pageGuid);
        File pPath = new File(application.getPagePath(application, page.eguid, page.page));

        if (pPath.exists()) {
            pPath.delete();
        }

        editionDataSource.deletePage(pageGuid);
        notifiyDataChanged();
    }

    public interface EditionsListener {
        void editionFinished(String editionGuid);

        void editionDeleted(String editionGuid);

        void downloadStarted(String editionGuid);
    }

    /**
     * A list, so adding the same listener twice makes it receive each callback twice.
     */
    private ArrayList<EditionsListener> editionsListeners = new ArrayList<EditionsListener>();

    /**
     * Replaces the context used for toasts and permission requests, and for downloaders created
     * afterwards.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void addEditionListener(EditionsListener editionsListener) {
        editionsListeners.add(editionsListener);
    }

    public void removeEditionListener(EditionsListener editionsListener) {
        editionsListeners.remove(editionsListener);
    }

    public ArrayList<EditionsListener> getEditionsListeners(){
        return editionsListeners;
    }

    /**
     * With a download running, removal waits for that downloader's callback to reach
     * tryStartDownload; otherwise it runs now.
     */
    public void removeAll() {

        if (downloader != null){
            clearMode = true;
            downloader.doCancel(true);
        }
        else{
            doRemoveAll();
        }

    }

    private void doRemoveAll() {

        editionDataSource.removeAll();
        savedEditions = editionDataSource.getEditions();
        notifiyDataChanged();
    }

}
