package com.welremex.quickbuild.util;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.request.cycle.RequestCycle;

public class WicketUtils {

	/**
	 * Get the servlet response of the current request cycle, or null outside of a request.
	 */
	public static HttpServletResponse getHttpServletResponse() {
		RequestCycle requestCycle = RequestCycle.get();
		if (requestCycle == null)
			return null;
		Object response = requestCycle.getResponse().getContainerResponse();
		return response instanceof HttpServletResponse ? (HttpServletResponse) response : null;
	}
	
}
