/*
 * Serves, under the class path /report, an administrator-only plain-text listing of the
 * connections held in ConnectionCache.
 */
package com.welremex.quickbuild.plugin.report.engine.rest;

import com.welremex.quickbuild.plugin.report.engine.datastore.ConnectionCache;
import com.welremex.quickbuild.security.SecurityHelper;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Provide a REST interface for Administrator to dump all connections to database.
 */
@Path("/report")
public class ConnectionDumpRest {

	@GET
	@Path("connections")
	@Produces(MediaType.TEXT_PLAIN)
	public String dumpConnections() {
		// Non-administrators get a 403 with a plain-text message instead of the dump. An empty
		// cache yields a fixed message rather than an empty body.
		if (!SecurityHelper.isAdmin()) {
            Response response = Response.status(Response.Status.FORBIDDEN).entity("You must login as administrator").type(MediaType.TEXT_PLAIN).build();
			throw new WebApplicationException(response);
		}
		
		if (ConnectionCache.INSTANCE.isEmpty())
			return "No active connections";
		else
			return ConnectionCache.INSTANCE.dump();
	}
	
}
