/*
 * Matches a line that begins with the pattern.
 */
package com.welremex.quickbuild.plugin.builder.msbuild.consumerrule;

public class StartWithRule extends AbstractConsumerRule {

	private final String pattern;

	public StartWithRule(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean satisfied(String line) {
		// When case is ignored, both sides are lowercased, so the pattern "Error" matches "ERROR:
		// x".
		if (isIgnoreCase())
			return line.toLowerCase().startsWith(pattern.toLowerCase());
		else
			return line.startsWith(pattern);
	}
	
}
