/*
 * Fetches feeds for generated views and hands the parsed content to the view maker. Only one
 * retriever runs at a time. Requests for the same URL share one listener, and the views waiting on
 * it are collected under that listener. Requests that arrive while the retriever is busy are
 * pushed onto a stack. When a feed finishes, parseFeedForViews parses it once per waiting view,
 * clears that URL's maps and starts the next queued request. If the cache cannot supply the feed,
 * showNotAvailableForView does the same cleanup but marks each view as unavailable. Per-URL
 * timestamps decide whether a fresh fetch is needed.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.FeedDownload;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.parsers.JsonFeedParser;
import com.sollario.infinity.components.parsers.XmlFeedParser;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.PuzzleView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FeedMinion {

    protected static final String TAG = "FeedMinion";

    public ViewMaker viewMaker;
    /**
     * The one active retriever. While it is non-null, new requests are queued in targets instead
     * of starting a download.
     */
    protected PS_HttpRetrieverV25 downloader;
    /**
     * Maps each listener to the view identifiers waiting on its URL.
     */
    protected HashMap<PS_HttpRetrieverV25.HttpRetrieverListenerV25, ArrayList<String>> downloadListenersMap;
    /**
     * Maps the full request URL (target plus appendix) to its listener, so views asking for the
     * same URL share one listener.
     */
    protected HashMap<String, PS_HttpRetrieverV25.HttpRetrieverListenerV25> listenersMap;
    /**
     * Reverse of listenersMap. It lets a listener callback find its own full request URL.
     */
    protected HashMap<PS_HttpRetrieverV25.HttpRetrieverListenerV25, String> listenersTargetMap;
    /**
     * Records, per full request URL, when a fetch was last started or delivered.
     * isDownloadedRecently reads it.
     */
    protected HashMap<String, Long> dataUrlTimeStamps;
    /**
     * Holds requests that arrived while downloader was busy. Because it is a Stack, the most
     * recent request resumes first.
     */
    protected Stack<FeedDownload> targets;

    public FeedMinion()
    {
        downloadListenersMap = new HashMap<>();
        listenersMap = new HashMap<>();
        listenersTargetMap = new HashMap<>();
        dataUrlTimeStamps = new HashMap<>();
        targets = new Stack<>();
    }

    public void downloadFeed(String target, String viewIdentifier, ViewConfiguration viewConfiguration, State defaultState) {
        try {

            // An invalid URL is only logged and registers no view.
            if (URLUtil.isValidUrl(target)) {
                String appendix = "";
                // Devices whose manufacturer string matches get the "&kindle=true" flag, unless
                // the URL already contains it.
                if(Build.MANUFACTURER.toLowerCase().contains("amazon"))
                {
                    if(!target.contains("kindle=true")) {
                        appendix = "&kindle=true";
                    }
                }

                // URLs containing the products URL from resources also get the user locale. Such a
                // URL can end up as target + "&kindle=true&locale=" + userLocale.
                if(target.toLowerCase().contains(viewMaker.fragment.getString(R.string.urls_products)))
                {
                    appendix += "&locale="+InfinityApplication.userLocale;
                }

                // Every map here is keyed by target plus appendix, not target alone, so queued
                // requests and lookups all use the full URL.
                PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = listenersMap.get(target + appendix);
                if (listener == null) {
                    listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

                        @Override
                        public void finished(String result, boolean fromCache) {
                            // Passing this lets parseFeedForViews find the views and URL
                            // registered to this particular listener.
                            parseFeedForViews(this, result, fromCache);
                        }

                        @Override
                        public void cancelled() {
                            // Clearing downloader lets the next downloadFeed call start a new
                            // retriever.
                            downloader = null;
                            viewMaker.removeProgressView();
                        }

                        @Override
                        public void failed(DownloaderException ex) {
                            String target = listenersTargetMap.get(this);
                            Log.e(TAG, "Error - " + ex.getHttpCode() + " : " + ex.error().name() + "[" + target + "]");

                            // Most errors report the file as not parsed and free the retriever
                            // slot, but only while the fragment is attached. The
                            // BADDOWNLOAD_NOCACHE error instead marks every waiting view as not
                            // available.
                            if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                if (downloader != null) {
                                    if (viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.isAdded()) {
                                        downloader.fileDidNotParse(viewMaker.fragment.getActivity(), target, "feeds", false, true, false);
                                        downloader = null;
                                    }
                                }
                            } else {
                                downloader = null;
                                showNotAvailableForView(this);
                            }

                            viewMaker.removeProgressView();
                        }
                    };
                    listenersMap.put(target + appendix, listener);
                    listenersTargetMap.put(listener, target + appendix);
                }

                ArrayList<String> listeners = downloadListenersMap.get(listener);
                if (listeners == null) {
                    listeners = new ArrayList<String>();
                    downloadListenersMap.put(listener, listeners);
                }
                // A view that asks twice for the same URL is registered only once.
                if (!listeners.contains(viewIdentifier)) {
                    listeners.add(viewIdentifier);
                }
Log.w("Robin", "Feed: "+target+appendix);
                // With no active retriever, a URL that was not fetched recently is stamped and
                // fetched. On Wi-Fi, and on other networks with no local file, the four-argument
                // constructor is used; otherwise the six-argument one is used when a local file
                // exists. When offline with no file, the view is told the feed is unavailable. A
                // URL fetched recently always uses the six-argument form.
                if (downloader == null) {
                    if (!isDownloadedRecently(target+appendix)) {
                        // The stamp is set when the fetch starts, so a second request inside the
                        // freshness window takes the recent path.
                        dataUrlTimeStamps.put(target+appendix, System.currentTimeMillis());
                        if (viewMaker.fragment.application.isNetworkAvailable()) {
                            if (PS_HttpUtils.isConnectedWifi(viewMaker.fragment.getActivity())) {
                                downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target+appendix, "feeds", true, listener);
                            } else {
                                if (viewMaker.fragment.application.fileExists(target+appendix)) {
                                    downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target+appendix, "feeds", true, true, true, listener);
                                } else {
                                    downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target+appendix, "feeds", true, listener);
                                }
                            }
                        } else
                        {
                            if (viewMaker.fragment.application.fileExists(target+appendix)) {
                                downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target+appendix, "feeds", true, true, true, listener);
                            } else {
                                tellViewFeedNotAvailable(viewConfiguration);
                            }
                        }
                    }
                    else
                    {
                        downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target+appendix, "feeds", true, true, true, listener);
                    }
                    // downloader stays null only in the offline case with no file, so nothing is
                    // executed then.
                    if(downloader != null) {
                        downloader.execute();
                    }
                } else {

                    // While the retriever is busy, a request that is offline and has no local file
                    // gets the not-available notice at once. Any other request is queued with its
                    // state for later.
                    if (!viewMaker.fragment.application.isNetworkAvailable() && !viewMaker.fragment.application.fileExists(target+appendix)) {
                        tellViewFeedNotAvailable(viewConfiguration);
                    } else {
                        FeedDownload feedDownload = new FeedDownload();
                        feedDownload.target = target+appendix;
                        feedDownload.identifier = viewIdentifier;
                        feedDownload.viewConfiguration = viewConfiguration;
                        feedDownload.state = defaultState;
                        targets.push(feedDownload);
                    }
                }
            } else {
                Log.e(TAG, "Error - invalid url [" + target + "]");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false, meaning fetch fresh, when the stamp or file date is stale or no file exists.
     * Otherwise it returns true, including when viewMaker is not ready or an exception occurs. For
     * example, a non-editions URL stamped 2 minutes ago gives a diff of 120000, which is under
     * 300000 and not 0. compareTimeDiff is then false, and this method returns true.
     */
    protected boolean isDownloadedRecently(String target) {
        try {
            Long timeStamp = dataUrlTimeStamps.get(target);
            if(timeStamp != null)
            {
                if(compareTimeDiff(timeStamp, target))
                {
                    return false;
                }
            }
            else
            {
                //Check file last modified
                if(viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.application != null) {
                    // When there is no in-memory stamp, the local file's last-modified time is
                    // used instead.
                    File existingFile = viewMaker.fragment.application.getExistingFileForUrl(target);
                    if(existingFile == null)
                    {
                        return false;
                    }
                    else {
                        long existingTimeStamp = existingFile.lastModified();
                        if (compareTimeDiff(existingTimeStamp, target)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // True when the cached copy is considered stale
    protected boolean compareTimeDiff(Long timeStamp, String target)
    {
        final long now = System.currentTimeMillis();
        // A null stamp gives a diff of 0, which counts as stale below.
        long diff = now - (timeStamp == null ? now : timeStamp);

        // The editions URL stays fresh for 3600000 ms (one hour) and other URLs for 300000 ms
        // (five minutes). A diff of exactly 0 is also treated as stale.
        if(diff == 0 || (target.contains("get_editions_android.aspx") ? diff > 3600000 : diff > 300000))
        {
            return true;
        }
        return false;
    }

    protected void parseFeedForViews(PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener, final String rawFeedContent, final boolean fromCache)
    {
        try
        {
            ArrayList<String> ids = downloadListenersMap.get(listener);
            String target = listenersTargetMap.get(listener);
            // Each waiting view parses the raw feed itself, using its own configuration's
            // dataRootPath, so views sharing a URL can read different parts of it.
            for(String id : ids) {
                ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);
                if(viewConfiguration == null)
                {
                    viewConfiguration = viewMaker.uniqueConfigurations.get(id);
                }

                if(viewConfiguration == null)
                {
                    // Identifiers with a suffix fall back to the part before the first underscore.
                    // For example, "news_3" uses the "news" configuration.
                    if(id.contains("_"))
                    {
                        String tempTarget = id.substring(0, id.indexOf("_"));
                        if(viewMaker.viewConfigurations.containsKey(tempTarget))
                        {
                            viewConfiguration = viewMaker.viewConfigurations.get(tempTarget);
                        }
                        else if(viewMaker.uniqueConfigurations.containsKey(tempTarget))
                        {
                            viewConfiguration = viewMaker.uniqueConfigurations.get(tempTarget);
                        }
                    }
                }

                String stateName = viewMaker.chosenStates.get(id);
                // A view with no chosen state is shown in the "default" state.
                if(stateName == null)
                {
                    stateName = "default";
                }
                State state = StateMinion.getChosenState(viewConfiguration, stateName, viewMaker.isPortrait);

                // The first parse, whether it succeeds or fails, reports to downloader and sets it
                // to null. Later ids in this loop therefore do not report again.
                ArrayList<FeedContent> feedContent = parseFeed(rawFeedContent, viewConfiguration, fromCache, target);

                if (feedContent != null)
                {
                    viewMaker.displayFeedContent(feedContent, viewConfiguration, id, state, null);
                }
                else
                {
                    Log.e(TAG, "Error - feedContent is null");
                }
            }

            // After these maps are cleared, a later request for this URL creates a new listener
            // and a new view list.
            listenersMap.remove(target);
            downloadListenersMap.remove(listener);
            listenersTargetMap.remove(listener);

            // The queued request starts only after parseFeed has cleared downloader, so it takes
            // the free retriever slot instead of being queued again.
            if(targets.size()>0)
            {
                FeedDownload feedDownload = targets.pop();
                downloadFeed(feedDownload.target, feedDownload.identifier, feedDownload.viewConfiguration, feedDownload.state);
            }

            // The stamp is written after parsing, so the freshness window counts from delivery.
            dataUrlTimeStamps.put(target, System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected ArrayList<FeedContent> parseFeed(String rawFeedContent, ViewConfiguration viewConfiguration, boolean fromCache, String target)
    {
        try
        {
            ArrayList<FeedContent> feedContent = null;

            // The first character picks the parser. Any other start leaves feedContent null, and
            // the feed is reported as not parsed.
            if (rawFeedContent.startsWith("{") || rawFeedContent.startsWith("[")) {
                JsonFeedParser jsonFeedParser = new JsonFeedParser();
                feedContent = jsonFeedParser.parse(rawFeedContent, viewConfiguration.dataRootPath);
            } else if (rawFeedContent.startsWith("<")) {
                //It is XML
                XmlFeedParser xmlFeedParser = new XmlFeedParser();
                // getBytes encodes the text with the platform default charset.
                InputStream stream = new ByteArrayInputStream(rawFeedContent.getBytes());
                feedContent = xmlFeedParser.parse(stream, viewConfiguration.dataRootPath);
            }

            if (feedContent != null) {
                // Reporting success or failure to the retriever is what frees the single download
                // slot. Without it, every later request would be queued.
                if (downloader != null) {
                    if(viewMaker != null && viewMaker.rootView!= null) {
                        downloader.fileParsedCorrectly(viewMaker.rootView.getContext(), target, "feeds", fromCache);
                        downloader = null;
                    }
                }

                feedContent.trimToSize();
                return feedContent;
            } else {
                Log.e(TAG, "Error - feed content null");
                if (downloader != null) {
                    downloader.fileDidNotParse(viewMaker.rootView.getContext(), target, "feeds", fromCache, true, false);
                    downloader = null;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected void showNotAvailableForView(PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener)
    {
        try {
            // Uses the same configuration lookup and cleanup as parseFeedForViews, but tells each
            // view the feed is unavailable. No timestamp is written here.
            ArrayList<String> ids = downloadListenersMap.get(listener);
            if (ids != null) {
                String feedUrl = listenersTargetMap.get(listener);

                for(String id : ids) {
                    ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);
                    if(viewConfiguration == null)
                    {
                        viewConfiguration = viewMaker.uniqueConfigurations.get(id);
                    }

                    if(viewConfiguration == null)
                    {
                        if(id.contains("_"))
                        {
                            String tempTarget = id.substring(0, id.indexOf("_"));
                            if(viewMaker.viewConfigurations.containsKey(tempTarget))
                            {
                                viewConfiguration = viewMaker.viewConfigurations.get(tempTarget);
                            }
                            else if(viewMaker.uniqueConfigurations.containsKey(tempTarget))
                            {
                                viewConfiguration = viewMaker.uniqueConfigurations.get(tempTarget);
                            }
                        }
                    }
                    // A null configuration is ignored by tellViewFeedNotAvailable, so ids that
                    // resolve to nothing are skipped.
                    tellViewFeedNotAvailable(viewConfiguration);
                }
                listenersMap.remove(feedUrl);
                downloadListenersMap.remove(listener);
                listenersTargetMap.remove(listener);

                if(targets.size()>0)
                {
                    FeedDownload feedDownload = targets.pop();
                    downloadFeed(feedDownload.target, feedDownload.identifier, feedDownload.viewConfiguration, feedDownload.state);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void tellViewFeedNotAvailable(ViewConfiguration viewConfiguration) {
        if (viewConfiguration != null) {
            try {
                // The view is searched by configuration identifier under generatedView. Only the
                // two listed view types get the offline notice; any other type is left unchanged.
                View basicView = viewMaker.generatedView.findViewWithTag(viewConfiguration.identifier);
                if (basicView != null) {
                    switch (viewConfiguration.type) {
                        case "PSLCollectionView":
                            InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
                            recyclerView.showNotAvailableOffline();
                            break;
                        case "PSLPuzzleView":
                            PuzzleView puzzleView = (PuzzleView) basicView;
                            puzzleView.showNotAvailableOffline();
                            break;
                    }
                } else
                {
                    Log.v("Robin", "Target view for telling is not available");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
