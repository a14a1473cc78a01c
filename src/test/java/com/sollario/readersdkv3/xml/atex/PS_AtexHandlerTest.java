/*
 * Checks that PS_AtexHandler reads object elements into AtexObject values whose toString and
 * fromString round-trip. Each value carries the four strings given to the constructor as eid,
 * eName, pid and pubName.
 */
package com.sollario.readersdkv3.xml.atex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class PS_AtexHandlerTest {
	private final PS_AtexHandler handler = new PS_AtexHandler("dn-2026-12-10", "Daily News, 10 December 2026", "daily-news", "Daily News");

	@Test
	public void anObjectsLinkBringsItBackWithItsEdition() throws Exception {
		List<PS_AtexHandler.AtexObject> objects = handler.parse("<page><object type=\"OLINK\" target=\"http://s.example/story?id=1&amp;x=a b\""
				+ " source=\"http://i.example\" file=\"hb101\" fileExt=\"png\" xpos=\"55\" ypos=\"40.5\" width=\"35\" height=\"20\"/></page>");
		PS_AtexHandler.AtexObject object = objects.get(0);
		assertEquals("hb101.png 55.0 40.5 35.0 20.0", object.file + "." + object.fileExt + " " + object.xpos + " " + object.ypos + " " + object.width + " " + object.height);
		// pnum does not come from the XML; it is set here to show it survives the round trip.
		object.pnum = 3;

		PS_AtexHandler.AtexObject back = PS_AtexHandler.AtexObject.fromString(object.toString());
		// The &amp; in the target comes back as a plain & and the space is kept.
		assertEquals("OLINK http://s.example/story?id=1&x=a b 3 dn-2026-12-10 Daily News, 10 December 2026 daily-news Daily News",
				back.type + " " + back.target + " " + back.pnum + " " + back.eid + " " + back.eName + " " + back.pid + " " + back.pubName);
		// Strings that are not serialised objects, such as a plain URL or mail address, give null.
		assertNull(PS_AtexHandler.AtexObject.fromString("http://www.publisher.example/harbour-bridge"));
		assertNull(PS_AtexHandler.AtexObject.fromString("letters@publisher.example"));
	}

	@Test(expected = XmlPullParserException.class)
	public void aBrokenPageIsAnError() throws Exception {
		handler.parse("<page><object type=\"OLINK\"");
	}
}
