/*
 * Shows reader pages in a vertical pager and, when given two or more columns of pages, first
 * merges the first two columns into side-by-side entries. When the activity is created, the fields
 * are restored from the saved bundle if there is one. createDps then builds doublePages from
 * pages, and setupViews copies doublePages, the flags and the caller-set listeners into a new
 * VerticalAdapter. moveUp, moveDown and moveTo then step the pager within the bounds of
 * doublePages. On first creation there is no bundle, so pages and the listeners must be assigned
 * before onActivityCreated runs.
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

public class DPSFragment extends BasicFragment {

    public String publicationGuid;
    public String editionGuid;
    public boolean isDoublePaged = false;
    /**
     * Saved and restored under the key "pageNumber", not under its own name, and passed unchanged
     * to the adapter.
     */
    public int horizontalPosition;

    /**
     * These flags are copied into the adapter only inside setupViews, so changing them later has
     * no effect until the adapter is built again.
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
     * The list the pager actually shows, and the bound used by moveDown and moveTo; with a single
     * column it is the same list object as pages.get(0).
     */
    protected ArrayList<ReaderPage> doublePages;
    /**
     * Each inner list is one column of pages; createDps reads only the first two columns.
     */
    public ArrayList<ArrayList<ReaderPage>> pages;


    public DPSFragment() {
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
        // The keys here must match those written in onSaveInstanceState; without a bundle, the
        // values set by the creator stay in place.
        if (savedInstanceState != null) {
            editionGuid = savedInstanceState.getString("editionGuid");
            publicationGuid = savedInstanceState.getString("publicationGuid");
            isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
            horizontalPosition = savedInstanceState.getInt("pageNumber");
            pages = (ArrayList<ArrayList<ReaderPage>>) savedInstanceState.getSerializable("pages");
        }
        // A new list is made on every call because createDps appends to it, so reusing the old
        // list would duplicate entries.
        doublePages = new ArrayList<ReaderPage>();
        createDps();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putBoolean("isDoublePaged", isDoublePaged);
        outState.putInt("pageNumber", horizontalPosition);
        // Storing the whole page structure in the bundle requires its elements to be serializable,
        // or saving the state fails.
        outState.putSerializable("pages", pages);
        super.onSaveInstanceState(outState);
    }

    protected void setupViews() {
        try {
            //Setup view pager adapter
            verticalAdapter = getPagerAdapter();
            // Every setting is assigned before the adapter is attached to the pager below; if
            // getPagerAdapter returned null, this line throws and the catch leaves the pager with
            // no adapter.
            verticalAdapter.pageClickListener = pageClickListener;
            verticalAdapter.editionGuid = editionGuid;
            verticalAdapter.publicationGuid = publicationGuid;
            verticalAdapter.pages = this.doublePages;
            verticalAdapter.horizontalPosition = this.horizontalPosition;
            verticalAdapter.isDoublePaged = this.isDoublePaged;
            verticalAdapter.canGoLeft = canGoLeft;
            verticalAdapter.canGoRight = canGoRight;
            verticalAdapter.goLeftListener = goLeftListener;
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
            // The adapter is built on this fragment's child fragment manager, and its
            // screenDensity comes from the activity's display.
            adapter = new VerticalAdapter(getChildFragmentManager());
            adapter.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the method returns null, and callers rely on their own try blocks to
            // absorb that.
            adapter = null;
        }
        return adapter;
    }

    /**
     * ANIMATES THE MOVEMENT UPWARDS
     */
    public void moveUp() {
        try {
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
            if (verticalViewPager.getCurrentItem() < doublePages.size()) {
                verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void moveTo(int page) {
        try {
            // Requests that are out of range, or that name the current page, are ignored; for
            // example, with 5 entries moveTo(5) and moveTo(-1) do nothing.
            if (verticalViewPager.getCurrentItem() != page && page >= 0 && page < doublePages.size()) {
                verticalViewPager.setCurrentItem(page);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void createDps() {
        try {
            // Entries are paired by index, left from column 0 and right from column 1, and the
            // longer column sets the count. Example: with 3 left pages and 2 right pages, max is
            // 3, entries 0 and 1 are combined, and entry 2 is a copy of left page 2.
            if (this.pages.size() > 1) {
                int max = Math.max(this.pages.get(0).size(), this.pages.get(1).size());
                for (int i = 0; i < max; i++) {
                    ReaderPage leftData = null;
                    ReaderPage rightData = null;
                    if (i < this.pages.get(0).size()) {
                        leftData = this.pages.get(0).get(i);
                    }
                    if (i < this.pages.get(1).size()) {
                        rightData = this.pages.get(1).get(i);
                    }

                    ReaderPage newPage;
                    // When only one side exists at this index, that page is cloned, so doublePages
                    // does not share the object held in pages.
                    if (rightData == null) {
                        newPage = leftData.clone();
                    } else {
                        if (leftData == null) {
                            newPage = rightData.clone();
                        } else {
                            // With both sides present, the four fields are joined as left then
                            // right with a comma, for example identifiers "a" and "b" give "a,b";
                            // any other fields keep their defaults.
                            newPage = new ReaderPage();
                            newPage.pageIdentifier = leftData.pageIdentifier + "," + rightData.pageIdentifier;
                            newPage.pdfUrl = leftData.pdfUrl + "," + rightData.pdfUrl;
                            newPage.viewId = leftData.viewId + "," + rightData.viewId;
                            newPage.preview = leftData.preview + "," + rightData.preview;
                        }
                    }
                    doublePages.add(newPage);
                }
            } else {
                // A single column is used as is, without copying, so changes to doublePages also
                // change pages.get(0).
                doublePages = this.pages.get(0);
            }
            // setupViews is reached only once doublePages is complete; if pages is null or empty,
            // the exception is caught first and no adapter is set.
            setupViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
