package com.sollario.readersdkv3;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sollario.readersdkv3.components.TopCropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The committed readersdkv3.R must name the resources aapt built (public.xml / ids.xml pins).
@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

	@Test
	public void layoutThroughReaderSdkRFindsItsViews() {
		// as V3_DownloadsAdapter.getView inflates and binds it
		View item = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.v3_download_item, null);
		// Each id must resolve to a view of the type the adapter expects; an id that does not
		// match the built resources finds no view or the wrong one.
		assertTrue(item.findViewById(R.id.thumb) instanceof TopCropImageView);
		assertTrue(item.findViewById(R.id.tv_name) instanceof TextView);
		assertTrue(item.findViewById(R.id.tv_page) instanceof TextView);
	}
}
