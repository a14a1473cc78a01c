package com.sollario.infinity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticUtilsTest {

	// ViewMaker rebuilds a feed URL from the part before '?' and these pairs; EventMinion reads "viewid",
	// TemplateDownloader and InfinityApplication read "updated".
	@Test
	public void splitQueryGivesOnlyTheDecodedPairsAfterQuestionMark() throws Exception {
		// Pairs keep their order and are URL-decoded (%20 becomes a space); a key with no '=' maps
		// to an empty value.
		assertEquals("{viewid=home, updated=123, q=a b, flag=}",
				StaticUtils.splitQuery("http://localhost:8765/views?viewid=home&updated=123&q=a%20b&flag").toString());
		// A URL with no '?' gives an empty map, not an error.
		assertTrue(StaticUtils.splitQuery("http://localhost:8765/views/root.json").isEmpty());
	}

	@Test
	public void md5IsLowerCaseHexOf32Digits() {
		// 32 lower-case hex digits; stored page files are named by this value, so its form must
		// not change.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", StaticUtils.makeMd5("a"));
	}

	// EventMinion's "sendFeedback" passes the "email" param, which may be absent.
	@Test
	public void emailCheck() {
		assertTrue(StaticUtils.isValidEmail("reader@example.com"));
		assertFalse(StaticUtils.isValidEmail("reader@"));
		// null gives false and is not thrown on.
		assertFalse(StaticUtils.isValidEmail(null));
	}
}
