/*
 * Shows the saved pages as a tab of the downloads pager. It receives the page list in the "pages"
 * argument from V3_Downloads_Fragment, which also calls updateData on resume while this tab is
 * added. List positions index straight into savedPages, so selection, deletion and taps all turn a
 * row into that page's guid.
 */
package com.sollario.readersdkv3.activities.sections.downloads;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.downloads.adapters.V3_DownloadsAdapter;
import com.sollario.readersdkv3.components.V3_TabFragment;
import com.sollario.readersdkv3.sql.models.PS_PageModel;

import java.util.ArrayList;

public class V3_Downloads_Pages extends V3_TabFragment {

    /**
     * Stays null if onCreate skips the arguments; updateData swaps in a new list rather than
     * changing this one.
     */
    private ArrayList<PS_PageModel> savedPages; // Array of all saved pages in the application

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page list is taken from the arguments only while the reader is running.
        if (application.isReaderRunning) {
            if (getArguments() != null) {
                savedPages = (ArrayList<PS_PageModel>) getArguments().get("pages");
                arraySize = savedPages.size();
            }
        }
    }

    @Override
    protected void populateView() {
        // A count of zero leads to the no-results branch below, after the flipper has been
        // updated.
        updateViewFlipper(arraySize);

        if (arraySize > 0) {
            // The adapter is set on the first call only; afterwards the existing adapter receives
            // the new list.
            if (getListAdapter() == null) {
                setListAdapter(getAdapter());
            } else {
                getAdapter().updateData(savedPages);
            }
        } else {
            TextView tv = (TextView) getView().findViewById(R.id.noresults);
            tv.setText(getNoResultsText());
        }
    }

    @Override
    public String addCABArray(int position) {
        // The selection is tracked by guid, so position 0 gives the guid of the first saved page.
        return savedPages.get(position).guid;
    }

    @Override
    public Object removeCABArray(int position) {
        // Returns the same guid as addCABArray, so the stored entry can be matched on removal.
        return savedPages.get(position).guid;
    }

    protected String getNoResultsText() {
        return "No Saved Pages";
    }

    @Override
    protected V3_DownloadsAdapter getAdapter() {
        // Created once from the list held at that moment; later data arrives through its
        // updateData.
        if (adapter == null)
            adapter = new V3_DownloadsAdapter(getActivity(), savedPages);

        return adapter;
    }

    /**
     * arraySize is refreshed before populateView, which branches on it.
     */
    protected void updateData(ArrayList<PS_PageModel> allPages) {
        savedPages = allPages;
        arraySize = allPages.size();
        populateView();
    }

    @Override
    public String getFragmentTitle() {
        return "SAVED PAGES";
    }

    @Override
    public Object getFragmentTag() {
        return "fragment_PAGES";
    }

    @Override
    public void deleteSavedItems(final ActionMode mode) {
        try {
            // The plural message appears only when more than one page is selected; No has no
            // listener and only dismisses the dialog.
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.str_delete)
                    .setMessage((itemsToDelete.size() > 1 ? R.string.str_multiple_delete_this_page : R.string.str_delete_this_page))
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Every selected page is deleted first, then getAllPages reloads the
                            // list without them.
                            for (int i = 0; i < itemsToDelete.size(); i++)
                                application.getDownloadManager().deletePage(itemsToDelete.get(i));

                            //Pages
                            updateData(application.getDownloadManager().getEditionDataSource().getAllPages());

                            // Clearing before mode.finish leaves no stale guids for the next
                            // selection.
                            itemsToDelete.clear();
                            mode.finish();
                        }
                    })
                    .setNegativeButton(R.string.str_no, null);
            b.show();
        } catch (Exception ex) {
            // If the dialog cannot be built or shown, the error is only printed and no page is
            // removed.
            ex.printStackTrace();
        }
    }

    @Override
    protected void setListClick() {
        // A tap forwards the page guid with false, meaning not an edition; getParentFragment must
        // be a V3_Downloads_Fragment.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                ((V3_Downloads_Fragment) getParentFragment()).itemClicked(savedPages.get(position).guid, false);
            }
        });
    }
}
