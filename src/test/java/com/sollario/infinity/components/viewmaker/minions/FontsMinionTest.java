/*
 * Tests FontsMinion.loadFont against the stub server. An Arial family that is not built in is
 * downloaded to files/fonts under its family name and becomes the label's typeface, and a font
 * whose download failed drops its URL from fontLoadedListeners. Wait.until polls its callable
 * until it returns something other than null.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
		// The downloaded font is saved under its family name, with no file extension.
		final File font = new File(app.getFilesDir(), "fonts/Arial Narrow");
		FontsMinion.loadFont(label, "Arial Narrow", PublisherServer.ROOT + "/fonts/Headline.ttf");
		Wait.until(new Callable<Object>() {
			public Object call() {
				// Returns the font file once the label's typeface has the family "Arial Narrow",
				// and null to keep waiting until then.
				return label.getTypeface() != null && "Arial Narrow".equals(shadowOf(label.getTypeface()).getFontDescription().getFamilyName()) ? font : null;
			}
		});
		// The saved file must be the same length as the file the server serves.
		assertEquals(new File(PublisherServer.defaultData(), "static/fonts/Headline.ttf").length(), font.length());
	}

	// A font whose download failed is no longer pending, so a later screen asks for it again.
	@Test
	public void aFontThatFailedToDownloadIsNoLongerPending() throws Exception {
		TestServer.start();
		final String url = PublisherServer.ROOT + "/fonts/Missing.ttf";
		FontsMinion.loadFont(new TextView(RuntimeEnvironment.getApplication()), "Missing", url);
		// The URL is pending right after the call, before its download ends.
		assertTrue(FontsMinion.fontLoadedListeners.containsKey(url));
		Wait.until(new Callable<Object>() {
			public Object call() {
				// Returns null while the URL is still pending, so the wait ends once its failure
				// has removed it.
				return FontsMinion.fontLoadedListeners.containsKey(url) ? null : url;
			}
		});
	}
}
