/*
 * Tests whether one text line meets the rule's condition.
 */
package com.welremex.quickbuild.plugin.builder.msbuild.consumerrule;

public interface ConsumerRule {
	
	boolean satisfied(String line);
	
}
