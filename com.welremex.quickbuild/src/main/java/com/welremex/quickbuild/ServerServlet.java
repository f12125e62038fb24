/*
 * Exposes the server service through the grid servlet, using the ServerService interface as its
 * API.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.grid.GridServlet;
import com.welremex.quickbuild.grid.ServerService;

public class ServerServlet extends GridServlet {

	private static final long serialVersionUID = 1L;

	public ServerServlet() {
		setAPIClass(ServerService.class);
		setService(Quickbuild.getInstance(ServerService.class));
	}
}
