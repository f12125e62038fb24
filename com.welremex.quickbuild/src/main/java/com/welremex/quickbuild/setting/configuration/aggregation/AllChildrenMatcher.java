/*
 * Build matcher that accepts a build unless it belongs to the given configuration itself,
 * comparing configuration ids; for example, ids 7 and 7 give false, and 5 and 7 give true.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Aggregate builds from all child configurations", order=10)
public class AllChildrenMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Configuration configuration, Build build) {
		return !build.getConfiguration().getId().equals(configuration.getId());
	}

}
