/*
 * Matches a line when the compiled pattern is found anywhere in it.
 */
package com.welremex.quickbuild.plugin.builder.msbuild.consumerrule;

import java.util.regex.Pattern;

public class RegexRule extends AbstractConsumerRule {

	private final Pattern pattern;

	public RegexRule(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean satisfied(String line) {
		// find() accepts a match at any position, so "err" matches "build error".
		return pattern.matcher(line).find();
	}

}
