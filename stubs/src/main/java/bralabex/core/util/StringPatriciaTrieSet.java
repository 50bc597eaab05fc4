/*
 * Replacement for the maker's bralabex.core.util.StringPatriciaTrieSet (the core module cannot be
 * had): a Set of strings with prefix lookup, kept in commons-collections4's PatriciaTrie.
 */
package bralabex.core.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class StringPatriciaTrieSet extends AbstractSet<String> {

	private final PatriciaTrie<Boolean> trie = new PatriciaTrie<>();

	public StringPatriciaTrieSet() {
	}

	public StringPatriciaTrieSet(String... values) {
		Collections.addAll(this, values);
	}

	@Override
	public synchronized boolean add(String e) {
		return trie.put(e, Boolean.TRUE) == null;
	}

	@Override
	public synchronized boolean contains(Object o) {
		return o instanceof String && trie.containsKey(o);
	}

	@Override
	public synchronized boolean remove(Object o) {
		return trie.remove(o) != null;
	}

	/**
	 * @return the members that start with the prefix
	 */
	public synchronized Set<String> prefixSet(String prefix) {
		return new java.util.TreeSet<>(trie.prefixMap(prefix).keySet());
	}

	@Override
	public Iterator<String> iterator() {
		return trie.keySet().iterator();
	}

	@Override
	public int size() {
		return trie.size();
	}
}
