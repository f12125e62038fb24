/*
 * Returns the system attributes of one grid node, named by its address in the path, to callers
 * allowed to see node attributes.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/system_attributes/{node_address}")
public class SystemAttributesResource {
	
	@GET
	public Map<String, String> get(@PathParam("node_address") String nodeAddress) {
		if (!SecurityHelper.isNodeAttributesAllowed(Context.getUser()))
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		GridNode node = Grid.instance.getNode(nodeAddress);
		// An unknown address raises QuickbuildException instead of returning null, so a missing
		// node is reported as an error.
		if (node == null)
			throw new QuickbuildException("Unable to find node: " + nodeAddress);
		
		return node.getSystemAttributes();
	}
}
