package com.sollario.infinity.components.viewmaker.minions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PublisherServer;
import testsupport.TestServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class FontsMinionTest {

	// Only Arial itself and its bold and italic faces are built in; another Arial font comes from its URL.
	@Test
	public void anArialFontThatIsNotBuiltInIsDownloadedAndUsed() throws Exception {
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		final TextView label = new TextView(app);
		final File font = new File(app.getFilesDir(), "fonts/Arial Narrow");
		FontsMinion.loadFont(label, "Arial Narrow", PublisherServer.ROOT + "/fonts/Headline.ttf");
		Wait.until(new Callable<Object>() {
			public Object call() {
				return font.length() > 0 && label.getTypeface() != null ? font : null;
			}
		});
		assertEquals(new File(PublisherServer.defaultData(), "static/fonts/Headline.ttf").length(), font.length());
		assertEquals("Arial Narrow", shadowOf(label.getTypeface()).getFontDescription().getFamilyName());
	}
}
