/*
 * Combines two values of one type into a single result.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

public interface MergeFunction<T> {
	public T process(T t1, T t2);
}
