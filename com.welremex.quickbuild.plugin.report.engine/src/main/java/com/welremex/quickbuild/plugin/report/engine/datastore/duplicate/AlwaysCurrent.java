package com.welremex.quickbuild.plugin.report.engine.datastore.duplicate;

import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;

/**
 * 
 * Always use the current value, don't use the new value passed in.
 * 
 * @param <T>
 */
public class AlwaysCurrent<T> implements MergeFunction<T> {

	/**
	 * Keeps the stored value and drops the new one, even when the stored value is null.
	 */
	public T process(T current, T newValue) {
		return current;
	}

}
