/*
 * Base for the cover grid and the page grid: it inflates or reuses v3_grid_item cells and fills
 * each one from getText and an image loaded from getThumbUrl. The two constructors match the two
 * uses. One keeps a list of editions, the other an edition guid and a page count, and the fields
 * of the other use stay null or zero. Subclasses also supply the count and items that BaseAdapter
 * needs.
 */
package com.sollario.readersdkv3.activities.sections.sharedclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;

/**
 * A grid of thumbnails with a caption: the covers of editions or the pages of one edition.
 */
public abstract class V3_GridAdapter extends BaseAdapter {
	protected static final int COVER_SIZE = 300; // thumbnail height requested from get_image.aspx

	protected Context context;
	protected ArrayList<PS_Edition> editions;
	protected String eGuid;
	/**
	 * Set only by the page constructor; it stays zero in the editions case.
	 */
	protected int pageCount;

	public V3_GridAdapter(Context context, ArrayList<PS_Edition> editions) {
		this.context = context;
		this.editions = editions;
	}

	public V3_GridAdapter(Context context, String eGuid, int pageCount) {
		this.context = context;
		this.eGuid = eGuid;
		this.pageCount = pageCount;
	}

	protected abstract String getText(int pos);

	protected abstract String getThumbUrl(int pos);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are recycled, so both the caption and the image are set on every call to replace
		// the values of the previous position.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.v3_grid_item, parent, false);

		((TextView) convertView.findViewById(R.id.grid_item_tv)).setText(getText(position));
		UrlImageViewHelper.setUrlDrawable((ImageView) convertView.findViewById(R.id.grid_item_icon), getThumbUrl(position));
		return convertView;
	}
}
