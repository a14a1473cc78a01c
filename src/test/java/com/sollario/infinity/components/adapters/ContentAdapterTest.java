/*
 * Checks how ContentAdapter picks a view type for each position when autoScroll repeats its items.
 */
package com.sollario.infinity.components.adapters;

import static org.junit.Assert.assertEquals;

import android.util.SparseIntArray;

import com.sollario.infinity.components.objectified.FeedContent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentAdapterTest {

	// An auto scrolling list repeats its items: each repeat keeps its item's own cell template.
	@Test
	public void anAutoScrollingListKeepsEachItemsCellOnEveryCycle() {
		ContentAdapter adapter = new ContentAdapter();
		adapter.autoScroll = true;
		adapter.items = new ArrayList<FeedContent>();
		for (int i = 0; i < 3; i++) {
			adapter.items.add(new FeedContent());
		}
		adapter.typeMap = new SparseIntArray();
		adapter.typeMap.put(0, 1);

		assertEquals(1, adapter.getItemViewType(0));
		// With three items, position 3 is item 0 again and gets its type, 1. Position 4 is item 1,
		// which has no typeMap entry, and is expected to give Integer.MAX_VALUE.
		assertEquals(1, adapter.getItemViewType(3));
		assertEquals(Integer.MAX_VALUE, adapter.getItemViewType(4));
	}
}
