/*
 * Tracks, per node, whether a tree node is expanded or collapsed.
 */
package com.welremex.quickbuild.web.component.treetable;

import java.io.Serializable;

public interface TreeState extends Serializable {
	boolean isExpanded(Serializable node);
	
	void setExpanded(Serializable node, boolean expanded);
}
