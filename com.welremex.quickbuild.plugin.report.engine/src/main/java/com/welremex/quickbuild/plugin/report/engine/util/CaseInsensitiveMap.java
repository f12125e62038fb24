package com.welremex.quickbuild.plugin.report.engine.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys match regardless of case. Entries live in a backing map under the key
 * spelling first put, so iteration order and spelling are those of the backing map.
 */
public class CaseInsensitiveMap<V> extends AbstractMap<String, V> implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, V> delegate;
	
	/** lower case key => key as stored in the delegate */
	private final Map<String, String> keys = new HashMap<String, String>();

	private CaseInsensitiveMap(Map<String, V> delegate) {
		this.delegate = delegate;
		for (String each: delegate.keySet()) 
			keys.put(lower(each), each);
	}

	public static <V> CaseInsensitiveMap<V> create() {
		return new CaseInsensitiveMap<V>(new HashMap<String, V>());
	}

	/**
	 * Uses the given (empty or case-unique) map as backing store, e.g. a LinkedHashMap to keep order.
	 */
	public static <V> CaseInsensitiveMap<V> create(Map<String, V> backing) {
		return new CaseInsensitiveMap<V>(backing);
	}

	/**
	 * Uses the given map as backing store and puts all entries of the initial map.
	 */
	public static <V> CaseInsensitiveMap<V> create(Map<String, V> backing, Map<String, ? extends V> initial) {
		CaseInsensitiveMap<V> map = new CaseInsensitiveMap<V>(backing);
		if (initial != null)
			map.putAll(initial);
		return map;
	}

	/**
	 * A case insensitive copy of the given map.
	 */
	public static <V> CaseInsensitiveMap<V> of(Map<String, ? extends V> map) {
		return create(new HashMap<String, V>(), map);
	}

	private static String lower(Object key) {
		return key == null ? null : key.toString().toLowerCase();
	}

	@Override
	public V get(Object key) {
		String stored = keys.get(lower(key));
		return stored == null && !keys.containsKey(lower(key)) ? null : delegate.get(stored);
	}

	/**
	 * The spelling under which the key was first put, or null if the map has no such key.
	 */
	public String getOriginalKey(String key) {
		return keys.get(lower(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return keys.containsKey(lower(key));
	}

	@Override
	public V put(String key, V value) {
		String stored = keys.get(lower(key));
		if (stored == null && !keys.containsKey(lower(key))) {
			keys.put(lower(key), key);
			stored = key;
		}
		return delegate.put(stored, value);
	}

	@Override
	public V remove(Object key) {
		if (!keys.containsKey(lower(key)))
			return null;
		return delegate.remove(keys.remove(lower(key)));
	}

	@Override
	public void clear() {
		keys.clear();
		delegate.clear();
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public Set<Map.Entry<String, V>> entrySet() {
		final Set<Map.Entry<String, V>> entries = delegate.entrySet();
		return new java.util.AbstractSet<Map.Entry<String, V>>() {

			@Override
			public Iterator<Map.Entry<String, V>> iterator() {
				final Iterator<Map.Entry<String, V>> it = entries.iterator();
				return new Iterator<Map.Entry<String, V>>() {
					private Map.Entry<String, V> current;
					
					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<String, V> next() {
						current = it.next();
						return current;
					}

					public void remove() {
						it.remove();
						keys.remove(lower(current.getKey()));
					}
				};
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}

}
