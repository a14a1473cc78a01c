/*
 * Feeds hand-written XML strings to one PS_XmlParser and checks the models it builds for an
 * edition list, page links, search results and app settings. Several fields are often joined into
 * one string and compared with a single assertEquals. Cases cover order, filtering by publication
 * guid, a truncated list and input that is not XML.
 */
package com.sollario.readersdkv3.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.readersdkv3.xml.appsettings.PS_AppSettings;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.readersdkv3.xml.links.PS_Link;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PS_XmlParserTest {
	private final PS_XmlParser parser = new PS_XmlParser();

	@Test
	public void editionListKeepsServerOrderAndSupplementsOnlyWhenDetected() {
		String xml = "<editions><edition editionguid=\"e2\" editionname=\"Two\" editiondate=\"2026-12-10\" pagecount=\"24\" publicationguid=\"p\""
				+ " publicationname=\"P\" imageurl=\"http://c/2\"/><edition editionguid=\"s1\" publicationguid=\"supplement\"/>"
				+ "<edition editionguid=\"e1\" publicationguid=\"p\"/></editions>";
		// With false, s1, whose publicationguid is not "p", is dropped, leaving e2 then e1 in
		// document order.
		PS_Publication publication = parser.parsePublicationListResponse(xml, "p", false);
		assertEquals("p", publication.guid);
		assertEquals(2, publication.editions.size());
		assertEquals("Two|2026-12-10|24|P|http://c/2", publication.editions.get(0).name + "|" + publication.editions.get(0).date + "|"
				+ publication.editions.get(0).pages + "|" + publication.editions.get(0).pubName + "|" + publication.editions.get(0).url);
		assertEquals("e1", publication.editions.get(1).editionguid);
		// With true, s1 is kept at its document position, index 1 between e2 and e1.
		assertEquals("s1", parser.parsePublicationListResponse(xml, "p", true).editions.get(1).editionguid);
		// a broken list keeps the editions read before the fault
		assertEquals(1, parser.parsePublicationListResponse("<editions><edition editionguid=\"e2\" publicationguid=\"p\"/><edition", "p", false).editions.size());
	}

	@Test
	public void linksAreGroupedByPageAndVideosKnowTheirSite() {
		// Both links have page 2, so the map holds one list of two under key 2; x, y, w, h and
		// tran come back as floats, colour strings as written.
		HashMap<Integer, ArrayList<PS_Link>> links = parser.parseLinksResponse("<links><link page=\"2\" x=\"10\" y=\"20.5\" w=\"30\" h=\"10\" url=\"3\""
				+ " color=\"FF0000\" borderColor=\"00FF00\" showBorder=\"true\" tran=\"0.3\" isRect=\"true\"/><link page=\"2\" url=\"a@b.example\"/></links>", 1);
		PS_Link link = links.get(2).get(0);
		assertEquals(2, links.get(2).size());
		assertEquals("10.0 20.5 30.0 10.0 0.3 FF0000 00FF00 true true false", link.x + " " + link.y + " " + link.w + " " + link.h + " " + link.tran + " "
				+ link.color + " " + link.borderColor + " " + link.showBorder + " " + link.isRect + " " + link.isVideo);
		// A youtube.com watch url sets isVideo and isYoutube but not isVimeo; a vimeo.com url sets
		// isVimeo.
		HashMap<Integer, ArrayList<PS_Link>> videos = parser.parseLinksResponse("<links><link page=\"1\" url=\"http://www.youtube.com/watch?v=a\"/>"
				+ "<link page=\"1\" url=\"http://vimeo.com/1\"/></links>", 2);
		assertTrue(videos.get(1).get(0).isVideo && videos.get(1).get(0).isYoutube && !videos.get(1).get(0).isVimeo);
		assertTrue(videos.get(1).get(1).isVimeo);
		// Input that is not XML gives an empty map, not null or an exception.
		assertTrue(parser.parseLinksResponse("Not found", 1).isEmpty());
	}

	@Test
	public void searchResultsAndAppSettings() {
		// The escaped &lt;b&gt; in the summary attribute comes back decoded as <b> text.
		PS_SearchResults results = parser.parseSearchResultsResponse("<results count=\"1\"><result eid=\"e1\" pnum=\"3\" name=\"One\""
				+ " summary=\"the &lt;b&gt;cup&lt;/b&gt;\"/></results>");
		assertEquals(1, results.count);
		assertEquals("e1 3 One the <b>cup</b>", results.results.get(0).eid + " " + results.results.get(0).pnum + " " + results.results.get(0).name + " "
				+ results.results.get(0).summary);
		// Empty input gives a result with count 0 rather than an exception.
		assertEquals(0, parser.parseSearchResultsResponse("").count);

		// usesPayments stays the string written, "no" or "YES", and each publication child becomes
		// an entry of publications.
		PS_AppSettings settings = parser.parseAppSettingsResponse("<app appid=\"a\" usesPayments=\"no\" lastModified=\"m\">"
				+ "<publication guid=\"p\" name=\"P\" usesPayments=\"YES\"/></app>");
		assertEquals("a no m", settings.appid + " " + settings.usesPayments + " " + settings.lastModified);
		assertEquals("p P YES", settings.publications.get(0).GUID + " " + settings.publications.get(0).name + " " + settings.publications.get(0).usesPayments);
		// With no attribute for it in the XML, isDynamic is false.
		assertFalse(settings.isDynamic);
	}
}
