/*
 * Servlet serving the NodeService API through the NodeService.instance implementation.
 */
package com.welremex.quickbuild.grid;

public class NodeServlet extends GridServlet {

	private static final long serialVersionUID = 1L;

	public NodeServlet() {
		setAPIClass(NodeService.class);
		setService(NodeService.instance);
	}
	
}
