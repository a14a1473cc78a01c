/*
 * Shows one flat list of reader pages in a vertical pager, without merging pages. When the
 * activity is created, the fields are restored from the saved bundle if one exists, and setupViews
 * then copies pages, the navigation flags and the caller-set listeners into a new VerticalAdapter
 * attached to the pager. moveUp, moveDown and moveTo step the pager within the bounds of pages. On
 * first creation there is no bundle, so the creator must assign pages and the listeners before
 * onActivityCreated runs.
 */
package com.sollario.infinity.reader.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.VerticalAdapter;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.VerticalViewPager;

import java.util.ArrayList;

/**
 * Fragment holding a vertical view pager of pages
 */
public class HorizontalFragment extends BasicFragment {

    public String publicationGuid;
    public String editionGuid;
    /**
     * Stored in the bundle under "pageNumber" and passed to the adapter unchanged.
     */
    public int horizontalPosition;

    /**
     * Read only when setupViews builds the adapter; later changes are not seen by it.
     */
    public boolean canGoLeft;
    public boolean canGoRight;

    protected ViewGroup rootView;
    protected VerticalViewPager verticalViewPager;
    protected VerticalAdapter verticalAdapter;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;

    public View.OnClickListener pageClickListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;

    /**
     * The adapter receives this same list instance, and it is also the bound checked by moveDown
     * and moveTo.
     */
    public ArrayList<ReaderPage> pages;


    public HorizontalFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.view_verticalpager, container, false);
        verticalViewPager = (VerticalViewPager) rootView.findViewById(R.id.view_verticalViewPager);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores only the values written in onSaveInstanceState; the listeners are not in the
        // bundle and keep whatever was assigned in code.
        if (savedInstanceState != null) {
            editionGuid = savedInstanceState.getString("editionGuid");
            publicationGuid = savedInstanceState.getString("publicationGuid");
            horizontalPosition = savedInstanceState.getInt("pageNumber");
            pages = (ArrayList<ReaderPage>) savedInstanceState.getSerializable("pages");
        }
        // The adapter is rebuilt on every activity creation, including after a restore, so it
        // always reflects the current field values.
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putInt("pageNumber", horizontalPosition);
        // Saving the list this way requires its pages to be serializable.
        outState.putSerializable("pages", pages);
        super.onSaveInstanceState(outState);
    }


    protected void setupViews() {
        try {
            //Setup view pager adapter
            verticalAdapter = getPagerAdapter();
            verticalAdapter.pageClickListener = pageClickListener;
            verticalAdapter.editionGuid = editionGuid;
            verticalAdapter.publicationGuid = publicationGuid;
            verticalAdapter.pages = pages;
            verticalAdapter.canGoLeft = canGoLeft;
            verticalAdapter.canGoRight = canGoRight;
            verticalAdapter.goLeftListener = goLeftListener;
            // The assignments in this block can be reordered freely, but all of them must happen
            // before setAdapter.
            verticalAdapter.horizontalPosition = this.horizontalPosition;
            verticalAdapter.goRightListener = goRightListener;
            verticalAdapter.goUpListener = goUpListener;
            verticalAdapter.goDownListener = goDownListener;

            //Add on page change
            verticalViewPager.setOnPageChangeListener(verticalPageChangeListener);
            //Pass adapter to view pager
            verticalViewPager.setAdapter(verticalAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected VerticalAdapter getPagerAdapter() {
        VerticalAdapter adapter = null;
        try {
            // The adapter works through this fragment's child fragment manager, and its density
            // comes from the hosting activity.
            adapter = new VerticalAdapter(getChildFragmentManager());
            adapter.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            adapter = null;
        }
        return adapter;
    }

    /**
     * ANIMATES THE MOVEMENT UPWARDS
     */
    public void moveUp() {
        try {
            // Steps back only from an index above zero, so calling it on the first page does
            // nothing.
            if (verticalViewPager.getCurrentItem() > 0) {
                verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ANIMATES THE MOVEMENT DOWNWARDS
     */
    public void moveDown() {
        try {
            // The move is bounded by the size of pages, so a null list throws and the exception is
            // only logged.
            if (verticalViewPager.getCurrentItem() < pages.size()) {
                verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Move to a particular entry
     * @param page index of the page to show
     */
    public void moveTo(int page) {
        try {
            // Ignores a request for the current page or for any index outside 0 to size minus 1.
            if (verticalViewPager.getCurrentItem() != page && page >= 0 && page < pages.size()) {
                verticalViewPager.setCurrentItem(page);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
