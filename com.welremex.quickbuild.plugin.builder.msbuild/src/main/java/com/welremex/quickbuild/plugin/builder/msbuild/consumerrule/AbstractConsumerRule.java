/*
 * Holds the case-insensitivity flag that line-matching rules share; the setter returns this rule
 * so configuration can be chained.
 */
package com.welremex.quickbuild.plugin.builder.msbuild.consumerrule;

public abstract class AbstractConsumerRule implements ConsumerRule {

	private boolean ignoreCase;

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public AbstractConsumerRule setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
		return this;
	}
	
}
