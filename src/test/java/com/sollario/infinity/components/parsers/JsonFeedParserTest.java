/*
 * Checks that one JsonFeedParser can parse a feed twice. The path data.items names, key by key,
 * the array whose entries become FeedContent items.
 */
package com.sollario.infinity.components.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sollario.infinity.components.objectified.FeedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JsonFeedParserTest {
	private static final String FEED = "{\"data\":{\"items\":[{\"title\":\"First\"},{\"title\":\"Second\"}]}}";

	// One parser reads one feed after another, each from its root.
	@Test
	public void theSameParserReadsAnObjectRootedFeedTwice() {
		JsonFeedParser parser = new JsonFeedParser();
		assertEquals(2, parser.parse(FEED, "data.items").size());
		// The second parse on the same instance must start from the root again, giving a non-null
		// list whose entry 1 is the second item.
		ArrayList<FeedContent> again = parser.parse(FEED, "data.items");
		assertNotNull(again);
		assertEquals("Second", again.get(1).get("title"));
	}
}
