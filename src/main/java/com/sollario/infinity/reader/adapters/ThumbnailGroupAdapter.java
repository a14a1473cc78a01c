/*
 * Shows thumbnail groups as rows, each row holding one or two nested thumbnail lists, chosen by
 * isDoublePaged. In double mode a row reuses its two child ThumbnailAdapters through a tag holder
 * and rebinds them to side 0 and side 1 of the group. In single mode a row gets a fresh child
 * adapter on each bind, fed side 0 only. When selectedGroup matches the row's position, the first
 * thumbnail of each shown side is highlighted. Page taps travel from the child adapters straight
 * to the shared pageClickListener.
 */
package com.sollario.infinity.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class ThumbnailGroupAdapter extends BaseAdapter{
	
	static class ThumbnailGroupHolder {
        public ListView listView;
    }
	
	/**
	 * Stored in a double row's tag so that both lists and their adapters survive recycling and are
	 * only rebound.
	 */
	static class DoubleThumbHolder{
		public ListView leftList;
		public ThumbnailAdapter leftAdapter;
		public ListView rightList;
		public ThumbnailAdapter rightAdapter;
	}


	/**
	 * Indexed as group, then side, then page; every group needs at least side 0, and side 1 is
	 * optional.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;	
	public Listeners.ThumbClickListener pageClickListener;
	public String rootDir;
	public String highlightColour;
	/**
	 * Index of the group whose thumbnails are highlighted; -1 highlights none.
	 */
	public int selectedGroup = -1;
	public boolean isDoublePaged;
	
	public int getCount() {
		return pageGroups != null ? pageGroups.size() : 0;
	}

	public ArrayList<ArrayList<ReaderPage>> getItem(int index) {
		return pageGroups.get(index);
	}

	public long getItemId(int index) {
		return 0;
	}

	/**
	 * Two layouts exist, so the list keeps recycled views of each type apart, and a single-list
	 * row is never handed to the double-list code.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row has the same type, decided by the current mode and not by the position.
		return isDoublePaged ? 1 : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			if(isDoublePaged){
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_doublethumbnailgroup, parent, false);
				}

				ListView leftListView;
				ThumbnailAdapter leftThumbnailAdapter;

				ListView rightListView;
				ThumbnailAdapter rightThumbnailAdapter;

				// When a holder already exists, its child adapters are reused; otherwise they are
				// created once, for this row view.
				DoubleThumbHolder holder = (DoubleThumbHolder) convertView.getTag();
				if(holder != null){
					leftListView = holder.leftList;
					leftThumbnailAdapter = holder.leftAdapter;

					rightListView = holder.rightList;
					rightThumbnailAdapter = holder.rightAdapter;
				}else{
					leftListView = (ListView) convertView.findViewById(R.id.thumbnails_listView_left);
					leftThumbnailAdapter = new ThumbnailAdapter();

					// These values are copied only when the child adapter is created, so later
					// changes to this adapter's colour, listener or root directory do not reach
					// rows that already exist.
					leftThumbnailAdapter.highlightColour = highlightColour;
					leftThumbnailAdapter.pageClickListener = pageClickListener;
					leftThumbnailAdapter.rootDir = rootDir;

					holder = new DoubleThumbHolder();
					holder.leftAdapter = leftThumbnailAdapter;
					holder.leftList = leftListView;

					rightListView = (ListView) convertView.findViewById(R.id.thumbnails_listView_right);
					rightThumbnailAdapter = new ThumbnailAdapter();

					rightThumbnailAdapter.highlightColour = highlightColour;
					rightThumbnailAdapter.pageClickListener = pageClickListener;
					rightThumbnailAdapter.rootDir = rootDir;

					holder.rightAdapter = rightThumbnailAdapter;
					holder.rightList = rightListView;
					convertView.setTag(holder);
				}

				ArrayList<ArrayList<ReaderPage>> pages = getItem(position);

				final ThumbnailAdapter leftAdp = leftThumbnailAdapter;
				// Side 0 is always read, so a group without any sides throws here, and the catch
				// below logs it.
				final ArrayList<ReaderPage> leftThumbs = pages.get(0);
				leftAdp.thumbnails = leftThumbs;
				leftAdp.pageGroup = position;

				// Selection marks a whole group, which the child adapter shows by highlighting its
				// position 0.
				if(selectedGroup == position){
					leftAdp.selectedItem = 0;
				}else{
					leftAdp.selectedItem = -1;
				}
				// The reused adapter's data has just been replaced, so its list must be told to
				// redraw.
				leftAdp.notifyDataSetChanged();

				leftListView.setAdapter(leftAdp);
				// An empty side is collapsed with GONE, so it takes up no space in the row.
				if(leftThumbs.size() > 0){
					if(leftListView.getVisibility() != View.VISIBLE){
						leftListView.setVisibility(View.VISIBLE);
					}
				}else{
					if(leftListView.getVisibility() != View.GONE){
						leftListView.setVisibility(View.GONE);
					}
				}

				final ThumbnailAdapter rightAdp = rightThumbnailAdapter;
				// A group with one side leaves rightThumbs null, so the right adapter counts 0
				// rows. Its pageGroup is then left from the row's last use, but no thumbnail
				// exists to report it.
				ArrayList<ReaderPage> rightThumbs = null;
				if(pages.size() > 1){
					rightThumbs = pages.get(1);
					rightAdp.pageGroup = position;
				}
				rightAdp.thumbnails = rightThumbs;
				if(selectedGroup == position){
					rightAdp.selectedItem = 0;
				}else{
					rightAdp.selectedItem = -1;
				}
				rightAdp.notifyDataSetChanged();

				rightListView.setAdapter(rightAdp);
				// Both null and empty right sides collapse the right list.
				if(rightThumbs != null && rightThumbs.size() > 0){
					if(rightListView.getVisibility() != View.VISIBLE){
						rightListView.setVisibility(View.VISIBLE);
					}
				}else{
					if(rightListView.getVisibility() != View.GONE){
						rightListView.setVisibility(View.GONE);
					}
				}
			}else{
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnailgroup, parent, false);
				}
				ListView listView;
				ThumbnailGroupHolder holder = (ThumbnailGroupHolder) convertView.getTag();
				if(holder != null){
					listView = holder.listView;
				}else{
					listView = (ListView) convertView.findViewById(R.id.thumbnails_listView);
					holder = new ThumbnailGroupHolder();
					holder.listView = listView;
					convertView.setTag(holder);
				}
				// A new adapter is built on every bind here, unlike the double mode, which reuses
				// its adapters.
				final ThumbnailAdapter adp = new ThumbnailAdapter();
				adp.highlightColour = highlightColour;
				adp.pageGroup = position;
				adp.pageClickListener = pageClickListener;
				// Only side 0 is shown; any further sides of the group are ignored in single mode.
				adp.thumbnails = getItem(position).get(0);
				adp.rootDir = rootDir;
				
				if(selectedGroup == position){
					adp.selectedItem = 0;
				}else{
					adp.selectedItem = -1;
				}
				
				listView.setAdapter(adp);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return convertView;
	}
	
}
