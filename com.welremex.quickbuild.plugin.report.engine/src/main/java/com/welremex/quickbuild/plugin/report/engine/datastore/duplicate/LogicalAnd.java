/*
 * Merges two Boolean values with a logical and; a null on either side returns the other value
 * unchanged, so (null, false) gives false and (null, null) gives null.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.duplicate;

import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;

public class LogicalAnd implements MergeFunction<Boolean> {

	public Boolean process(Boolean current, Boolean founded) {
		if (current == null)
			return founded;
		if (founded == null)
			return current;
		return current && founded;
	}

}
