/*
 * Binds one list of reader pages to thumbnail rows. Each row shows a network-loaded preview image
 * and has a highlighted background when its position equals selectedItem. Recycled rows keep a
 * holder in their tag, and binding rewrites that holder's page index. The shared click listener
 * reads the index back and reports it, together with this adapter's pageGroup, to
 * pageClickListener.
 */
package com.sollario.infinity.reader.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {

	protected final static String TAG = "ThumbnailAdapter";
	public String highlightColour;
	/**
	 * Position of the highlighted row; -1 matches no position, so no row is highlighted.
	 */
	public int selectedItem = -1;
	public int pageGroup;
	public ArrayList<ReaderPage> thumbnails;
	public Listeners.ThumbClickListener pageClickListener;
	/**
	 * Cached in the row view's tag so that a recycled row skips findViewById and carries the
	 * position it was last bound to.
	 */
	static class ThumbnailHolder {
		public int page;
		public NetworkImageView imageView;
	}
	public String rootDir;

	public int getCount() {
		return thumbnails != null ? thumbnails.size() : 0;
	}

	public ReaderPage getItem(int index) {
		return thumbnails.get(index);
	}

	public long getItemId(int index) {
		return 0;
	}

    /**
     * Reuses convertView when given and inflates the layout otherwise, then rebinds image, click
     * handler and background for this position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            NetworkImageView thumbnailImageView;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.view_thumbnail, parent, false);
            }

            // A freshly inflated row has no tag yet, so its holder is built once here and stored
            // for later reuse.
            ThumbnailHolder holder = (ThumbnailHolder) convertView.getTag();
            if (holder != null) {
                thumbnailImageView = holder.imageView;
            } else {
                thumbnailImageView = (NetworkImageView) convertView.findViewById(R.id.thumbnail_imageView);
                holder = new ThumbnailHolder();
                holder.imageView = thumbnailImageView;
                convertView.setTag(holder);
            }
            // This must be rewritten on every bind, because a recycled row may have shown another
            // position and the click listener trusts this value.
            holder.page = position;

            final ReaderPage thumbnail = this.getItem(position);
            ImageLoader imageLoader = RequestQueueSingleton.getInstance().getImageLoader();
            // The same placeholder is shown while loading and when the download fails.
            thumbnailImageView.setDefaultImageResId(R.drawable.thumb);
            thumbnailImageView.setErrorImageResId(R.drawable.thumb);
            // When the preview is not a valid URL, nothing new is loaded and the call only logs
            // it.
            if (URLUtil.isValidUrl(thumbnail.preview)) {
                thumbnailImageView.setImageUrl(thumbnail.preview, imageLoader);
            } else {
                Log.e(TAG, "Invalid imageUrl: [" + thumbnail.preview + "]");
            }

            convertView.setOnClickListener(clickListener);

            // highlightColour must parse as a colour string; a bad value throws, and the catch
            // below swallows it, leaving the row without a highlight.
            if (position == this.selectedItem) {
                convertView.setBackgroundResource(R.drawable.thumb_highlight);
                convertView.getBackground().setColorFilter(Color.parseColor(this.highlightColour), PorterDuff.Mode.SRC_ATOP);
            } else {
                // Resource 0 clears the background, so a recycled row that was highlighted before
                // does not stay highlighted.
                convertView.setBackgroundResource(0);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

		return convertView;
	}

	
	/**
	 * Returns false both when the file is absent and when building or checking the path throws.
	 */
	protected boolean thumbnailExists(String thumbnailPath) {
		try{
			File thumbnailFile = new File(thumbnailPath);
			return thumbnailFile.exists();
		}catch(Exception e){
			Log.w(TAG, "File doesn't exist for: [" + thumbnailPath + "]");
			return false;
		}
	}

	/**
	 * One listener instance serves every row, so all rows share it; pageClickListener must be set
	 * before the first tap, because it is called without a null check.
	 */
	protected View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            ThumbnailHolder holder = (ThumbnailHolder) v.getTag();
			pageClickListener.pageClicked(holder.page, pageGroup);
		}
	};
}
