/*
 * Streams a cached chart PNG back to the browser. It looks the chart up by the key in the request
 * path, and the chart manager drops it after one read, or after two for Internet Explorer user
 * agents.
 */
package com.welremex.quickbuild.web.chart;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChartServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	public static final String SERVLET_PATH = "/chart";

	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {
		// The key is the path after the servlet mapping, with the leading slash cut off and each
		// '+' turned into a space; for example, path info "/ab12.png" gives "ab12.png".
		String chartKey = StringUtils.replace(request.getPathInfo()!=null?request.getPathInfo():"", "+", " ").substring(1);

		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null) {
			userAgent = userAgent.toLowerCase();
		} else {
			userAgent = "";
		}

		int maxAccessTimes;
		if (!userAgent.contains("msie")) {
			maxAccessTimes = 1;
		} else {
			// IE is allowed to fetch the chart twice
			maxAccessTimes = 2;
		}

		byte[] chartBytes = ChartManager.instance.getChartBytes(chartKey, maxAccessTimes);
		if (chartBytes != null) {
			response.setContentType("image/png");
			response.setContentLength(chartBytes.length);
			try {
				ServletOutputStream out = response.getOutputStream();
				out.write(chartBytes, 0, chartBytes.length);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Null means the key was never cached, was already read up to its limit, or has
			// expired.
			throw new QuickbuildException("Requested chart already cleared from memory.");
		}
	}
}
