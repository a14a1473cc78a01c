/*
 * Runs a paged edition reader: it fetches an edition's page list over HTTP or from cache, parses
 * it off the main thread into pageGroups, and feeds those groups to a horizontal ViewPager and a
 * hidden thumbnail strip. Each pager position is one group holding a single page or, when double
 * paged, a two-page spread, and setDoublePaged regroups the same pages when the layout changes.
 * Page moves flow through the two page-change listeners into horizontalPageNumber, the shared
 * pageIndex map and triggerOnValueChangedEvents, which notifies the host and sends analytics.
 * After the pages parse, the fragment starts or follows a background download of the edition's
 * files and then fetches an optional custom popup menu. Setup depends on order: listeners are
 * built in onActivityCreated, adapters in setupViews, and parsed groups arrive through
 * updateAdapter and jumpToPage.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailGroupAdapter;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.parser.MenuParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pdftron.PDF.PDFNet;

/**
 * Extends BasicFragment, whose inherited application field is used throughout for the download
 * manager, the shared pageIndex map, tracking settings, cached templates and network checks.
 */
public class ReaderFragment extends BasicFragment {

    public static final String TAG = "ReaderFragment";

    public PS_Edition edition;
    /**
     * Outer index is the pager position; each group holds one entry, or two for a double-paged
     * spread, and each entry is itself a list of ReaderPage; setDoublePaged flattens the middle
     * level and regroups it.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;

    /**
     * After jumpToPage this is the pager position (group index); values taken from saved state,
     * bundles or pageIndex are passed through jumpToPage, which converts them in double-paged
     * mode.
     */
    public int horizontalPageNumber = 0;
    /**
     * Set only by the vertical listener; it is the position inside the current group, not a page
     * of the whole edition.
     */
    public int verticalPageNumber = 0;

    protected ViewPager.OnPageChangeListener horizontalPageChangeListener;
    protected ViewPager.OnPageChangeListener verticalPageChangeListener;
    /**
     * Its selectedGroup is driven by the horizontal listener so the strip highlights the group on
     * screen.
     */
    public ThumbnailGroupAdapter thumbnailGroupAdapter;
    protected HorizontalAdapter pageAdapter;
    /**
     * Optional hook for the host, called after each page tap has toggled the thumbnail strip.
     */
    public View.OnClickListener publicPageClickListener;

    /**
     * Hex colour parsed with Color.parseColor; used to tint both progress drawables and passed to
     * the thumbnail adapter and search screen.
     */
    public String foregroundColour = "#0099ff";
    /**
     * Starts true in landscape and is saved and restored across recreation; the parser, both
     * adapters and the page arithmetic all read it.
     */
    public boolean isDoublePaged = false;

    /**
     * Called only by toggleTutorial, and only when set.
     */
    public com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;

    /**
     * Gate so one page change produces one notification; the page listeners and
     * onConfigurationChanged reset it, triggerOnValueChangedEvents sets it.
     */
    protected boolean alreadyNotified = false;
    /**
     * Receives the key "pageNumber" with horizontalPageNumber as a string, about 100 ms after each
     * new page.
     */
    public Listeners.ValueChangeListener pageChangeListener;

