package com.welremex.quickbuild.plugin.report.engine.datastore.duplicate;

import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;

/**
 * 
 * Always use the new value passed in as the final result.
 * 
 * @param <T>
 */
public class AlwaysNewValue<T> implements MergeFunction<T> {

	/**
	 * Replaces the stored value outright, even when the new value is null.
	 */
	public T process(T current, T newValue) {
		return newValue;
	}

}
