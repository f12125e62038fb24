package com.welremex.quickbuild.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed-size ring of slots, each created up front by the event factory. A writer claims a
 * sequence with {@link #next()}, fills the slot returned by {@link #get(long)} and makes it
 * visible with {@link #publish(long)}. Once the ring wraps, the oldest slots are reused.
 */
public class RingBuffer<T> {

	public interface EventFactory<T> {
		
		T newInstance();
		
	}
	
	private final Object[] entries;
	
	private long claimed = -1;
	
	private volatile long cursor = -1;
	
	public RingBuffer(EventFactory<T> eventFactory, int size) {
		if (size <= 0)
			throw new IllegalArgumentException("Ring buffer size should be greater than 0");
		entries = new Object[size];
		for (int i=0; i<size; i++)
			entries[i] = eventFactory.newInstance();
	}
	
	/**
	 * Claim the next sequence for writing.
	 */
	public synchronized long next() {
		return ++claimed;
	}
	
	/**
	 * Get the slot of specified sequence. 
	 */
	@SuppressWarnings("unchecked")
	public T get(long sequence) {
		int index = (int) (sequence % entries.length);
		if (index < 0)
			index += entries.length;
		return (T) entries[index];
	}
	
	/**
	 * Sequence of the latest published slot, or -1 if nothing is published yet.
	 */
	public long getCursor() {
		return cursor;
	}
	
	/**
	 * Make slot of specified sequence visible to readers.
	 */
	public synchronized void publish(long sequence) {
		if (sequence > cursor)
			cursor = sequence;
	}
	
	/**
	 * Get the n latest slots (at most the size of the ring), ordered from the newest to the oldest;
	 * slots not published yet come back as the blank instances of the event factory. The returned 
	 * list is a new list and may be modified by the caller.
	 */
	public List<T> getLastN(int n) {
		long current = cursor;
		long count = Math.min((long)n, entries.length);
		List<T> result = new ArrayList<T>();
		for (long seq = current; seq > current - count; seq--)
			result.add(get(seq));
		return result;
	}
	
}
