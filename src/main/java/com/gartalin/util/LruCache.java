/*
 * Wraps an access-ordered LinkedHashMap behind synchronized methods; the map drops its eldest
 * entry after any put that takes it past the limit.
 */
package com.gartalin.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache that keeps at most maxEntries entries and drops the least recently used one
 * first. Unlike android.util.LruCache it takes null keys and values: get(null) finds nothing.
 */
public class LruCache<K, V> {

	private final LinkedHashMap<K, V> mMap;

	public LruCache(final int maxEntries) {
		// With max 2, the sequence put a, put b, get a, put c drops b, because get moved a to the
		// end.
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized V get(K key) {
		return key == null ? null : mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized V remove(K key) {
		return mMap.remove(key);
	}

	public synchronized void clear() {
		mMap.clear();
	}
}
