/*
 * Front servlet that wraps each Wicket request with per-session serialization, authentication and
 * timing. service rejects a fixed set of path prefixes with 503. For the rest it locks on the HTTP
 * session id and publishes itself in a thread-local for get(). Once the system reports ready, it
 * opens a persistence session, sets time zone and user on Context, and hands the request to
 * WicketServlet. The finally blocks undo this in reverse and report the elapsed time to
 * MetricsManager.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.AuthenticationException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.LockUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.protocol.http.WicketServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainServlet extends WicketServlet {
	
	private static final Logger logger = LoggerFactory.getLogger(MainServlet.class);
	
	/**
	 * Set at the start of service and cleared in its finally, so get() returns null on other
	 * threads or outside a request.
	 */
	private static final ThreadLocal<MainServlet> current = new ThreadLocal<MainServlet>();
	
	@Inject
	private WicketFilter wicketFilter;
	
	@Inject
	private MetricsManager metricsManager;

	@Override
	public String getServletName() {
		return "quickbuild";
	}
	
	@Override
	protected WicketFilter newWicketFilter() {
		return wicketFilter;
	}
	
	public MainServlet() {
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.addHeader("X-Frame-Options", "SAMEORIGIN");

		// Path info is null when the request maps to the servlet root; the empty string keeps the
		// startsWith checks from throwing.
		String path = request.getPathInfo()!=null?request.getPathInfo():"";
		// Any path with one of these prefixes is answered with 503 here, before a session is
		// created or a lock taken, and never reaches Wicket.
		if (path.startsWith("/service/node/") 
				|| path.startsWith("/file_transfer/") 
				|| path.startsWith("/download/") 
				|| path.startsWith("/batch_download/") 
				|| path.startsWith("/chart/") 
				|| path.startsWith("/service/connect/") 
				|| path.startsWith("/agent_update/") 
				|| path.startsWith("/service/server/") 
				|| path.startsWith("/rest/") 
				|| path.startsWith("/log_request/") 
				|| path.startsWith("/rss_feed/")) {
			
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server is not ready, please retry later.");
			return;
		}

		HttpSession session = request.getSession(true);
		
		/*
		 * Lock on the session id so that requests of the same session are 
		 * served one by one.
		 */
		Lock lock = LockUtils.lock("session:" + session.getId());
		
		current.set(this);
		// Timing starts after the lock is acquired, so time spent waiting behind another request
		// of the same session is not counted in the metric.
		long before = System.currentTimeMillis();
		try {
			if (Quickbuild.getInstance().isSystemReady()) {
				SessionManager.openSession();
				try {
					Context.detectUserTimeZone(request);
					
					if (path.startsWith("/lite")) {
						try {
							String authHeader = request.getHeader("Authorization");
							if (authHeader != null) {
								// The raw header is stored in the HTTP session before
								// authenticating, so it is kept even when authentication then
								// fails.
								request.getSession(true).setAttribute("Authorization", authHeader);
							}
							Context.setUser(SecurityHelper.authenticate(request, response));
						} catch (AuthenticationException e) {
							/*
							 * Credentials supplied by the client were rejected; write the 
							 * message as HTML into the response so the client can show it.
							 */
							PrintWriter writer = response.getWriter();
							writer.println("<div style='color:red;'>Failed to authenticate user: " + e.getMessage());
							writer.println("Please edit preferences to correct user name and password, then close and re-open this window.</div>");
							writer.flush();
							// Returning here still runs both finally blocks, so the context is
							// reset, the persistence session closed and the lock released.
							return;
						} catch (Exception e) {
							logger.error("Error authenticating user.", e);
							PrintWriter writer = response.getWriter();
							writer.println("<div style='color:red;'>Error authenticating user. Check system log for details.</div>");
							writer.flush();
							return;
						}
						
						AccessLogger.log(request, Context.getUser());
						
						super.service(request, response);
					} else {
						try {
							// Unlike the /lite branch, a failure here is only logged and the
							// request still goes on to access logging and Wicket.
							Context.setUser(SecurityHelper.authenticate(request, response));
						} catch (Exception e) {
							logger.error("Error authenticating user.", e);
						}
						AccessLogger.log(request, Context.getUser());
						
						// Requests from Microsoft Office clients only get a status code; 
						// the page itself is not delivered to them.
						
						String userAgent = request.getHeader("User-Agent"); 
						if (userAgent != null)
							userAgent = userAgent.toLowerCase();
						else
							userAgent = "";
						if (userAgent.contains("microsoft office") || userAgent.contains("ms-office")) 
							response.setStatus(HttpServletResponse.SC_OK);
						else 
							super.service(request, response);
					}
				} finally {
					Context.clearUserTimeZone();
					Context.setUser(null);
					SessionManager.closeSession();
				}
			} else if (path.startsWith("/lite")) {
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server is not ready, please retry later.");
			} else {
				// Non-lite pages are still served while the system is not ready, but without
				// authentication or a persistence session.
				AccessLogger.log(request, Context.getUser());
				super.service(request, response);
			}
		} finally {
			current.set(null);
			lock.unlock();

			metricsManager.webRequestProcessed(System.currentTimeMillis() - before);
		}
	}
	
	public static MainServlet get() {
		return current.get();
	}
}
