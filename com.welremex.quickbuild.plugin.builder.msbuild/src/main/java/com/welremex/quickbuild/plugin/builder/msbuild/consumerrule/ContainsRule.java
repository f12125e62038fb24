/*
 * Matches a line that holds the pattern anywhere in it.
 */
package com.welremex.quickbuild.plugin.builder.msbuild.consumerrule;

public class ContainsRule extends AbstractConsumerRule {

	private final String pattern;

	public ContainsRule(String line) {
		pattern = line;
	}

	public boolean satisfied(String line) {
		// When case is ignored, both sides are lowercased, so the pattern "Warning" matches "a
		// WARNING here".
		if (isIgnoreCase())
			return line.toLowerCase().contains(pattern.toLowerCase());
		else
			return line.contains(pattern);
	}
	
}
