/*
 * Lazily builds one shared Jersey client and hands out web resources from it. HTTP basic
 * authentication is attached only when the user name is non-empty. Both resource overloads reach
 * the client through the synchronized getClient, so concurrent first calls create it once.
 */
package com.welremex.quickbuild.plugin.tracker.core.utils;

import com.google.common.base.Strings;
import com.welremex.quickbuild.QuickbuildException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import javax.ws.rs.core.UriBuilder;

public class RestClientFactory {
	
	private static Client client;
	
	static Client createClient() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Client client = null;
		try {
			// The client is created with this class's loader as the thread context loader, and the
			// finally block restores the caller's loader even if creation throws.
			Thread.currentThread().setContextClassLoader(RestClientFactory.class.getClassLoader());
			client = Client.create();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
		if (client == null)
			throw new QuickbuildException("Unable to create Jersey client.");
		return client;
	}
	
	public static synchronized Client getClient() {
		if (client == null)
			client = createClient();
		return client;
	}
	
	public static WebResource resource(String url, String userName, String password) {
		WebResource resource = getClient().resource(url);
		if (!Strings.isNullOrEmpty(userName))
			resource.addFilter(new HTTPBasicAuthFilter(userName, password!=null?password:""));
		return resource;
	}
	
	public static WebResource resource(String urlBase, String path, String userName, String password) {
		// UriBuilder joins base and path, so a base of /api and a path of issues give /api/issues.
		WebResource resource = getClient().resource(UriBuilder.fromPath(urlBase).path(path).build());
		if (!Strings.isNullOrEmpty(userName))
			resource.addFilter(new HTTPBasicAuthFilter(userName, password!=null?password:""));
		return resource;
	}

}
