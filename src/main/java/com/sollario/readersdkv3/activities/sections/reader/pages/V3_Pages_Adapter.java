package com.sollario.readersdkv3.activities.sections.reader.pages;

import android.content.Context;

import com.sollario.readersdkv3.activities.sections.sharedclasses.V3_GridAdapter;

public class V3_Pages_Adapter extends V3_GridAdapter{


	public V3_Pages_Adapter (Context c, String eGuid, int pagesCount) {
		super (c, eGuid, pagesCount);
	}


	//### Gets thumb URL using pnum 
	@Override
	protected String getThumbUrl(int pnum) {
		return "http://edition.publisher.example/get_image.aspx?h="+COVER_SIZE+"&eid="+eGuid+"&pnum="+(pnum+1);
	}

	//### Gets the text to be used for each grid item, in this case "Page X"
	@Override
	protected String getText(int pos) {
		return "Page "+(pos+1);
	}

	//### Overrides these methods so they arn't necessary in the Pages Grid Adapter
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public int getCount() {
		return pageCount;
	}
}
