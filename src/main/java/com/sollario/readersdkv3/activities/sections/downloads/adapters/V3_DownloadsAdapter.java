/*
 * Feeds a list view with download rows, either saved editions or saved single pages, depending on
 * which constructor or updateData overload was used. The pageMode flag makes every row helper read
 * the same collection, so a row's name, page label and thumbnail id always come from the same
 * source. getView reuses rows through a tagged ViewHolder and loads each thumbnail from a URL
 * built from the row's edition id.
 */
package com.sollario.readersdkv3.activities.sections.downloads.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.components.TopCropImageView;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.sql.models.PS_PageModel;

import java.util.ArrayList;

public class V3_DownloadsAdapter extends BaseAdapter {
	private IndexedHashMap<String, PS_EditionModel> editions;
	private ArrayList<PS_PageModel> pages;
	private Context context;
	/**
	 * False while editions are shown; set to true once a page list is supplied, and it decides
	 * which collection getCount and the helpers read.
	 */
	private boolean pageMode = false;
	
	public V3_DownloadsAdapter(Context context, IndexedHashMap<String, PS_EditionModel> editions) {
		this.context = context;
		this.editions = editions;
	}
	
	public V3_DownloadsAdapter(Context context, ArrayList<PS_PageModel> savedPages) {
		this.context = context;
		this.pages = savedPages;
		pageMode = true;
	}
	
	@Override
	public int getCount() {
		return pageMode?pages.size():editions.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no row can be reused, so one is inflated and its child views
		// are stored in a ViewHolder tag; reused rows read them back instead of calling
		// findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.v3_download_item, parent, false);
			
			holder = new ViewHolder();
			holder.textName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.textPage = (TextView) convertView.findViewById(R.id.tv_page);
			holder.icon = (TopCropImageView) convertView.findViewById(R.id.thumb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.textName.setText(getNameText(position));
		// The page label view may be absent from the layout, so it is set only when findViewById
		// found it.
		if(holder.textPage != null)
			holder.textPage.setText(getPageText(position));
		holder.icon.setScaleType(ImageView.ScaleType.MATRIX);

		// The URL is rebuilt for each position, so a reused row requests the thumbnail for its
		// current entry.
		UrlImageViewHelper.setUrlDrawable(holder.icon, getThumbUrl(getEditionGUID(position)));
		
		return convertView;
	}

	static class ViewHolder {
		TextView textName;
		TextView textPage;
		TopCropImageView icon;
	}
	private String getNameText(int position) {
		return pageMode ? pages.get(position).name : editions.getByIndex(position).name;
	}
	
	private String getPageText(int position) {
		// Example: a page model with page 4 gives "Page 4"; an edition with pageCount 12 gives "12
		// Pages".
		return pageMode ? "Page " + pages.get(position).page : editions.getByIndex(position).pageCount + " Pages";
	}
	private String getEditionGUID(int position) {
		// In page mode the page number is added as an extra query parameter, so eguid "abc" with
		// page 5 yields "abc&pnum=5" and the thumbnail shows that page.
		return pageMode ? pages.get(position).eguid+"&pnum="+pages.get(position).page : editions.getByIndex(position).guid;
	}
	
	private String getThumbUrl(String eid) {
		return "http://edition.reader-host.example/get_image.aspx?h=300&eid=" + eid;
	}

	public void updateData(IndexedHashMap<String, PS_EditionModel> editions) {
		this.editions = editions;
		notifyDataSetChanged();
	}
	/**
	 * Switches the adapter to page mode with the new list and redraws the rows.
	 */
	public void updateData(ArrayList<PS_PageModel> savedPages) {
		this.pages = savedPages;
		pageMode = true;
		notifyDataSetChanged();
	}
}
