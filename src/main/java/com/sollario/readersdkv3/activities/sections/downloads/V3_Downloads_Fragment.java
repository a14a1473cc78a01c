package com.sollario.readersdkv3.activities.sections.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.downloads.adapters.TabFragmentAdapter;
import com.sollario.readersdkv3.components.V3_Custom_Fragment;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.components.V3_TabFragment;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;

import java.util.ArrayList;

/**
 * Hosts the saved-editions and saved-pages tabs in a ViewPager and shows the progress of the
 * current download. The host activity must implement OnListItemClickedListener, because item
 * clicks are forwarded to it.
 */
public class V3_Downloads_Fragment extends V3_Custom_Fragment {

    protected ArrayList<V3_TabFragment> _tabs; // Contains data for the tabs
    protected ViewPager _tabsPager;

    // General Objects
    private V3_Application application;
    private V3_TabFragment retainedTab; // Stores the tab which was last retained
    private V3_TabFragment editionsTab; // Lazy Class Variables creation
    private V3_TabFragment pagesTab; // Lazy Class Variables creation

    //Main Data Objects
    private PS_EditionDataSource editionDataSource;
    private PS_DownloadManager downloadManager;

    // Display Objects
    private RelativeLayout progressContainer;
    private ProgressBar progressBar;
    private TextView progressDate;

    // Options
    protected boolean useTabs;

