/*
 * Aggregation that fromDOM returns when a document cannot be loaded; aggregate always throws a
 * QuickbuildException whose message is the stored error description.
 */
package com.welremex.quickbuild.aggregationsupport;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

public class FailsafeAggregation extends Aggregation {

	private static final long serialVersionUID = 1L;

	@Override
	public void aggregate(Configuration configuration, Build build) {
		throw new QuickbuildException(getDescription());
	}

}
