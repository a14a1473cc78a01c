package com.sollario.infinity.components.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.infinity.components.objectified.FeedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmlFeedParserTest {
	private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\"><channel><title>Daily News</title>\n"
			+ "<item><title>First</title><guid isPermaLink=\"false\">g1</guid>\n"
			+ "  <enclosure url=\"http://localhost/1.png\" type=\"image/png\"/>\n"
			+ "  <author><name>Ann</name></author></item>\n"
			+ "<item><title><![CDATA[Second & last]]></title>\n"
			+ "  <image><url>a.png</url></image><image><url>b.png</url></image></item>\n"
			+ "</channel></rss>";

	private static ArrayList<FeedContent> parse(String xml, String path) {
		// The bytes are UTF-8, as the XML declaration says.
		return new XmlFeedParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), path);
	}

	// FeedMinion reads the items with FeedContent.get, as for JSON feeds.
	@Test
	public void rssItemsAlongThePath() {
		ArrayList<FeedContent> items = parse(RSS, "rss.channel.item");
		assertEquals(2, items.size());
		FeedContent first = items.get(0);
		assertEquals("First", first.get("title"));
		assertEquals("g1", first.get("guid"));
		// An attribute is read as "element.attribute".
		assertEquals("false", first.get("guid.isPermaLink"));
		assertEquals("http://localhost/1.png", first.get("enclosure.url"));
		assertEquals("Ann", first.get("author.name"));
		// CDATA text is returned as it stands, with the "&" unescaped.
		assertEquals("Second & last", items.get(1).get("title"));
		// A repeated element is indexed from 0, so image[1] is the second one.
		assertEquals("b.png", items.get(1).get("image[1].url"));
		// The path may start at the root element or one level below it, and both give the two
		// items.
		assertEquals(2, parse(RSS, "channel.item").size());
	}

	// An RSS 0.91 feed names its DTD on another host; the feed is read without it.
	@Test
	public void aFeedWithADocumentTypeIsRead() {
		String rss091 = RSS.replace("<rss version=\"2.0\">", "<!DOCTYPE rss PUBLIC \"-//Netscape Communications//DTD RSS 0.91//EN\" "
				+ "\"http://localhost:1/rss-0.91.dtd\">\n<rss version=\"0.91\">");
		// The parse has to succeed without loading that DTD.
		assertEquals(2, parse(rss091, "rss.channel.item").size());
	}

	// On a device the platform's own factory, which takes none of the JDK's features, reads the feeds.
	@Test
	public void aFeedIsReadByAndroidsOwnParser() {
		String key = "javax.xml.parsers.DocumentBuilderFactory";
		// This JAXP property chooses the DocumentBuilderFactory, and the finally block clears it
		// so other tests get the default.
		System.setProperty(key, "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
		try {
			assertEquals(2, parse(RSS, "rss.channel.item").size());
		} finally {
			System.clearProperty(key);
		}
	}

	// FeedMinion takes null as "did not parse" and falls back to the cached copy.
	@Test
	public void nullWhenBrokenOrNoItems() {
		// A truncated document, a path with no matching element, and a wrong second step each give
		// null.
		assertNull(parse("<rss><channel><item>", "rss.channel.item"));
		assertNull(parse(RSS, "rss.channel.entry"));
		assertNull(parse(RSS, "rss.feed.item"));
	}
}
