/*
 * Streams a node's full system log as plain text, ending each entry and each continuation line
 * with the given separator.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.grid.GridNode;

public class NodeLogTextStream extends NodeLogStream {
	
	private String lineSeparator;
	
	public NodeLogTextStream(GridNode node, String lineSeparator) {
		super(node, true);
		this.lineSeparator = lineSeparator;
	}

	@Override
	protected String render(NodeLogEntry entry) {
		return entry.renderAsText(lineSeparator);
	}

}
