/*
 * Bundles several CSS or JavaScript assets into one servlet. The constructor reads every asset
 * once, concatenates them into a single gzip stream held in memory and stamps the construction
 * time. registerHandler maps the servlet at the pack's name, and doGet serves the stored bytes.
 * renderHead emits separate references to the individual assets instead. The pack's name decides
 * the MIME type by its suffix, so a name ending in neither .css nor .js fails only when the MIME
 * type is first requested.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class AssetPack extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Serves two roles: the servlet path spec in registerHandler and the suffix that selects the
	 * MIME type.
	 */
	private String name;
	
	private String[] assets;
	
	/**
	 * Gzip of all assets concatenated in constructor order; it is built once and never refreshed.
	 */
	private byte[] content;
	
	private Date lastModified;
	
	public AssetPack(String name, String... assets) {
		this.name = name;
		this.assets = assets;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipos = new GZIPOutputStream(baos);
			for (String asset: assets) {
				InputStream is = null;
				try {
					is = ResourceUtils.getAssetStream(asset);
					byte[] data = new byte[8192];
					int bytesRead;
					while ((bytesRead = is.read(data)) != -1) {
						gzipos.write(data, 0, bytesRead);
					}
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
			// finish() writes the gzip trailer; without it, toByteArray would return a truncated
			// stream.
			gzipos.finish();
			
			content = baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Set after the content is built, so getLastModified reports the pack's creation time for
		// conditional GETs.
		lastModified = new Date();
	}
	
	private String getMimeType() {
		if (name.endsWith(".css"))
			return "text/css";
		else if (name.endsWith(".js"))
			return "text/javascript";
		else
			throw new QuickbuildException("Asset pack type unknown: " + name);
	}
	
	public void renderHead(IHeaderResponse response) {
		String mimeType = getMimeType();
		for (String asset: assets) {
			if (mimeType.equals("text/css"))
				response.renderCSSReference(asset + "?v=" + ResourceUtils.getLastModified(asset));
			else
				response.renderJavaScriptReference(asset + "?v=" + ResourceUtils.getLastModified(asset));
		}
	}
	
	@Override
	protected long getLastModified(HttpServletRequest request) {
		return lastModified.getTime();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		response.setContentType(getMimeType());
		// The bytes were compressed in the constructor, so the gzip header must accompany every
		// response.
		response.setHeader("Content-Encoding", "gzip");
		// 315360000 seconds is 3650 days, about ten years.
		response.setHeader("cache-control", "max-age=315360000");
		response.setContentLength(content.length);

		ServletOutputStream out = response.getOutputStream();
		out.write(content);
	}

	public void registerHandler(ServletContextHandler context) {
		context.addServlet(new ServletHolder(this), name);
	}
	
	private String getUrl() {
		return name + "?v=" + lastModified.getTime();
	}

}
