/*
 * Matches a line equal to the whole pattern, either exactly or after trimming the line.
 */
package com.welremex.quickbuild.plugin.builder.msbuild.consumerrule;

public class EqualsRule extends AbstractConsumerRule {

	private final String pattern;
	
	private final boolean ignoreSpace;

	public EqualsRule(String line, boolean ignoreSpace) {
		pattern = line;
		this.ignoreSpace = ignoreSpace;
	}

	@Override
	public boolean satisfied(String line) {
		String actualLine = line;
		// Only the incoming line is trimmed, so "  done " becomes "done" and then matches the
		// pattern "done".
		if (ignoreSpace)
			actualLine = line.trim();

		if (isIgnoreCase())
			return pattern.equalsIgnoreCase(actualLine);
		else
			return pattern.equals(actualLine);
	}
	
}
