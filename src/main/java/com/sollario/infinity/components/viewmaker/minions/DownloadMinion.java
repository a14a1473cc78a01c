/*
 * Relays download events from the application's download manager to generated views, which are
 * looked up by tag. Callers fill downloadViewMap and progressViewMap with tags keyed by download
 * id. The listener built in the constructor sends start, resume and finish events to changeState
 * and progress events to updateProgress. Those methods update view states through the state minion
 * and fire view events through the event minion. The query methods read the last recorded progress
 * or the edition's stored download_state. destroy unregisters the listener and clears references,
 * so it must be called last.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.view.View;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadMinion {

    public static final String TAG = "DownloadMinion";

    public ViewMaker viewMaker;
    protected InfinityDownloadManager downloadManager;
    public PS_EditionDataSource editionDataSource;
    /**
     * Maps a download id to the tags of views that show its download state. An entry is removed
     * once the "downloaded" state has been delivered to a non-empty list.
     */
    public HashMap<String, ArrayList<String>> downloadViewMap;
    /**
     * Maps a download id to the tags of views that show its progress. Entries are never removed in
     * this class.
     */
    public HashMap<String, ArrayList<String>> progressViewMap;
    /**
     * Holds the last progress value received for each edition guid. getDownloadProgress reads it
     * back.
     */
    public HashMap<String, Integer> downloadsProgress;
    protected Listeners.EditionChangeListener editionChangeListener;

    public DownloadMinion(ViewMaker _viewMaker)
    {
        viewMaker = _viewMaker;
        downloadViewMap = new HashMap<>();
        progressViewMap = new HashMap<>();
        downloadsProgress = new HashMap<>();

        // Only the start, resume, finish and progress callbacks do anything. Pause, cancel and
        // delete events are ignored here.
        editionChangeListener = new Listeners.EditionChangeListener() {
            @Override
            public void resumeDownload(String editionGuid) {
                changeState("downloading", editionGuid);
            }

            @Override
            public void pauseDownload(String guid) {
            }

            @Override
            public void downloadStarted(String editionGuid) {
                changeState("downloading", editionGuid);
            }

            @Override
            public void downloadFinished(String editionGuid) {
                changeState("downloaded", editionGuid);
            }

            @Override
            public void deletePage(String pageGuid) {
            }

            @Override
            public void deleteEdition(String guid) {
            }

            @Override
            public void cancelDownload(String guid) {

            }

            @Override
            public void progressUpdate(String editionGuid, int progress) {
                updateProgress(editionGuid, progress);
            }
        };
        // Registration reads viewMaker.fragment.application at construction time. If the
        // application or its manager is missing, downloadManager and editionDataSource stay null.
        setListener();
    }

    public void setListener()
    {
        try
        {
            InfinityApplication application = viewMaker.fragment.application;
            if(application != null) {
                downloadManager = (InfinityDownloadManager) application.getDownloadManager();
                if (downloadManager != null)
                {
                    if (downloadManager.downloadChangeListeners != null) {
                        // The contains check stops a repeated setListener call from registering
                        // the same listener twice, which would double every state update.
                        if (!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
                            downloadManager.downloadChangeListeners.add(editionChangeListener);
                        }
                    }
                    editionDataSource = downloadManager.getEditionDataSource();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void changeState(String stateName, String downloadId)
    {
        try {
            ArrayList<String> downloadingListeners = downloadViewMap.get(downloadId);
            if(downloadingListeners != null) {
                boolean isFinished = false;
                for(String identifier : downloadingListeners)
                {
                    viewMaker.stateMinion.updateView(identifier, stateName);
                    // Only the finished state also fires the "DownloadComplete" event on the
                    // tagged view found under rootView.
                    if(stateName.equalsIgnoreCase("downloaded"))
                    {
                        View view = viewMaker.rootView.findViewWithTag(identifier);
                        viewMaker.eventMinion.doEvents(view, "DownloadComplete");
                        isFinished = true;
                    }
                }
                // The entry is removed after the loop rather than inside it, so the list is not
                // changed while it is being iterated.
                if(isFinished)
                {
                    downloadViewMap.remove(downloadId);
                }
            }

            ArrayList<String> progressListeners = progressViewMap.get(downloadId);
            if(progressListeners != null) {
                for(String identifier : progressListeners)
                {
                    viewMaker.stateMinion.updateView(identifier, stateName);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void updateProgress(String editionGuid, int progress) {
        try {

            // Progress is stored before the events fire, so a handler that calls
            // getDownloadProgress during "progressUpdate" gets the new value.
            downloadsProgress.put(editionGuid, progress);
            ArrayList<String> progressListeners = progressViewMap.get(editionGuid);
            if (progressListeners != null) {
                for (String identifier : progressListeners) {
                    View view = viewMaker.rootView.findViewWithTag(identifier);
                    if (view != null) {
                        viewMaker.eventMinion.doEvents(view, "progressUpdate");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getDownloadProgress(String targetId) {
        try {

            // An id with no recorded progress reports 0.
            if(downloadsProgress.containsKey(targetId)) {
                return downloadsProgress.get(targetId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public boolean isDownloadingTarget(String targetId)
    {
        try
        {
            PS_EditionModel edition = editionDataSource.getEdition(targetId);
            if(edition != null) {
                // download_state 0 and 2 count as downloading. An unknown edition gives false, and
                // so does a missing data source, because its exception is caught.
                return (edition.download_state == 2 || edition.download_state == 0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean isDownloadedTarget(String targetId)
    {
        try
        {
            PS_EditionModel edition = editionDataSource.getEdition(targetId);
            if(edition != null) {
                // Only download_state 4 counts as downloaded.
                if (edition.download_state == 4) {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public void destroy()
    {
        try
        {
            // After this call every field the other methods use is null. Unregistering stops the
            // manager from calling back into this instance.
            downloadManager.downloadChangeListeners.remove(editionChangeListener);
            editionChangeListener = null;
            editionDataSource = null;
            downloadManager = null;
            viewMaker = null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
