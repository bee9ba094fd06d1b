/*
 * Checks the size-2 LruCache: reading a key makes it most recent, so the next put evicts the other
 * key, and a null key is looked up like any other and finds nothing.
 */
package com.gartalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LruCacheTest {

	@Test
	public void evictsLeastRecentlyUsedAndTakesNullKey() {
		LruCache<String, Integer> cache = new LruCache<String, Integer>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		// Reading a leaves b as the least recently used, so putting c evicts b.
		cache.get("a");
		cache.put("c", 3);
		assertNull(cache.get("b"));
		assertEquals(Integer.valueOf(1), cache.get("a"));
		assertEquals(Integer.valueOf(3), cache.get("c"));
		assertNull(cache.get(null));
	}
}
