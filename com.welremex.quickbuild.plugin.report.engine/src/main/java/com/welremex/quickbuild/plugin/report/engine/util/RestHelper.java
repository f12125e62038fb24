/*
 * Resolves the configuration named by a REST request and checks access. Checks run in order: a
 * logged-in user, then at least one identifier (400), then existence (404), then permission (406),
 * each as a plain-text WebApplicationException. When both an id and a path are given, only the id
 * is used.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.SecurityHelper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class RestHelper {
	
	public static Configuration getConfigurationFromRequest(String configurationPath, Long configurationId) {
		if (Context.getUser() == null)
			throw new AccessDeniedException();
		
		// A blank path counts as missing, so whitespace alone with no id is rejected.
		if (StringUtils.isBlank(configurationPath) && configurationId == null) {
			throw new WebApplicationException(Response.status(400)
					.entity("Either configuration path or configuration id should be specified")
					.type(MediaType.TEXT_PLAIN).build());
		}
		
		ConfigurationManager cm = Quickbuild.getInstance(ConfigurationManager.class);
		Configuration configuration = null;
		
		if (configurationId != null)
			configuration = cm.get(configurationId);
		else {
			configuration = cm.get(configurationPath);
		}
		
		if (configuration == null) {
			throw new WebApplicationException(Response.status(404)
					.entity("The configuration doesn't exist in Quickbuild server.")
					.type(MediaType.TEXT_PLAIN).build());
		}
		
		if (!SecurityHelper.hasPermission(configuration)) {
			throw new WebApplicationException(Response.status(406)
					.entity("The user [" + Context.getUser().getName() + "] has no permission to access configuration [" 
							+ configuration.getPathName() + "].")
					.type(MediaType.TEXT_PLAIN).build());
		}
		
		return configuration;
	}
}
