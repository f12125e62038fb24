/*
 * Build matcher that accepts a build when its configuration's simple name, not its path, fully
 * matches the configured regular expression.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Aggregate builds from child configurations with specified name pattern", order=30)
public class WithSpecifiedNamePatternMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;

	private String pattern;
	
	@Editable(description="Specify the name pattern. For example: <i>.*release.*</i>")
	@Scriptable
	@NotEmpty
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean matches(Configuration configuration, Build build) {
		// String.matches must match the whole name: the pattern release rejects release-2, while
		// .*release.* accepts it. An invalid pattern throws PatternSyntaxException.
		return build.getConfiguration().getName().matches(getPattern());
	}
	
}
