/*
 * Fills the shared grid adapter with edition data: the item count is the list size, each cell's
 * label is the edition name, and each thumbnail URL is built from COVER_SIZE and the edition's
 * guid.
 */
package com.sollario.readersdkv3.activities.sections.archive.adapters;

import android.content.Context;

import com.sollario.readersdkv3.activities.sections.sharedclasses.V3_GridAdapter;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;

public class V3_Archive_Adapter extends V3_GridAdapter {

	public V3_Archive_Adapter(Context context, ArrayList<PS_Edition> _editions) {
		super(context, _editions);
	}

	@Override
	public int getCount() {	return editions.size(); }

	@Override
	public Object getItem(int position) { return null; }

	@Override
	public long getItemId(int position) {return 0; }

	@Override
	protected String getText(int pos) {
		// The index comes from the grid and must lie within the edition list.
		return editions.get(pos).name;
	}

	@Override
	protected String getThumbUrl(int i) {
		// The h parameter carries COVER_SIZE and eid carries the edition's guid.
		return "http://images.example/get_image.aspx?h="+ COVER_SIZE +"&eid=" + editions.get(i).editionguid;
	}

}
