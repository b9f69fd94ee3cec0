package com.mitabex.epub.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A map of lists in insertion order. get never returns null: a missing key gets an empty list,
 * stored under it, so that callers can add to what they get.
 */
public class MultiMap<K, V> {
	/**
	 * A key can hold an empty list, because get stores one for every key it is asked for.
	 */
	private LinkedHashMap<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public ArrayList<V> get(K key) {
		ArrayList<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		return list;
	}

	public void add(K key, V value) {
		get(key).add(value);
	}

	/**
	 * Also holds keys that were only read through get, whose lists may still be empty.
	 */
	public Set<K> keySet() {
		return map.keySet();
	}

	/**
	 * Checked list by list, since keys with empty lists count as empty.
	 */
	public boolean isEmpty() {
		for (ArrayList<V> list : map.values()) {
			if (!list.isEmpty()) return false;
		}
		return true;
	}
}