    protected V3_Listeners.OnListItemClickedListener mCallback; // Call Back to main activity

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (V3_Listeners.OnListItemClickedListener) activity;

        } catch (ClassCastException e) {
            // Rethrown with the activity's name so that a wrong host fails when the fragment
            // attaches rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnListItemClickedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setABTitle();
        setABSubTitle();

        useTabs = getResources().getBoolean(R.bool.use_download_tabs);

        application = ((V3_Application) getActivity().getApplication());
        downloadManager = application.getDownloadManager();
        editionDataSource = downloadManager.getEditionDataSource();
    }

    protected void setABTitle() {
        getActivity().getActionBar().setTitle(R.string.title_downloads);
    }

    protected void setABSubTitle() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_downloads_frag, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        setupProgressBar();
        setupCurrentDownload();
    }

    /**
     * Main method for setup
     */
    private void setupViews() {
        _tabsPager = (ViewPager) getView().findViewById(R.id.downloads_vp);

        /*
            We have to use the onPageChangeListener to kill the action bars from the last tab
         */
        if (!useTabs) {
            // Without tabs, the pager itself reports page changes. With tabs, setupTabStrip hands
            // mListener to the PagerSlidingTabStrip instead, so the listener is attached in one
            // place only.
            _tabsPager.setOnPageChangeListener(mListener);
        }

        setupTabs();

        if (useTabs) {
            setupTabStrip();
        } else {
            setupStrip();
        }
    }

    /**
     * Setup adapter for Pager
     */
    private void setupTabs() {
        createTabFragments();
        // retainedTab starts as the editions tab, which is page 0, so it matches the pager's first
        // page. onPause and the download's finished() call hideCAB on it, so it must be set before
        // either can run.
        retainedTab = getEditionsTab();

        if (_tabs.size() > 0)
            _tabsPager.setAdapter(getTabsAdapter());
    }

    /**
     * Creates the Fragment instances for the array
     */
    private void createTabFragments() {
        // The order of the tabs sets the page order: editions at 0 and pages at 1. mListener maps
        // a selected position back to its tab through this list.
        _tabs = new ArrayList<V3_TabFragment>();
        _tabs.add(getEditionsTab());
        _tabs.add(getPagesTab());
    }

    private void setupTabStrip() {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);

        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(getResources().getColor(R.color.pager_strip_line));
        tabs.setTextColor(getResources().getColor(R.color.pager_strip_text));
        tabs.setViewPager(_tabsPager);
        tabs.setOnPageChangeListener(mListener);
        tabs.setVisibility(View.VISIBLE);
    }

    /**
     * Strip at the top to change tabs
     */
    private void setupStrip() {
        PagerTabStrip pagerTabStrip = (PagerTabStrip) getView().findViewById(R.id.pager_title_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pager_strip_line));
        pagerTabStrip.setVisibility(View.VISIBLE);
    }

    private void setupProgressBar() {
        progressContainer = (RelativeLayout) getView().findViewById(R.id.downloads_progresscontainer);
        progressBar = (ProgressBar) getView().findViewById(R.id.downloads_progress);
        progressBar.setMax(100);

        progressDate = (TextView) getView().findViewById(R.id.downloads_progressdate);
    }

    /**
     * Check to see if there is a current download, sets the listener on the download manager and updates the progress bar
     */
    private void setupCurrentDownload() {
        // With no download in progress, no listener is set and the progress container keeps its
        // layout visibility.
        if (downloadManager.getCurrentdownload() != null) {
            progressBar.setIndeterminate(false);
            showProgressContainer();

            downloadManager.setCurrentDownloadListener(new V3_Listeners.DownloaderListener() {
                @Override
                public void started() {

                }

                @Override
                public void progressUpdate(int progress) {
                    progressBar.setProgress(progress);
                }

                @Override
                public void finished() {
                    // Any selection on the visible tab is dropped before the editions list is
                    // rebuilt underneath it.
                    retainedTab.hideCAB();

                    // Setting the bar to its max of 100 shows it as full even if the last progress
                    // update was lower.
                    progressBar.setProgress(progressBar.getMax());
                    progressDate.setText("Finished");
                    hideProgressContainer();

                    updateAdapters();
                }

                @Override
                public void cancelled() {
                    progressDate.setText("Cancelled");

                    hideProgressContainer();
                }
            });

            progressDate.setText(downloadManager.getCurrentdownload().name);
        }
    }

    /**
     * Check to see if there are any new pages downloaded and update the view
     */
    private void checkNewPages() {
        // If the pages tab has been attached update the adapter
        if (((V3_Downloads_Pages) getPagesTab()).isAdded())
            ((V3_Downloads_Pages) getPagesTab()).updateData(editionDataSource.getAllPages());
    }

    /**
     * Update adapters after a download
     */
    protected void updateAdapters() {
        // The tab is reloaded only when it is attached, because a tab that has not been added has
        // no views to populate.
        if (((V3_Downloads_Editions) getEditionsTab()).isAdded())
            ((V3_Downloads_Editions) getEditionsTab()).updateData(editionDataSource.getEditions(true));
    }

    /**
     * Passes the clicked item on to the containing activity
     *
     * @param guid    GUID for the edition we want to load
     * @param edition Edition or page
     */
    public void itemClicked(String guid, boolean edition) {
        mCallback.onListItemClicked(guid, edition);
    }

    private void showProgressContainer() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgressContainer() {
        progressContainer.setVisibility(View.GONE);
    }


    /**
     * Get the editions fragment, creating if necessary
     */
    protected V3_TabFragment getEditionsTab() {
        if (editionsTab == null) {
            Bundle b = new Bundle();
            // This is a snapshot taken when the tab is created. Later changes reach the tab only
            // through updateData.
            b.putSerializable("editions", editionDataSource.getEditions(true));

            editionsTab = new V3_Downloads_Editions();
            editionsTab.setArguments(b);
        }

        return editionsTab;
    }

    /**
     * Get the pages fragment, creating if necessary
     */
    protected V3_TabFragment getPagesTab() {
        if (pagesTab == null) {
            Bundle b = new Bundle();
            b.putSerializable("pages", editionDataSource.getAllPages());

            pagesTab = new V3_Downloads_Pages();
            pagesTab.setArguments(b);
        }

        return pagesTab;
    }

    protected PagerAdapter getTabsAdapter() {
        // Each call builds a new adapter over the same _tabs list.
        return new TabFragmentAdapter(getChildFragmentManager(),
                _tabs);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This also runs after onActivityCreated has already called it, so the listener is
        // registered again on every resume. A download that started while the fragment was paused
        // gets its progress bar here.
        setupCurrentDownload();
        // Pages saved while the fragment was paused appear on resume. The editions tab reloads
        // only when a download finishes.
        checkNewPages();
    }

    @Override
    public void onPause() {
        super.onPause();

        retainedTab.hideCAB();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // the download's listener touches this fragment's views; onActivityCreated sets it again
        downloadManager.setCurrentDownloadListener(null);
    }

    /*
     * This listener will fire when a new page is selected in the tabs
     */
    private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Closes the contextual action bar on the tab being left before the newly selected tab
            // becomes retainedTab.
            retainedTab.hideCAB();

            retainedTab = _tabs.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