    protected View.OnClickListener pageClickListener;
    protected com.sollario.infinity.reader.Listeners.ThumbClickListener thumbClickListener;
    protected HListView thumbnails;
    protected ViewPager viewPager;
    protected ProgressBar progressBar;
    protected ProgressBar loadingSpinner;
    /**
     * Shared by the page-list and menu downloads; the menu download overwrites it, so the
     * page-list result must be confirmed before that download starts.
     */
    protected String downloadUrl;
    /**
     * Created only on the progressive path of checkProgressiveDownload; cancelled when another
     * edition is opened and when the fragment is destroyed.
     */
    public InfinityProgressiveDownloader progressiveDownloader;
    /**
     * Shared by both downloads and set to null once its result has been reported, so a late
     * callback does not report twice.
     */
    protected PS_HttpRetrieverV25 downloader;
    /**
     * One instance per fragment, so the same object can be added to and later removed from the
     * download manager's listener list.
     */
    protected Listeners.EditionChangeListener editionChangeListener;
    /**
     * Stays null until a non-empty custom menu parses; while null, openReaderMenu shows the
     * built-in menu resource.
     */
    protected ArrayList<CustomMenuItem> customMenuItems;
    protected String editionGuid;
    protected String publicationGuid;
    protected InfinityDownloadManager downloadManager;
    protected PS_EditionDataSource dataSource;
    /**
     * Set on the progressive path and read in downloadFinished to decide whether the download
     * manager is told the download ended.
     */
    protected boolean isProgressive;
    /**
     * True once a page list has been shown; while false, page moves are not written to pageIndex
     * and setupViews may start the page download.
     */
    protected boolean isLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_reader, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.readerFragment_pager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.readerFragment_progressBar);
        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.readerFragment_loadingSpinner);
        thumbnails = (HListView) rootView.findViewById(R.id.readerFragment_thumbnails);
        // The strip stays hidden until a page tap toggles it.
        thumbnails.setVisibility(View.GONE);

        // Landscape starts in double-paged mode; saved state read later in onActivityCreated can
        // override this.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isDoublePaged = true;
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in onActivityCreated; horizontalPageNumber is stored as
        // "pageNumber".
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putBoolean("isDoublePaged", isDoublePaged);
        outState.putInt("pageNumber", this.horizontalPageNumber);
        outState.putString("foregroundColour", this.foregroundColour);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            //Parse out saved instance state
            if(savedInstanceState != null){
                // Restore runs before anything else reads these fields, so the pager and URLs are
                // built for the saved edition and mode.
                editionGuid = savedInstanceState.getString("editionGuid");
                publicationGuid = savedInstanceState.getString("publicationGuid");
                isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
                horizontalPageNumber = savedInstanceState.getInt("pageNumber");
                foregroundColour = savedInstanceState.getString("foregroundColour");
            }

            // Initializes the PDFNet library with the bundled raw resource before setupViews
            // creates the pager adapter.
            PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");

            // The thumbnail adapter reports a group index; in double-paged mode it is doubled so
            // jumpToPage's halving returns the same group, e.g. group 3 becomes 6 and then (6+1)/2
            // = 3.
            thumbClickListener = new com.sollario.infinity.reader.Listeners.ThumbClickListener() {
                @Override
                public void pageClicked(int position, int pageGroupNumber) {
                    if(isDoublePaged){
                        jumpToPage(position, pageGroupNumber * 2);
                    }
                    else {
                        jumpToPage(position, pageGroupNumber);
                    }
                }
            };

            // Each tap on a page toggles the thumbnail strip, then forwards the tap to the host.
            pageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(thumbnails.getVisibility() == View.GONE){
                        thumbnails.setVisibility(View.VISIBLE);

                        // The strip has no size until it is laid out after becoming visible, so
                        // scrolling waits for a layout pass.
                        thumbnails.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void onGlobalLayout() {
                                // A zero height means layout has not happened yet; the listener is
                                // removed once it has, so it scrolls only once per reveal, using
                                // the older method name below Jelly Bean.
                                if (thumbnails.getHeight() > 0) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        thumbnails.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    } else {
                                        thumbnails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }

                                    // Brings the current group into view in the newly shown strip.
                                    thumbnails.setSelection(horizontalPageNumber);
                                }
                            }
                        });
                    }
                    else {
                        thumbnails.setVisibility(View.GONE);
                    }

                    // Host listener is optional.
                    if(publicPageClickListener != null){
                        publicPageClickListener.onClick(v);
                    }
                }
            };

            // Attached to each group's inner pager through the adapter; tracks the position within
            // the current group.
            verticalPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Clearing the gate lets a move within the same group notify again, though the
                    // value reported is still horizontalPageNumber.
                    alreadyNotified = false;
                    verticalPageNumber = position;
                    // Highlights the vertical position in the thumbnail list of the current group.
                    updateThumbnails(position);
                    triggerOnValueChangedEvents();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };

            // Registered on the main pager; updateAdapter also calls it directly to resync the
            // strip after the adapters are rebuilt.
            horizontalPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    alreadyNotified = false;
                    // Redrawing the group adapter moves the highlight to the new group.
                    thumbnailGroupAdapter.selectedGroup = position;
                    thumbnailGroupAdapter.notifyDataSetChanged();

                    // Jumps of more than one group snap the strip, short moves animate; e.g. going
                    // from group 2 to group 7 snaps, from 2 to 3 scrolls.
                    if(Math.abs(position - horizontalPageNumber) > 1){
                        thumbnails.setSelection(position);
                    }
                    else{
                        thumbnails.smoothScrollToPosition(position);
                    }

                    // Skipped while a page list is still loading, so the position restored from
                    // pageIndex is not overwritten during the restore itself.
                    if(isLoaded){
                        // Stored in single-page numbering: in double-paged mode group 3 is stored
                        // as 5 and group 0 as 0; jumpToPage maps 5 back to (5+1)/2 = 3.
                        application.pageIndex.put(publicationGuid + "." + editionGuid, isDoublePaged && position > 0 ? position * 2 - 1 : position);
                        // Only a real move updates horizontalPageNumber and notifies; the replay
                        // from updateAdapter passes the current value and so fires nothing here.
                        if(horizontalPageNumber != position){
                            horizontalPageNumber = position;
                            triggerOnValueChangedEvents();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };

            // Must be attached before updateAdapter or jumpToPage change the current item, since
            // both rely on it firing.
            viewPager.setOnPageChangeListener(horizontalPageChangeListener);

            // Shared by the download manager and the progressive downloader; every handler that
            // acts ignores events for other editions.
            editionChangeListener = new Listeners.EditionChangeListener() {

                @Override
                public void resumeDownload(String eGuid){

                }

                @Override
                public void progressUpdate(String eGuid, int progress) {
                    // Progress events for other editions are ignored.
                    if(eGuid.equals(editionGuid)){
                        // The bar starts indeterminate and switches to a determinate bar on the
                        // first real progress value.
                        if(progressBar.isIndeterminate()) {
                            progressBar.setIndeterminate(false);
                        }

                        progressBar.setProgress(progress);
                    }
                }

                @Override
                public void pauseDownload(String eGuid){

                }

                @Override
                public void downloadStarted(String eGuid) {
                    // Shows the bar only for this fragment's edition.
                    if(eGuid.equals(editionGuid)) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void downloadFinished(String eGuid) {
                    // Only the matching edition is recorded as downloaded.
                    if(eGuid.equals(editionGuid)) {
                        progressBar.setVisibility(View.GONE);
                        // The page count string becomes an int, with 0 when it is empty or null.
                        dataSource.createEdition(edition.editionguid,
                                edition.pubguid,
                                StaticUtils.isNotEmptyOrNull(edition.pages) ? Integer.parseInt(edition.pages) : 0,
                                edition.name,
                                edition.date,
                                edition.pubName);

                        // Marks the stored edition fully downloaded before notifying, so listeners
                        // reading the data source see 100.
                        dataSource.setDownloadProgress(edition.editionguid, 100);
                        dataSource.notifyDownloadFinished(edition.editionguid);

                        if(downloadManager != null) {

                            // The download manager is told only when this fragment ran the
                            // progressive download itself.
                            if(isProgressive){
                                downloadManager.downloadFinished(editionGuid);
                            }

                            // Unregisters so later events for this edition no longer reach this
                            // fragment.
                            if(downloadManager.downloadChangeListeners != null){
                                downloadManager.downloadChangeListeners.remove(editionChangeListener);
                            }

                        }
                    }
                }

                @Override
                public void cancelDownload(String eGuid){

                }

                @Override
                public void deletePage(String eGuid) {

                }

                @Override
                public void deleteEdition(String eGuid){

                }
            };

            // The data source is kept for downloadFinished, which writes the finished edition into
            // it.
            downloadManager = (InfinityDownloadManager) application.getDownloadManager();
            dataSource = downloadManager.getEditionDataSource();

            // Host activities pass the edition under "readerBundle"; without it the reader waits
            // for updateReader.
            if (getArguments() != null) {
                Bundle readerBundle = getArguments().getBundle("readerBundle");

                if (readerBundle != null) {
                    updateReader(readerBundle);
                }
            }

        } catch (Exception ex) {
            // Errors above are only logged, so setupViews below still runs.
            ex.printStackTrace();
        }

        // Outside the try so adapters are created even if setup above failed; it also starts the
        // page download when an edition guid is already known.
        setupViews();
    }

    /**
     * Chooses between downloading the edition's files page by page here and following a download
     * already known to the download manager.
     */
    protected void checkProgressiveDownload() {
        try {

            InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();
            // A stored model means the download manager already knows this edition.
            PS_EditionModel editionModel = downloadManager.getEditionDataSource().getEdition(editionGuid);

            // Unknown edition while online: this fragment downloads the pages itself into the same
            // folder the thumbnail adapter reads.
            if (editionModel == null && application.isNetworkAvailable()) {

                // Needs the parsed groups, so this runs only after parseEditionPages has set them.
                if (pageGroups != null && pageGroups.size() > 0) {
                    progressiveDownloader = new InfinityProgressiveDownloader();
                    progressiveDownloader.context = application;
                    progressiveDownloader.publicationGuid = publicationGuid;
                    progressiveDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
                    progressiveDownloader.pageGroups = pageGroups;
                    progressiveDownloader.editionGuid = editionGuid;
                    progressiveDownloader.editionChangeListener = editionChangeListener;
                    progressiveDownloader.downloadPages();
                }
                else{
                    // With no pages to fetch the bar is hidden.
                    progressBar.setVisibility(View.GONE);
                }

                // Set even when no pages were fetched, so a later downloadFinished for this
                // edition still informs the manager.
                isProgressive = true;

            } else {

                // The network check must come first: an unknown edition while offline also lands
                // here with a null model, and short-circuiting avoids reading download_state;
                // state 4 hides the bar as well.
                if (!application.isNetworkAvailable() || editionModel.download_state == 4) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Otherwise follows the manager's progress, adding the listener only once.
                    if (!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
                        downloadManager.downloadChangeListeners.add(editionChangeListener);
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Notifies the host of the current page and records a page view, at most once per page change.
     */
    public void triggerOnValueChangedEvents() {
        try {
            if(pageChangeListener != null && !alreadyNotified){

                if(getView() != null) {
                    // Delayed by 100 ms; horizontalPageNumber is read when the runnable runs, not
                    // when it is posted. Without a view the host is not notified, but tracking
                    // still runs.
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageChangeListener.valueChanged("pageNumber", Integer.toString(horizontalPageNumber));
                        }
                    }, 100);
                }

                trackPageLoaded();
                // Set after tracking so further calls do nothing until a page listener resets the
                // gate.
                alreadyNotified = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Last tracked page label; starting empty means the first page shown is always tracked.
     */
    protected String lastPage = "";

    /**
     * Sends a page view to the configured analytics services, skipping repeats of the same page
     * label.
     */
    protected void trackPageLoaded() {
        try {
            // Null when no groups are loaded or the page is out of range, which skips tracking.
            String currentPage = getPageNumber();

            // Compares labels, so moving within a group keeps the same label and is not tracked
            // again.
            if(currentPage != null && application != null && !lastPage.equals(currentPage)) {

                ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;

                if (trackingConfigs != null && trackingConfigs.size() > 0) {

                    // Same edition fields for every tracking config.
                    Bundle bundle = new Bundle();
                    bundle.putString("PUBLICATIONNAME", edition.pubName);
                    bundle.putString("PUBLICATIONGUID", edition.pubguid);
                    bundle.putString("EDITIONGUID", edition.editionguid);
                    bundle.putString("EDITIONNAME", edition.name);
                    bundle.putString("PAGENUMBER", currentPage);

                    // Takes the first config whose provider is "Google Analytics" and that has a
                    // "PageLoaded" event, then stops.
                    for (TrackingConfig trackingConfig : trackingConfigs) {

                        if (trackingConfig.events != null) {
                            TrackingEvent trackingEvent = trackingConfig.events.get("PageLoaded");

                            if (trackingEvent != null) {

                                if (trackingConfig.provider.equals("Google Analytics")) {

                                    // Uses only the first number of a spread label, e.g. "4 - 5"
                                    // becomes "4".
                                    String pageName = "Reader - " + edition.name + " - " + currentPage.split(" ")[0];

                                    TrackingMinion.setScreenName(pageName);
                                    TrackingMinion.trackSpecialOnGA(trackingEvent, bundle);
                                    TrackingMinion.trackPageSession(pageName);

                                    break;
                                }

                            }

                        }

                    }

                }

                // Adobe Analytics tracking runs independently of the tracking configs above.
                if(application.enableOmnitureTracking) {

                    HashMap<String, Object> contextData = new HashMap<>();

                    String appName = application.getName();
                    contextData.put("pagename", appName + "-Digital Edition Reader-" + edition.name + "-Page" + currentPage);
                    contextData.put("prop1", appName + " " + edition.name);

                    // Exact string comparison, so any label other than "1", including a spread
                    // like "1 - 2", adds prop2.
                    if(!currentPage.equals("1")){
                        contextData.put("prop2", "Beyond First Page");
                    }

                    String deviceName;

                    // Tablet and phone are told apart by the application's own check.
                    if(application.isTablet()){
                        deviceName = "android tablet";
                    }
                    else{
                        deviceName = "android phone";
                    }

                    String appVersion = StaticUtils.getAppVersion(getActivity());
                    String deviceVersion = Build.VERSION.RELEASE;
                    int[] screenSize = StaticUtils.getScreenSize(getActivity());
                    String width = Integer.toString(screenSize[0]);
                    String height = Integer.toString(screenSize[1]);
                    String density = StaticUtils.getScreenDensity(getActivity());

                    // Recomputes the page label, giving the same value as currentPage.
                    contextData.put("prop3", "page" + getPageNumber());
                    contextData.put("prop4", "App version " + deviceName + " " + appVersion);
                    contextData.put("prop5", StaticUtils.getIPAddress(true));
                    contextData.put("prop6", StaticUtils.getDayOfWeek(Calendar.getInstance()));
                    // Calendar.HOUR runs 0 to 11 and AM_PM is 1 after noon, so 3 pm gives "3PM"
                    // and 12:30 pm gives "0PM".
                    contextData.put("prop7", Calendar.getInstance().get(Calendar.HOUR) + "" + (Calendar.getInstance().get(Calendar.AM_PM) == 1 ? "PM" : "AM"));
                    contextData.put("prop8", StaticUtils.getUdid(getActivity()));
                    contextData.put("prop9", (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape");
                    // Device, OS version, app and screen metrics joined into one '#'-separated
                    // string.
                    contextData.put("prop10", deviceName + "#" + deviceVersion + "#" + appName + ":" + appVersion + "#width:" + width + "#height:" + height + "#density:" + density);

                    Analytics.trackState("PageLoaded", contextData);

                }

                // Updated only after both services ran, so an exception above leaves the page
                // trackable again.
                lastPage = currentPage;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the thumbnail strip item for horizontalPageNumber, using the on-screen child when
     * visible.
     */
    protected View getViewForPosition(HListView thumbnails, int position) {
        View view = null;

        try{

            int firstListItemPosition = thumbnails.getFirstVisiblePosition();
            // Index of the last visible item, e.g. first visible 3 with 4 children gives 6.
            int lastListItemPosition = firstListItemPosition + thumbnails.getChildCount() - 1;

            // When the group is off screen the adapter builds a fresh view with no recycled view.
            if (horizontalPageNumber < firstListItemPosition || horizontalPageNumber > lastListItemPosition ) {
                view = thumbnails.getAdapter().getView(horizontalPageNumber, null, thumbnails);
            } else {
                // Converts the adapter index to a child index, e.g. group 5 with first visible 3
                // is child 2.
                final int childIndex = horizontalPageNumber - firstListItemPosition;
                view = thumbnails.getChildAt(childIndex);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Rebuilds the groups for single or double paging while keeping the reader on the same pages.
     */
    public void setDoublePaged(boolean value) {
        try {
            // Nothing changes when the mode is already set.
            if(isDoublePaged != value) {

                isDoublePaged = value;

                if (pageGroups != null) {

                    // Position in the old mode, before the groups are rebuilt.
                    int correctPageNumber = viewPager.getCurrentItem();

                    // Group 0 stays 0 in both modes.
                    if (correctPageNumber > 0) {

                        // Double to single: spread n maps to its first page 2n-1; the doubled
                        // value is always even, so the subtraction always applies, e.g. spread 3
                        // becomes 5.
                        if (value == false) {

                            correctPageNumber = correctPageNumber * 2;

                            if (correctPageNumber % 2 == 0) {
                                correctPageNumber = correctPageNumber - 1;
                            }

                        }

                    }

                    // Single to double needs no change here: the single index is kept and
                    // jumpToPage converts it, e.g. 5 becomes (5+1)/2 = 3.
                    ArrayList<ArrayList<ArrayList<ReaderPage>>> newGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
                    ArrayList<ArrayList<ReaderPage>> newGroup = new ArrayList<ArrayList<ReaderPage>>();

                    ArrayList<ArrayList<ReaderPage>> newPages = new ArrayList<ArrayList<ReaderPage>>();

                    // Flatten the current groups, then regroup them for the new paging mode
                    for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups) {
                        // Page order is preserved while flattening.
                        for (ArrayList<ReaderPage> page : pageGroup) {

                            newPages.add(page);

                        }

                    }

                    newPages.trimToSize();

                    // Index of the page within the flattened list.
                    int x = 0;
                    int trimSize = newPages.size();

                    for (ArrayList<ReaderPage> readerPage : newPages) {

                        newGroup.add(readerPage);

                        // Double paging closes a group after every even index except the last
                        // page, giving [0], [1,2], [3,4]; 4 pages give [0], [1,2], [3] and 5 pages
                        // [0], [1,2], [3,4].
                        if (isDoublePaged && x < (trimSize - 1)) {

                            if (x % 2 == 0) {

                                newGroup.trimToSize();
                                newGroups.add(newGroup);

                                newGroup = new ArrayList<ArrayList<ReaderPage>>();

                            }

                        } else {

                            // Single paging gives each page its own group; in double paging this
                            // branch also closes the final group.
                            newGroup.trimToSize();
                            newGroups.add(newGroup);

                            newGroup = new ArrayList<ArrayList<ReaderPage>>();

                        }

                        x++;
                    }

                    newGroups.trimToSize();
                    // Swapped in before updateAdapter so both adapters receive the new groups.
                    pageGroups = newGroups;
                    updateAdapter();

                    // Called in the new mode, so the single-style index from above is converted to
                    // the new group.
                    jumpToPage(0, correctPageNumber);
                    thumbnails.setSelection(correctPageNumber);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates both adapters, starts the page download if needed and tints the progress bar.
     */
    protected void setupViews() {
        try {
            // The pager adapter uses the listeners built in onActivityCreated, so this must run
            // after them.
            pageAdapter = getPagerAdapter();
            viewPager.setAdapter(pageAdapter);

            thumbnailGroupAdapter = getThumbsAdapter();
            thumbnails.setAdapter(thumbnailGroupAdapter);

            // Starts the page download only when an edition is known and nothing is loaded yet.
            if(editionGuid != null && !editionGuid.equals("") && !isLoaded) {
                downloadEditionPages(editionGuid);
            }

            try {
                // A bad colour string is caught here, so the adapters and download above are
                // unaffected.
                if(foregroundColour != null) {
                    int color = Color.parseColor(foregroundColour);
                    progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            } catch (IllegalArgumentException iaex) {
                Log.e(TAG, "Error - unable to parse colour [" + foregroundColour + "]");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the strip adapter; any exception, such as a detached activity, leaves it null.
     */
    private ThumbnailGroupAdapter getThumbsAdapter() {
        ThumbnailGroupAdapter adapter = null;

        try {
            adapter = new ThumbnailGroupAdapter();
            adapter.highlightColour = this.foregroundColour;
            adapter.pageClickListener = this.thumbClickListener;
            // Same folder the progressive downloader writes to, so thumbnails can be read from
            // downloaded files.
            adapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";

        } catch (Exception ex) {
            ex.printStackTrace();
            adapter = null;
        }

        return adapter;
    }

    /**
     * Builds a new pager adapter wired to this fragment's listeners and navigation methods;
     * updateAdapter calls it for each new page list.
     */
    protected HorizontalAdapter getPagerAdapter() {
        HorizontalAdapter adapter = null;

        try {
            // Child fragment manager, so the page fragments belong to this fragment.
            adapter = new HorizontalAdapter(getChildFragmentManager());
            adapter.pageClickListener = pageClickListener;

            adapter.goLeftListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveLeft();
                }
            };

            adapter.goRightListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveRight();
                }
            };

            adapter.goUpListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveUp();
                }
            };

            adapter.goDownListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveDown();
                }
            };

            // Each group's inner pager reports through the vertical listener.
            adapter.verticalPageChangeListener = verticalPageChangeListener;

        } catch (Exception ex) {
            ex.printStackTrace();
            adapter = null;
        }

        return adapter;
    }

    /**
     * Loads a new edition from a host bundle; note the mixed key case, "EDITIONGUID" versus
     * "pageCount" and "editionDate".
     */
    public void updateReader(Bundle bundle) {
        if(bundle != null) {
            try {
                this.editionGuid = bundle.getString("EDITIONGUID");
                String pages = bundle.getString("pageCount");
                this.publicationGuid = bundle.getString("PUBLICATIONGUID");
                String editionName = bundle.getString("EDITIONNAME");
                String pubName = bundle.getString("PUBLICATIONNAME");
                String editionDate = bundle.getString("editionDate");
                // Missing key gives 0, the first page.
                horizontalPageNumber = bundle.getInt("PAGENUMBER");

                // The edition object supplies names for tracking, sharing and the data source.
                createEditionObject(editionGuid, pages, publicationGuid, editionName, pubName, editionDate);

                // When not yet attached, setupViews starts the download instead once the views
                // exist.
                if(isAdded()) {
                    downloadEditionPages(editionGuid);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a minimal edition record from the given fields; other edition fields stay at their
     * defaults.
     */
    protected void createEditionObject(String editionGuid, String pages, String publicationGuid, String editionName, 
                                       String pubName, String editionDate) {
        edition = new PS_Edition();
        edition.editionguid = editionGuid;
        edition.pages = pages;
        edition.pubguid = publicationGuid;
        edition.name = editionName;
        edition.pubName = pubName;
        edition.date = editionDate;
    }

    /**
     * Fetches the page list for an edition and hands the text to parseEditionPages.
     */
    protected void downloadEditionPages(String editionGuid){
        try{

            // The URL template has placeholders for the edition guid, app version, app id and
            // platform, filled in turn.
            this.downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", editionGuid);
            downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
            downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
            downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            // Shown until the page list and then the menu have been handled.
            if(loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE){
                loadingSpinner.setVisibility(View.VISIBLE);
            }

            PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String result, boolean fromCache) {
                    // The cache flag is passed on so the parse result can be confirmed against the
                    // right copy.
                    parseEditionPages(result, fromCache);
                }

                @Override
                public void cancelled() {

                }

                @Override
                public void failed(DownloaderException ex) {

                    // For any error other than BADDOWNLOAD_NOCACHE the downloader is told the file
                    // was bad and dropped; with no cache the spinner is hidden.
                    if(!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
                        if(downloader != null) {
                            downloader.fileDidNotParse(getActivity(),
                                    downloadUrl,
                                    "feeds",
                                    false,
                                    true, false);
                            downloader = null;
                        }
                    }
                    else{
                        hideLoadingSpinner();
                    }
                }
            };

            Log.d(TAG, "Downloading pages: " + downloadUrl);

            // On Wi-Fi the short constructor is used; on other networks the seven-argument one is
            // used only when a cached copy exists; offline always uses the seven-argument one.
            if(PS_HttpUtils.isNetworkAvailable(getActivity())){
                if(PS_HttpUtils.isConnectedWifi(getActivity())) {
                    downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, listener);
                }
                else{
                    if(application.fileExists(downloadUrl)) {
                        downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, listener);
                    }
                    else{
                        downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, listener);
                    }
                }
            }
            else {
                downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, listener);
            }

            //Starts the download!
            downloader.execute();

        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Parses the page list off the main thread, then shows it, restores the last page and starts
     * follow-up work.
     */
    protected void parseEditionPages(String result, final boolean fromCache) {
        try {
            EditionParser parser = new EditionParser();
            // The parser builds groups for the current mode, so no regrouping is needed
            // afterwards.
            parser.isDoublePaged = isDoublePaged;
            parser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener() {
                @Override
                public void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> _pageGroups) {

                    // A null result does nothing.
                    if(_pageGroups != null) {

                        // Confirms the cached file while downloadUrl still holds the page-list
                        // URL; downloadReaderMenu below overwrites it.
                        if (downloader != null && isAdded()) {
                            downloader.fileParsedCorrectly(getActivity(),
                                    downloadUrl,
                                    "feeds",
                                    fromCache);
                            downloader = null;
                        }

                        // Set before updateAdapter, which passes these groups to both adapters.
                        pageGroups = _pageGroups;
                        updateAdapter();

                        String key = publicationGuid + "." + editionGuid;

                        // Restores the page saved for this edition, stored in single-page
                        // numbering; jumpToPage converts it for double paging.
                        if (application.pageIndex.containsKey(key)) {
                            horizontalPageNumber = application.pageIndex.get(key);
                        }

                        jumpToPage(0, horizontalPageNumber);
                        // Needs pageGroups, so it runs after they are set.
                        checkProgressiveDownload();
                        // Set only after the jump, so the page listener does not write pageIndex
                        // while the restore is in progress.
                        isLoaded = true;
                        hideLoadingSpinner();
                        // Runs last because it reuses the shared downloader and downloadUrl.
                        downloadReaderMenu();

                    }

                }

                @Override
                public void failed() {

                    // Reports the unparseable file with its cache flag.
                    if (downloader != null && isAdded()) {
                        downloader.fileDidNotParse(getActivity(),
                                downloadUrl,
                                "feeds",
                                fromCache,
                                true, false);
                        downloader = null;
                    }

                    hideLoadingSpinner();
                }
            };

            // The raw response is passed as the only argument.
            parser.execute(new String[]{result});

        } catch (Exception ex) {
            ex.printStackTrace();
            hideLoadingSpinner();
        }
    }

    //Fetches the custom reader menu
    protected void downloadReaderMenu(){
        try{

            // getString and getActivity need an attached fragment, so a detached fragment skips
            // the menu.
            if(isAdded()) {

                // No edition guid here; this URL uses the template platform id rather than the
                // application platform id.
                this.downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_customReaderMenu);
                downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
                downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
                downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());

                if (loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }

                PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String result, boolean fromCache) {
                        parseReaderMenu(result, fromCache);
                    }

                    @Override
                    public void cancelled() {

                    }

                    @Override
                    public void failed(DownloaderException ex) {

                        // Same failure split as the page-list download.
                        if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                            if (downloader != null && isAdded()) {
                                downloader.fileDidNotParse(getActivity(),
                                        downloadUrl,
                                        "feeds",
                                        false,
                                        true, false);
                                downloader = null;
                            }
                        }
                        else {
                            hideLoadingSpinner();
                        }
                    }
                };

                Log.d(TAG, "Downloading custom reader menu: " + downloadUrl);

                // Same retriever choice as downloadEditionPages.
                if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
                    if (PS_HttpUtils.isConnectedWifi(getActivity())) {
                        downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, listener);
                    } else {
                        if (application.fileExists(downloadUrl)) {
                            downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, listener);
                        } else {
                            downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, listener);
                        }
                    }
                } else {
                    downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, listener);
                }

                //Starts the download!
                downloader.execute();

            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Stores a parsed custom menu for openReaderMenu.
     */
    protected void parseReaderMenu(String result, boolean fromCache) {
        try {

            ArrayList<CustomMenuItem> parsedItems = MenuParser.parseCustomMenu(result);

            // A null parse leaves the cache unconfirmed but still hides the spinner below.
            if(parsedItems != null) {

                if (downloader != null && isAdded()) {
                    downloader.fileParsedCorrectly(getActivity(),
                            downloadUrl,
                            "feeds",
                            fromCache);
                    downloader = null;
                }

                // An empty list keeps the current items, so a null value still shows the built-in
                // menu.
                if(parsedItems.size() > 0) {
                    customMenuItems = parsedItems;
                }

            }

            hideLoadingSpinner();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the loading spinner from any thread.
     */
    protected void hideLoadingSpinner() {
        try {
            if(loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE){

                // Views may only be changed on the main thread, so other threads post the change
                // to the spinner.
                if(Looper.getMainLooper().equals(Looper.myLooper())){
                    loadingSpinner.setVisibility(View.GONE);
                }
                else {

                    loadingSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingSpinner.setVisibility(View.GONE);
                        }
                    });

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes the current pageGroups and mode into the thumbnail and pager adapters.
     */
    protected void updateAdapter(){
        try{

            // Setting fields needs thumbnailGroupAdapter from setupViews; before that the null is
            // caught and logged.
            thumbnailGroupAdapter.pageGroups = pageGroups;
            thumbnailGroupAdapter.isDoublePaged = isDoublePaged;
            thumbnailGroupAdapter.notifyDataSetChanged();
            // Re-setting the adapter resets the strip's scroll state.
            thumbnails.setAdapter(thumbnailGroupAdapter);
            // The strip is hidden after each reload until the next page tap.
            thumbnails.setVisibility(View.GONE);

            // A new pager adapter is built each time, which also rebuilds its page fragments.
            pageAdapter = getPagerAdapter();
            pageAdapter.pageGroups = this.pageGroups;
            pageAdapter.editionGuid = this.editionGuid;
            pageAdapter.publicationGuid = this.publicationGuid;
            pageAdapter.isDoublePaged = this.isDoublePaged;
            pageAdapter.notifyDataSetChanged();
            viewPager.setAdapter(pageAdapter);

            // Replays the current position so the strip highlight and scroll follow the new
            // groups; the value is unchanged, so no notification fires.
            horizontalPageChangeListener.onPageSelected(this.horizontalPageNumber);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Steps one group back, stopping at group 0.
     */
    public void moveLeft(){
        try{
            if(viewPager.getCurrentItem() > 0){
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Steps one group forward; the upper check uses the group count.
     */
    public void moveRight(){
        try{
            if(viewPager.getCurrentItem() < pageGroups.size()){
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Forwards to the current group's fragment; other fragment types ignore the move.
     */
    public void moveUp(){
        try{
            // registeredFragments is keyed by pager position; a position without a fragment gives
            // null and nothing happens.
            BasicFragment fragment = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());

            if(fragment instanceof HorizontalFragment) {
                HorizontalFragment horizontalFragment = (HorizontalFragment) fragment;
                horizontalFragment.moveUp();
            }
            else if(fragment instanceof DPSFragment){
                DPSFragment doublePageFragment = (DPSFragment) fragment;
                doublePageFragment.moveUp();
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors moveUp for the opposite direction.
     */
    public void moveDown(){
        try{

            BasicFragment fragment = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());

            if(fragment instanceof HorizontalFragment) {
                HorizontalFragment horizontalFragment = (HorizontalFragment) fragment;
                horizontalFragment.moveDown();
            }
            else if(fragment instanceof DPSFragment){
                DPSFragment doublePageFragment = (DPSFragment) fragment;
                doublePageFragment.moveDown();
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows group sectionNumber, or in double-paged mode the spread holding single page
     * sectionNumber, then moves its fragment to inner position pageNumber.
     */
    public void jumpToPage(int pageNumber, int sectionNumber){
        try {
            // Target group is (n+1)/2 in double-paged mode, e.g. 5 gives 3 and 4 gives 2; when
            // already there only the inner move and notification happen.
            if(viewPager.getCurrentItem() != (isDoublePaged ? (sectionNumber + 1) / 2 : sectionNumber)){

                if(isDoublePaged) {

                    int tmpSection = sectionNumber;

                    // Odd indices round up: page 5 becomes 6 and then group 3.
                    if(sectionNumber % 2 == 1) {
                        tmpSection = sectionNumber + 1;
                    }

                    sectionNumber = tmpSection / 2;

                }

                // Set before setCurrentItem so the page listener sees no change and does not
                // notify a second time.
                horizontalPageNumber = sectionNumber;
                viewPager.setCurrentItem(sectionNumber);

            }

            // Looked up after the move, so the fragment for the target group receives moveTo.
            BasicFragment fragment = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());

            if(fragment instanceof HorizontalFragment) {
                HorizontalFragment horizontalFragment = (HorizontalFragment) fragment;
                horizontalFragment.moveTo(pageNumber);
            }
            else if(fragment instanceof DPSFragment){
                DPSFragment doublePageFragment = (DPSFragment) fragment;
                doublePageFragment.moveTo(pageNumber);
            }

            // Notifies even when the pager did not move.
            triggerOnValueChangedEvents();

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Highlights and scrolls to the given position in the thumbnail list of the current group.
     */
    protected void updateThumbnails(int position){
        try {

            View thumbView = getViewForPosition(thumbnails, horizontalPageNumber);

            if(thumbView != null){

                // A spread item holds a left and a right list, and both get the same position.
                if(isDoublePaged){

                    View leftThumbsView = thumbView.findViewById(R.id.thumbnails_listView_left);

                    if(leftThumbsView != null){
                        ListView thumbListView = (ListView) leftThumbsView;
                        ThumbnailAdapter thumbnailAdapter = (ThumbnailAdapter) thumbListView.getAdapter();
                        thumbnailAdapter.selectedItem = position;
                        thumbnailAdapter.notifyDataSetChanged();
                        thumbListView.smoothScrollToPosition(position);
                    }

                    View rightThumbsView = thumbView.findViewById(R.id.thumbnails_listView_right);

                    if(rightThumbsView != null){
                        ListView thumbListView = (ListView) rightThumbsView;
                        ThumbnailAdapter thumbnailAdapter = (ThumbnailAdapter) thumbListView.getAdapter();
                        thumbnailAdapter.selectedItem = position;
                        thumbnailAdapter.notifyDataSetChanged();
                        thumbListView.smoothScrollToPosition(position);
                    }
                }
                else{
                    // In single mode the strip item is itself the ListView; a different view type
                    // throws and is caught.
                    ListView thumbListView = (ListView) thumbView;
                    ThumbnailAdapter thumbnailAdapter = (ThumbnailAdapter) thumbListView.getAdapter();
                    thumbnailAdapter.selectedItem = position;
                    thumbnailAdapter.notifyDataSetChanged();
                    thumbListView.smoothScrollToPosition(position);
                }

            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the built-in menu, or the custom items when one was downloaded, anchored to the given
     * view.
     */
    public void openReaderMenu(View view){
        try {

            PopupMenu popup = new PopupMenu(getActivity(), view);

            if(customMenuItems == null){
                popup.inflate(R.menu.reader_main);
            }
            else{
                int x = 0;

                for(CustomMenuItem item : customMenuItems){
                    // Each item's id is its list index, so the click handler can index
                    // customMenuItems.
                    popup.getMenu().add(0, x, 0, item.title);
                    x++;
                }
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Built-in menu: items are matched by resource id.
                    if(customMenuItems == null) {
                        if (item.getItemId() == R.id.action_search) {
                            doSearch();
                            return true;
                        } else if (item.getItemId() == R.id.action_dledition) {
                            downloadEdition();
                            return true;
                        } else if (item.getItemId() == R.id.action_share) {
                            doShare();
                            return true;
                        } else if (item.getItemId() == R.id.action_openLatestEdition) {
                            openLatestEdition();
                            return true;
                        } else if (item.getItemId() == R.id.action_pages) {
                            showPages();
                            return true;
                        }
                    }
                    else{
                        // Custom menu: the id is the list index assigned above.
                        CustomMenuItem menuItem = customMenuItems.get(item.getItemId());
                        if(menuItem != null) {

                            // "loadView" is matched ignoring case and needs the subclass; the
                            // other actions match exactly.
                            if(menuItem.action.equalsIgnoreCase("loadView")){
                                CustomLoadViewMenuItem loadViewMenuItem = (CustomLoadViewMenuItem) menuItem;
                                loadView(loadViewMenuItem);
                                return true;
                            }
                            else{
                                switch (menuItem.action) {
                                    case "search":
                                        doSearch();
                                        return true;
                                    case "latestEdition":
                                        openLatestEdition();
                                        return true;
                                    case "downloadEdition":
                                        downloadEdition();
                                        return true;
                                    case "share":
                                        doShare();
                                        return true;
                                }
                            }
                        }
                    }

                    // Unknown actions and ids fall through here, leaving the click unhandled.
                    return false;
                }
            });

            popup.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a template view as a light box, a regular activity or a transparent one, passing this
     * edition's guids.
     */
    protected void loadView(CustomLoadViewMenuItem menuItem){
        try {

            // Stays empty when no template, root config or state is found, which selects the
            // regular activity below.
            String opacity = "";

            Template template = application.cachedTemplates.get(menuItem.viewId);

            if (template != null) {

                ViewConfiguration rootConfig = template.viewConfigurations.get(template.rootIdentifier);

                if (rootConfig != null) {

                    // Picks the "default" state for the current orientation and reads its opacity
                    // binding.
                    State appropriateState = StateMinion.getChosenState(rootConfig, "default", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                    if (appropriateState != null) {
                        opacity = StateMinion.getNamedBinding("opacity", appropriateState);
                    }

                }

            }

            Intent newIntent;

            // Light-box presentation ignores opacity.
            if(menuItem.presentationStyle.equals("lightBox")){
                newIntent = new Intent(getActivity(), LightBoxActivity.class);
                newIntent.putExtra("lightBox", true);
            }
            else {
                // Only an opacity of exactly "0" selects the transparent activity.
                if(!opacity.equals("0")) {
                    newIntent = new Intent(getActivity(), InfinityActivity.class);
                }
                else{
                    newIntent = new Intent(getActivity(), TransparentInfinityActivity.class);
                }
            }

            // A cached template is opened by id; otherwise the target activity receives it under
            // the key for downloading.
            if(template != null){
                newIntent.putExtra("viewId", menuItem.viewId);
            }
            else{
                newIntent.putExtra("viewIdDownload", menuItem.viewId);
            }

            // The opened view receives the guids as string data.
            FeedContent data = new FeedContent();
            data.strings = new HashMap<>();
            data.strings.put("editionguid", editionGuid);
            data.strings.put("publicationguid", publicationGuid);

            newIntent.putExtra("itemDataBundle", data);

            startActivityForResult(newIntent, Consts.Requests.REQUEST_STARTING_ACTIVITY);

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Switches the reader to the application's latest edition unless it is already showing.
     */
    protected void openLatestEdition(){
        try {

            PS_Edition latestEdition = application.getLatestEdition();

            if(latestEdition != null && !latestEdition.editionguid.equals(editionGuid)){

                // Cleared so page moves during the reload are not saved and the new list can load.
                isLoaded = false;
                edition = latestEdition;
                editionGuid = edition.editionguid;
                publicationGuid = edition.pubguid;
                String key = publicationGuid + "." + editionGuid;

                // Resumes at the saved page for that edition, otherwise the first page.
                if(application.pageIndex.containsKey(key)) {
                    horizontalPageNumber = application.pageIndex.get(key);
                }
                else {
                    horizontalPageNumber = 0;
                }

                // Stops fetching the old edition's files before loading the new one.
                if(progressiveDownloader != null) {
                    progressiveDownloader.cancel();
                }

                downloadEditionPages(edition.editionguid);
            }

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens the search screen for this edition when online, otherwise shows the offline message.
     */
    public void doSearch(){
        try {

            if(application.isNetworkAvailable()) {
                Intent newIntent = new Intent(getActivity(), InfinityReaderSearchActivity.class);
                newIntent.putExtra("eGuid", edition.editionguid);
                // Starts with an empty query.
                newIntent.putExtra("query", "");
                newIntent.putExtra("foregroundColor", foregroundColour);

                startActivityForResult(newIntent, Consts.Requests.REQUEST_SEARCH_ACTIVITY);
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Hands the whole edition to the download manager; progress comes back through the registered
     * listeners.
     */
    protected void downloadEdition(){
        try{
            application.getDownloadManager().downloadEdition(edition, getActivity());

        }  catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shares the publication name, edition name and launch link as plain text.
     */
    protected void doShare(){
        try{

            final String shareText = edition.pubName + " " + edition.name + " - " + getShareText();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds the launch link by appending the edition guid as the eid query value.
     */
    public String getShareText(){
        return "http://reader.example/launch.aspx?eid=" + edition.editionguid;
    }

    /**
     * Opens the page overview screen; it needs only the guid and the page count string.
     */
    protected void showPages(){
        try{

            final Bundle b = new Bundle();
            b.putString("eGuid", edition.editionguid);
            b.putString("pageCount", edition.pages);

            final Intent newIntent = new Intent(getActivity(), InfinityPagesActivity.class);
            newIntent.putExtra("pagesBundle", b);

            startActivityForResult(newIntent, Consts.Requests.REQUEST_PAGES_ACTIVITY);

        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no tutorial listener is set.
     */
    public void toggleTutorial(boolean show){
        if(tutorialClickListener != null){
            tutorialClickListener.toggleVisibility(show);
        }
    }

    /**
     * Handles results from the pages and search screens, which are told apart by resultCode rather
     * than requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = data.getExtras();

            if(bundle != null){

                if(resultCode == Consts.Requests.REQUEST_PAGES_RESULT){
                    int i = bundle.getInt("position", 0);
                    // The pages screen returns a section index, which jumpToPage converts for
                    // double paging.
                    jumpToPage(0, i);
                }
                else if(resultCode == Consts.Requests.REQUEST_SEARCH_RESULT) {
                    // Search can open a page of another edition, so the page list is reloaded.
                    int i = bundle.getInt("position", 0);
                    this.horizontalPageNumber = i;
                    this.editionGuid = bundle.getString("EDITIONGUID");
                    // Keeps the current edition object if the application does not know the
                    // returned guid.
                    if(application.getEdition(editionGuid) != null) {
                        edition = application.getEdition(editionGuid);
                    }
                    isLoaded = false;
                    // Saved so parseEditionPages restores this page after the reload instead of an
                    // older saved one.
                    application.pageIndex.put(publicationGuid + "." + editionGuid, i);
                    downloadEditionPages(editionGuid);
                }
            }
        }
    }

    /**
     * Stops the progressive download and unregisters from the download manager so no callbacks
     * reach a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        try{
            if(progressiveDownloader != null){
                progressiveDownloader.cancel();
                progressiveDownloader = null;
            }

            if(application != null) {
                InfinityDownloadManager dlManager = (InfinityDownloadManager) application.getDownloadManager();

                if(dlManager != null && dlManager.downloadChangeListeners != null) {
                    dlManager.downloadChangeListeners.remove(editionChangeListener);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs in finally so the lifecycle call happens even when cleanup throws.
            super.onDestroy();
        }
    }

    /**
     * Returns the 1-based page label for the current group: "n" in single mode, "2n" or "2n -
     * 2n+1" in double mode, or null when nothing is loaded or the index is out of range.
     */
    public String getPageNumber() {
        if(pageGroups != null) {
            if (horizontalPageNumber < pageGroups.size()) {
                ArrayList<ArrayList<ReaderPage>> pageGroup = pageGroups.get(horizontalPageNumber);

                if (isDoublePaged) {

                    // Group 0 is the first page.
                    String pageNumber = "1";

                    if (horizontalPageNumber != 0) {
                        // Group n starts at page 2n in 1-based numbering, matching the [0], [1,2],
                        // [3,4] grouping: group 2 is "4".
                        pageNumber = Integer.toString(horizontalPageNumber * 2);
                    }

                    // A two-page group adds its second page, e.g. group 2 gives "4 - 5" and group
                    // 0 gives "1 - 2".
                    if (pageGroup.size() > 1) {
                        if (horizontalPageNumber != 0) {
                            pageNumber = pageNumber + " - " + Integer.toString((horizontalPageNumber * 2) + 1);
                        } else {
                            pageNumber = pageNumber + " - " + "2";
                        }
                    }

                    return pageNumber;
                } else {
                    return Integer.toString(horizontalPageNumber + 1);
                }
            } else {
                // An out-of-range index shows a message and returns null.
                Toast.makeText(getActivity(), getString(R.string.errors_noPages), Toast.LENGTH_SHORT).show();
            }
        }

        return null;
    }

    /**
     * Re-evaluates paging mode from the pager's measured size on configuration changes the
     * activity handles itself.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Cleared so the regrouped page notifies again.
            alreadyNotified = false;

            // Unmeasured views are skipped; a wider-than-tall measurement turns double paging off,
            // any other turns it on.
            if(viewPager.getMeasuredWidth() > 0 && viewPager.getMeasuredHeight() > 0) {
                if(viewPager.getMeasuredWidth() > viewPager.getMeasuredHeight()) {
                    setDoublePaged(false);
                }
                else{
                    setDoublePaged(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
