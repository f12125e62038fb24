/*
 * Serves single asset files named by the request URI. It reads from an external file when
 * ResourceUtils marks the path as external, otherwise from a resource stream. Both the
 * last-modified lookup and the GET handler first reject any URI containing "..". Last-modified
 * values are cached per URI for the life of the servlet, so later changes to an asset are not seen
 * there.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.ResourceUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class AssetServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Concurrent map because requests hit getLastModified in parallel; two threads may both
	 * compute a missing entry, and the later put wins with the same kind of value.
	 */
	private Map<String, Long> lastModifiedCache = new ConcurrentHashMap<>();
	
	@Override
	protected long getLastModified(HttpServletRequest request) {
		validate(request);
		
		String uri = request.getRequestURI();
		Long lastModified = lastModifiedCache.get(uri);
		if (lastModified == null) {
			lastModified = ResourceUtils.getLastModified(uri);
			lastModifiedCache.put(uri, lastModified);
		}
		return lastModified;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		validate(request);
		
		String requestPath = request.getRequestURI();
		InputStream is = null;
		try {
			// The external check decides the source, while the length below always comes from
			// ResourceUtils.getAssetLength for the same path.
			if (ResourceUtils.isExternalAsset(requestPath))
				is = new FileInputStream(ResourceUtils.getExternalAsset(requestPath));
			else
				is = ResourceUtils.getAssetStream(requestPath);
			
			String contentType = getServletContext().getMimeType(requestPath);
			// A blank or null mapping from the servlet context falls back to a generic binary
			// type.
			if (StringUtils.isBlank(contentType))
				response.setContentType("application/octet-stream");
			else
				response.setContentType(contentType);
			
			response.setContentLength((int)ResourceUtils.getAssetLength(requestPath));
			// 31536000 seconds is 365 days.
			response.setHeader("cache-control", "max-age=31536000");
			
			byte[] data = new byte[4096];
			OutputStream os = response.getOutputStream();
			int bytesRead;
			while ((bytesRead = is.read(data)) != -1)
				os.write(data, 0, bytesRead);
		} finally {
			// Runs even if opening or copying fails; is may still be null here.
			IOUtils.closeQuietly(is);
		}
	}
	
	// Reject request paths that try to climb out of the asset directories
	private void validate(HttpServletRequest request) {
		if (request.getRequestURI().contains(".."))
			throw new QuickbuildException("Invalid request asset: " + request.getRequestURI());
	}

}
