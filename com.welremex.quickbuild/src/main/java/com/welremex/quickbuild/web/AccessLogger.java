/*
 * Writes a trace-level line for each request, naming the user by display name or calling them
 * anonymous, with the full request URL. All work, including building the URL string, happens only
 * when trace is enabled, so the call costs nothing otherwise.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.model.User;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogger {

	private static final Logger logger = LoggerFactory.getLogger(AccessLogger.class);
	
	public static void log(HttpServletRequest request, User user) {
		if (logger.isTraceEnabled()) {
			String url = request.getRequestURL().toString();
			// The query string is appended only when it is non-blank; a request URL ending in
			// /builds with query id=5 logs ".../builds?id=5".
			if (StringUtils.isNotBlank(request.getQueryString()))
				url += "?" + request.getQueryString();

			if (user != null)
				logger.trace("User '" + user.getDisplayName() + "' is requesting '" + url + "'...");
			else
				logger.trace("Anonymous user is requesting '" + url + "'...");
		}
	}

}
