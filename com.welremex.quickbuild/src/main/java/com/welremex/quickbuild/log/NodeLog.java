/*
 * Exposes the recent log of one grid node, identified by address, as text or HTML, with an
 * optional anchor date. Both stream methods first require system-log access, then resolve the
 * node.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang.Validate;

public class NodeLog extends Log {

	private static final long serialVersionUID = 1L;

	private String nodeAddress;
	
	/**
	 * Returned unchanged by getAnchorDate to locate entries in the log.
	 */
	private Date anchorDate;
	
	public NodeLog(String nodeAddress, Date anchorDate) {
		this.nodeAddress = nodeAddress;
		this.anchorDate = anchorDate;
	}
	
	private GridNode getNode() {
		GridNode node = Grid.instance.getNode(nodeAddress);
		// An address that no longer names a grid node makes Validate.notNull throw
		// IllegalArgumentException.
		Validate.notNull(node);
		return node;
	}
	
	@Override
	public InputStream getTextInputStream(String lineSeparator, boolean showExtraInfo) {
		if (!SecurityHelper.isSystemLogAllowed())
			throw new AccessDeniedException("Access denied for system log.");

		return new NodeLogTextStream(getNode(), lineSeparator);
	}

	@Override
	public String getName() {
		return "Recent Entries";
	}

	@Override
	public InputStream getHtmlInputStream(boolean showExtraInfo) {
		if (!SecurityHelper.isSystemLogAllowed())
			throw new AccessDeniedException("Access denied for system log.");

		return new NodeLogHtmlStream(getNode());
	}

	@Override
	public Date getAnchorDate() {
		return anchorDate;
	}

}
