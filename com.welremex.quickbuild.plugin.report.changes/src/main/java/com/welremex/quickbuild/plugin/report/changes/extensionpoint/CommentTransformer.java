/*
 * Extension contract that rewrites a comment using a variables map and reports whether it applies.
 */
package com.welremex.quickbuild.plugin.report.changes.extensionpoint;

import java.util.Map;

public interface CommentTransformer {
	
	boolean isApplicable();
	
	String transform(String comment, Map<String, Object> variables);
}
