/*
 * Reads and replaces the user-defined attributes of a grid node named by the address path segment.
 * Reading and writing are gated by different checks: reading asks whether node attributes are
 * allowed for the current user, while writing asks whether the caller can edit them. Either
 * permission check runs before the node lookup. An address with no matching node raises a
 * QuickbuildException on both.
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
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/user_attributes/{node_address}")
public class UserAttributesResource {
	
	@GET
	public Map<String, String> get(@PathParam("node_address") String nodeAddress) {
		if (!SecurityHelper.isNodeAttributesAllowed(Context.getUser())) {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
		
		GridNode node = Grid.instance.getNode(nodeAddress);
		if (node != null) {
			return node.getUserAttributes();
		} else {
			throw new QuickbuildException("Unable to find node: " + nodeAddress);
		}
	}
	
	@POST
	public void save(@PathParam("node_address") String nodeAddress, Map<String, String> userAttributes) {
		if (!SecurityHelper.canEditNodeAttributes()) {
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		}
		
		GridNode node = Grid.instance.getNode(nodeAddress);
		if (node != null) {
			// The whole submitted map is handed to the node as its new attributes, replacing what
			// was there.
			node.setUserAttributes(userAttributes, true);
		} else {
			throw new QuickbuildException("Unable to find node: " + nodeAddress);
		}
	}
}
