/*
 * Filter test on a single column against one value.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

public interface SimpleExpression extends FilterExpression {
	
	String getColumnName();
	
	Object getValue();
}
