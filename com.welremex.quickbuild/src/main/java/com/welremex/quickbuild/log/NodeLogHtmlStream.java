/*
 * Streams a node's non-full system log as HTML, one div per entry.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.grid.GridNode;

public class NodeLogHtmlStream extends NodeLogStream {

	public NodeLogHtmlStream(GridNode node) {
		super(node, false);
	}

	@Override
	protected String render(NodeLogEntry entry) {
		return entry.renderAsHtml();
	}

}
