/*
 * Serves REST requests through Jersey, wrapping each one in a persistence session and a user
 * context. The request is authenticated first. Unauthenticated callers get a 401 basic challenge
 * unless anonymous access is on, and authenticated users still need REST access rights. The
 * finally block always clears the user, closes the session and records the elapsed time, in that
 * order.
 */
package com.welremex.quickbuild.rest;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.AuthenticationException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestServlet extends ServletContainer {

	private boolean inited;
	
	@Override
	public void init() throws ServletException {
		// initialization is deferred to the first call of service()
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		// The flag is read and set under the lock so that Jersey initializes once, even when the
		// first requests arrive together.
		synchronized (this) {
			if (!inited) {
				super.init();
				inited = true;
			}
		}
		
		long time = System.currentTimeMillis();
		SessionManager.openSession();
		try {
			Context.setUser(SecurityHelper.authenticate(request, response));
			if (Context.getUser() == null && !SecurityHelper.isAnonymousEnabled()) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setHeader("WWW-Authenticate", "Basic realm=\"QuickBuild\"");
				response.setContentType("text/plain");
			} else if (SecurityHelper.isRestAccessAllowed(Context.getUser())) { 
				super.service(request, response);
			} else {
				// This exception is not caught here, so it leaves service after the finally block
				// has run.
				throw new AccessDeniedException("Sorry, you are not allowed to access the system via RESTful API.");
			}
		} catch (AuthenticationException e) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			Context.getLogger().trace("Error accessing RESTful service.", e);
		} finally {
			Context.setUser(null);
			SessionManager.closeSession();
			MetricsManager.instance.restRequestProcessed(System.currentTimeMillis()-time);
		}
	}
}
