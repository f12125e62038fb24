/*
 * Build matcher that accepts every build, including those of the given configuration, since
 * matches returns true without reading either argument.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

@Editable(name="Aggregate builds from current and all child configurations", order=15)
public class AllTreeMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Configuration configuration, Build build) {
		return true;
	}

}
