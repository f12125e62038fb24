/*
 * Serves the grid's Hessian remote calls. Each request opens a persistence session and passes an
 * agent-token check before dispatch. The session is closed in a finally block, so it is closed
 * even when the token is rejected or the call throws. On the server, the time every request took
 * is reported to metrics, rejected ones included.
 */
package com.welremex.quickbuild.grid;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianServlet;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.RemotingSerializerFactory;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public abstract class GridServlet extends HessianServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes remote payloads use the project's own serializer factory instead of Hessian's default
	 * one.
	 */
	@Override
	public SerializerFactory getSerializerFactory() {
		return new RemotingSerializerFactory();
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) 
			throws IOException, ServletException {
		long time = System.currentTimeMillis();
		try {
			SessionManager.openSession();
			
			SecurityHelper.checkAgentToken((HttpServletRequest)request);
			
			super.service(request, response);
		} finally {
			SessionManager.closeSession();
			if (Bootstrap.isServer())
				MetricsManager.instance.rpcRequestProcessed(System.currentTimeMillis()-time);
		}
	}
}
