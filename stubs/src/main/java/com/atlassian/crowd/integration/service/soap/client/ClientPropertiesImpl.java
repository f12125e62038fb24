/*
 * Stand-in for the Crowd 1.x client class
 * com.atlassian.crowd.integration.service.soap.client.ClientPropertiesImpl (not on Maven Central):
 * reads "crowd.server.url", "application.name" and "application.password" from properties.
 */
package com.atlassian.crowd.integration.service.soap.client;

import java.util.Properties;

public class ClientPropertiesImpl {

	private final Properties properties;
	
	public ClientPropertiesImpl(Properties properties) {
		this.properties = properties;
	}
	
	public String getBaseURL() {
		String url = properties.getProperty("crowd.server.url");
		return url.endsWith("/")? url: url + "/";
	}
	
	public String getApplicationName() {
		return properties.getProperty("application.name");
	}
	
	public String getApplicationPassword() {
		return properties.getProperty("application.password");
	}
	
}
