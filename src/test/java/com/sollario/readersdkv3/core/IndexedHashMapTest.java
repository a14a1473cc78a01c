/*
 * Checks that putting a key again replaces its value but keeps its first index, so "a" stays at 0
 * ahead of "b" and "c".
 */
package com.sollario.readersdkv3.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndexedHashMapTest {
	@Test
	public void aKeyPutAgainKeepsItsPlace() {
		IndexedHashMap<String, String> map = new IndexedHashMap<String, String>();
		map.put("a", "first a");
		map.put("b", "b");
		map.put("a", "second a");
		map.put("c", "c");
		assertEquals("second a", map.getByIndex(0));
		assertEquals("b", map.getByIndex(1));
		assertEquals("c", map.getByIndex(2));
	}
}
