/*
 * Builds a Wicket Component with the given id from two revisions' lines.
 */
package com.welremex.quickbuild.extensionpoint;

import org.apache.wicket.Component;

public interface SourceDiffRenderer {
	
	Component render(String id, String leftRevision, String rightRevision, 
			String[] leftLines, String[] rightLines);
}
