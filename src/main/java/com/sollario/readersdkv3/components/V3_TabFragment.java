/*
 * Serves as the base for list tabs that show downloaded items with multi-select deletion. onCreate
 * caches the application. onViewCreated then calls populateView, setupMultiChoice and setListClick
 * in that order, so subclasses fill the list before modal multi-choice is attached. ModeCallback
 * keeps checkedCount and itemsToDelete in step with the rows the user checks. Subclasses turn row
 * positions into stored entries through addCABArray and removeCABArray, and they must set
 * arraySize so the "all selected" state can be detected.
 */
package com.sollario.readersdkv3.components;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.downloads.adapters.V3_DownloadsAdapter;
import com.sollario.readersdkv3.core.V3_Application;

import java.util.ArrayList;

public abstract class V3_TabFragment extends ListFragment {
	protected V3_DownloadsAdapter adapter;
	/**
	 * The tab title, which also forms the fragment tag.
	 */
	protected String _title;
	protected V3_Application application;
    /**
     * Created fresh each time the action mode starts, so it is only valid while a contextual bar
     * is showing.
     */
    protected ArrayList<String> itemsToDelete;
    protected int checkedCount = 0;
	/**
	 * Never set in this class, so subclasses must set it to the row count. The select-all state
	 * compares against it.
	 */
	protected int arraySize;
    /**
     * The latest action mode, set when the contextual bar is created. hideCAB uses it.
     */
    protected ActionMode mActionMode;
	
	public V3_TabFragment(){
		// Required empty constructor		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (V3_Application)getActivity().getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Setup main view
		View rootView = inflater.inflate(R.layout.v3_download_list, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		populateView();
		setupMultiChoice();
		setListClick();
	}
	
	public String getFragmentTitle(){
		return _title;
	}
	
	public Object getFragmentTag(){
		// A null title yields "fragment_null".
		return "fragment_" + _title;
	}
	
	protected abstract V3_DownloadsAdapter getAdapter();
	
	protected abstract void setListClick();
	
	protected abstract void populateView();
	
    // Updates the View Flipper to show empty text or list
    protected void updateViewFlipper(int size){
        // Update the view depending on arraylist size
        ViewFlipper vf = (ViewFlipper) getView().findViewById(R.id.downloads_vf);
        if(size == 0){
            vf.setDisplayedChild(0);
        }else{
            vf.setDisplayedChild(1);
        }
    }
    
    protected void setupMultiChoice(){
    	// Modal mode makes a long press start the contextual action bar, with callbacks sent to
    	// ModeCallback.
    	getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    	getListView().setMultiChoiceModeListener(new ModeCallback());
    }
    
    
    public void hideCAB(){
        if(mActionMode != null){
            mActionMode.finish();
        }
    }
    
    public void selectAll(){
        // Checks every adapter row. In modal mode each check is reported to
        // onItemCheckedStateChanged, which updates the count.
        for (int i = 0; i < getListAdapter().getCount(); i++) {
            getListView().setItemChecked(i, true);
        }
    }
    
    public abstract void deleteSavedItems(ActionMode mode);
    	
    public abstract String addCABArray(int position);
    
    public abstract Object removeCABArray(int position);

    public class ModeCallback implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {        	
            int itemId = item.getItemId();
            if (itemId == R.id.cab_deleteSaved) {
                deleteSavedItems(mode);
            } else if (itemId == R.id.cab_selectAll) {
                // The count and pending list are cleared before every row is re-checked, so the
                // callbacks that follow count from zero instead of adding to earlier selections.
                checkedCount = 0;
                itemsToDelete.clear();
                selectAll();
            } else {
                // Any other menu item only shows its title in a toast.
                Toast.makeText(getActivity(), "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_saved_reader, menu);
            mode.setTitle(R.string.contextMode_savedItems);
            // This must happen before any check callback, because onItemCheckedStateChanged adds
            // to the list.
            itemsToDelete = new ArrayList<String>();
            mActionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Hides select-all when the bar closes and resets the count, so the next session
        	// starts empty.
        	if (mode.getMenu().findItem(R.id.cab_selectAll).isVisible()) {
        		mode.getMenu().findItem(R.id.cab_selectAll).setVisible(false);
        	}
            checkedCount = 0;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {
            // Track the selection and update the subtitle in the CAB
            if(checked){
                checkedCount = checkedCount + 1;
                itemsToDelete.add(addCABArray(position));
            }else{
                checkedCount = checkedCount - 1;
                itemsToDelete.remove(removeCABArray(position));
            }

            // For example, with arraySize 5: three checks show "3 items selected" with select-all
            // visible, and five checks show "All items selected" with select-all hidden.
            if(checkedCount == arraySize){
            	if (mode.getMenu().findItem(R.id.cab_selectAll).isVisible()) {
            		mode.getMenu().findItem(R.id.cab_selectAll).setVisible(false);
            	}
                String message = "All items selected";
                mode.setSubtitle(message);
            }else{
            	if (!mode.getMenu().findItem(R.id.cab_selectAll).isVisible()) {
            		mode.getMenu().findItem(R.id.cab_selectAll).setVisible(true);
            	}
                String message;
                switch(checkedCount){
                    case 0:
                        // A null subtitle clears the subtitle when nothing is left checked.
                        message = null;
                        break;
                    case 1:
                        message = "One item selected";
                        break;
                    default:
                        message = checkedCount+" items selected";
                        break;
                }
                mode.setSubtitle(message);
            }
        }
    }
}
