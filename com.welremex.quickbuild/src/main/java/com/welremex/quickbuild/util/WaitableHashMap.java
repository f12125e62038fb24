/*
 * A map that lets one thread block until another thread stores a value under a key. Every method
 * synchronizes on the map instance, and put and putAll call notifyAll, which wakes the threads
 * parked in waitFor. Null keys and values are rejected on insertion, so a present key always maps
 * to a non-null value. Removal sends no notification, so a waiter only wakes through a later
 * insertion or its timeout.
 */
package com.welremex.quickbuild.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map implementation allowing one thread to wait for certain value from 
 * another thread.
 *
 * @param <K> 
 * 			parameter type to control the key
 * @param <V>
 * 			parameter type to control the value
 */
public class WaitableHashMap<K, V> implements Map<K, V> {
	
	private Map<K, V> delegate = new HashMap<K, V>();

	@Override
	public synchronized void clear() {
		delegate.clear();
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return delegate.containsKey(key);
	}

	@Override
	public synchronized boolean containsValue(Object value) {
		return delegate.containsValue(value);
	}

	@Override
	public synchronized Set<Entry<K, V>> entrySet() {
		return delegate.entrySet();
	}

	@Override
	public synchronized V get(Object key) {
		return delegate.get(key);
	}

	@Override
	public synchronized boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public synchronized Set<K> keySet() {
		return delegate.keySet();
	}

	@Override
	public synchronized V put(K key, V value) {
		// Rejecting null values means a null from waitFor can only mean the timeout elapsed, never
		// a stored null.
		if (key == null || value == null)
			throw new IllegalArgumentException("Either key or value argument can not be null.");
		
		V previous = delegate.put(key, value);
		// notifyAll wakes every waiter, whatever key it wants; each one rechecks its own key and
		// waits again if that key is still absent.
		notifyAll();
		return previous;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> t) {
		// The whole argument is checked before anything is copied, so a bad map leaves this map
		// unchanged.
		if (t.containsKey(null) || t.containsValue(null))
			throw new IllegalArgumentException("The map argument can not contain null key or null value.");
				
		delegate.putAll(t);
		notifyAll();
	}

	@Override
	public synchronized V remove(Object key) {
		return delegate.remove(key);
	}

	@Override
	public synchronized int size() {
		return delegate.size();
	}

	@Override
	public synchronized Collection<V> values() {
		return delegate.values();
	}
	
	/**
	 * The timeout is in milliseconds: a positive value bounds the wait, zero waits without limit,
	 * and a negative value is rejected.
	 */
	public synchronized V waitFor(Object key, long timeout) {
		if (timeout > 0) {
			long time = System.currentTimeMillis();
			while (!delegate.containsKey(key)) {
				// The remaining wait is recomputed after every wake-up; with a 1000 ms timeout and
				// a wake-up at 300 ms caused by another key, the next wait is 700 ms.
				long ellapsed = System.currentTimeMillis()-time;
				// Returning null here is how a caller tells a timeout apart from a found value,
				// because stored values are never null.
				if (ellapsed >= timeout)
					return null;
				try {
					wait(timeout-ellapsed);
				} catch (InterruptedException e) {
					// An interruption ends the wait by throwing an unchecked exception that wraps
					// the InterruptedException.
					throw new RuntimeException(e);
				}
			}
			return delegate.get(key);
		} else if (timeout == 0) {
			// With a zero timeout the loop exits only once the key is present, so the call can
			// block forever.
			while (!delegate.containsKey(key)) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return delegate.get(key);
		} else {
			throw new IllegalArgumentException("Timeout can not be negative.");
		}
	}	
	
}
