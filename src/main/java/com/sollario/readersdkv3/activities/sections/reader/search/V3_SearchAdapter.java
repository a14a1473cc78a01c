/*
 * Backs a list of search results, one row per PS_SearchResult, showing a page thumbnail, the name,
 * the page number and a rich-text summary. getView recycles rows through a ViewHolder kept in each
 * row's tag, so child views are looked up only when a row is first inflated. The list can be
 * swapped with setResults, which does not refresh the view, or with updateData, which also calls
 * notifyDataSetChanged.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.components.RichTextHelper;
import com.sollario.readersdkv3.core.EllipsizingTextView;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

public class V3_SearchAdapter extends BaseAdapter {
	private ArrayList<PS_SearchResult> results;
	private Context context;

	public V3_SearchAdapter (ArrayList<PS_SearchResult> results, Context context) {
		super();
		this.results = results;
		this.context = context;
	}

	public int getCount() {
		return results.size();
	}

	public PS_SearchResult getItem(int position) {
		return results.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		ImageView iv;
		TextView tvPage;
		TextView tvName;
		EllipsizingTextView summary;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_search_box_lv_item, parent, false);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.thumb);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvPage = (TextView) convertView.findViewById(R.id.tv_pnum);
			holder.summary = (EllipsizingTextView) convertView.findViewById(R.id.tv_summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PS_SearchResult result = results.get(position);
		holder.iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The URL asks for an image 200 pixels high for the result's edition and page;
		// UrlImageViewHelper then loads it into the reused ImageView.
		String thumb = getThumbUrl(result.eid, result.pnum);
		UrlImageViewHelper.setUrlDrawable(holder.iv, thumb);
		holder.tvName.setText(result.name);
		// pnum is shown as stored, so a result with pnum 12 reads "Page 12".
		holder.tvPage.setText("Page "+result.pnum);
		holder.summary.setMaxLines(4);
		if (result.summary != null) {
			setSummaryText(holder.summary, result.summary);
		} else {
			// Clearing the text stops a recycled row from still showing the summary of the result
			// it held before.
			holder.summary.setText("");
		}
		return convertView;
	}
	
    protected void setSummaryText(TextView tv, String summary) {
    	//### Unescapes the encoded "&lt;" and "&gt;" before building the rich text
		SpannableStringBuilder sp = RichTextHelper.getRichText(summary.replace("&lt;", "<").replace("&gt;", ">"),Color.BLACK);
		tv.setText(sp, TextView.BufferType.SPANNABLE);
	}
    
	public ArrayList<PS_SearchResult> getResults() {
		return results;
	}

	/**
	 * Only the list reference changes, so the list view keeps showing the old rows until
	 * notifyDataSetChanged is called.
	 */
	public void setResults(ArrayList<PS_SearchResult> results) {
		this.results = results;
	}


	private String getThumbUrl(String eid, int pnum) {
		return "http://edition.publisher.example/get_image.aspx?h=200&eid="+eid+"&pnum="+pnum;
	}
	
	public void updateData (ArrayList<PS_SearchResult> newResults) {
		this.results = newResults;
		// Makes the attached list view call getCount and getView again, so it shows the new
		// results.
		notifyDataSetChanged();
	}
}
