/*
 * Serves files from the install directory over HTTP GET, taking the path from the request's path
 * info with each plus sign turned back into a space. A path is rejected when it contains '..',
 * when it does not start with one of ConnectServlet's allowed directory names once leading slashes
 * are stripped, or when it does not name an existing regular file. The elapsed time is reported as
 * a download metric whether serving succeeds or throws.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.util.ServletUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentUpdateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		long time = System.currentTimeMillis();
		
		try {
			String requestPath = StringUtils.replace(request.getPathInfo() != null?request.getPathInfo():"", "+", " ");
			if (requestPath.contains("..")) 
				throw new QuickbuildException("Invalid request path: " + requestPath);

			boolean found = false;
			
			requestPath = StringUtils.stripStart(requestPath, "/");
			
			for (String each: ConnectServlet.ALLOWED_DIRS) {
				if (requestPath.startsWith(each)) 
					found = true;
			}
			
			if (!found)
				throw new QuickbuildException("Invalid request path: " + requestPath);
			
			File requestFile = new File(Bootstrap.installDir, requestPath);
			if (!requestFile.isFile())
				throw new QuickbuildException("Invalid request path: " + requestPath);
			
			ServletUtils.serve(requestFile, getServletContext().getMimeType(requestFile.getAbsolutePath()), response);			
		} finally {
			MetricsManager.instance.downloadRequestProcessed(System.currentTimeMillis()-time);
		}
	}

}
