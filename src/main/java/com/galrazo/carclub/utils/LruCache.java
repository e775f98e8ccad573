package com.galrazo.carclub.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache holding at most maxSize entries; when full, the entry used least recently is
 * dropped. Safe to use from several threads.
 */
public class LruCache<K, V> {

	private final LinkedHashMap<K, V> map;

	public LruCache(final int maxSize) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void remove(K key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
