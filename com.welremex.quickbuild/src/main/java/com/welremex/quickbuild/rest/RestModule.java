/*
 * Sets up the Jersey REST layer on both the server and the client side. As the JAX-RS application,
 * it gathers resource and provider classes from a class scan and from plugin contributions. As a
 * client, it keeps one shared Jersey client, from which the resource helpers build web resources
 * with optional authentication. Every helper goes through getClient, so the first call builds the
 * client and later calls reuse it.
 */
package com.welremex.quickbuild.rest;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ClassUtils;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.client.filter.HTTPDigestAuthFilter;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.Provider;

public class RestModule extends Application {

	/**
	 * Created lazily by getClient and then shared by all callers, with the class lock guarding it.
	 */
	private static Client client;
	
	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<>();
		
		// Only scanned classes carrying @Path or @Provider are served. The set drops duplicates
		// when a plugin contributes a class the scan also found.
		for (Class<?> each: ClassUtils.findImplementations(Object.class, RestModule.class)) {
			if (each.getAnnotation(Path.class) != null || each.getAnnotation(Provider.class) != null)
				classes.add(each);
		}
		
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
		for (RestResourceContribution contrib: pluginManager.getExtensions(RestResourceContribution.class, false)) {
			Set<Class<?>> contribClasses = contrib.getResourceClasses();
			if (contribClasses != null)
				classes.addAll(contribClasses);
		}
		
		return classes;
	}

	public static synchronized Client getClient() {
		if (client == null) {
			DefaultClientConfig config = new DefaultClientConfig();
			for (Class<?> each: ClassUtils.findImplementations(Object.class, RestModule.class)) {
				if (each.getAnnotation(Provider.class) != null)
					((ClientConfig) config).getClasses().add(each);
			}
			client = Client.create((ClientConfig) config);
			client.setChunkedEncodingSize(64*1024);
			client.setConnectTimeout(120*1000);
			client.setReadTimeout(300*1000);
		}
		return client;
	}
	
	public static WebResource resource(String url, String userName, String password) {
		return resource(url, userName, password, false);
	}
	
	public static WebResource resource(String url, String userName, String password, 
			boolean digestAuth) {
		WebResource resource = getClient().resource(url);
		// A null user name means no auth filter is added. A null password is sent as an empty
		// string.
		if (userName != null) {
			if (digestAuth) {
				resource.addFilter(new HTTPDigestAuthFilter(
						userName, password!=null?password:""));
			} else {
				resource.addFilter(new HTTPBasicAuthFilter(
						userName, password!=null?password:""));
			}
		}
		return resource;
	}
	
	public static WebResource resource(String urlBase, String path, 
			String userName, String password) {
		// Appends the path to the base, so "/rest" and "builds" give "/rest/builds". This overload
		// always uses basic auth.
		WebResource resource = getClient().resource(
				UriBuilder.fromPath(urlBase).path(path).build());
		if (userName != null) {
			resource.addFilter(new HTTPBasicAuthFilter(
					userName, password!=null?password:""));
		}
		return resource;
	}
	
}
