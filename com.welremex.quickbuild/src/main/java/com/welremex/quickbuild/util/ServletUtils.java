/*
 * Provides HTTP helpers for three jobs: fetching a URL (optionally with Basic authentication) into
 * a stream or a file, writing a file or byte array to a servlet response as an inline attachment,
 * and inspecting requests for the client's line separator and for HTTPS. Every download overload
 * ends in the stream-returning one, which retries failed connections. The file variants copy that
 * stream to disk and close both ends. Failures are rethrown unchecked.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.QuickbuildException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class ServletUtils {

	private static final Logger logger = LoggerFactory.getLogger(ServletUtils.class);

	public static void download(String url, String authorization, File saveAs) {
		// Uses a default read timeout of 300 seconds.
		download(url, authorization, saveAs, 300);
	}
	
	/**
	 * Creates or overwrites saveAs and copies in 64 KB chunks. The finally block closes both
	 * streams even when opening fails, because closeQuietly accepts null.
	 */
	public static void download(String url, String authorization, File saveAs, int readTimeoutSeconds) {
		InputStream is = null;
		OutputStream bos = null;
		try {
			is = download(url, authorization, readTimeoutSeconds);
			byte[] data = new byte[64*1024];
			int count;  
			bos = new BufferedOutputStream(new FileOutputStream(saveAs), 64*1024);
			while ((count = is.read(data)) > -1)  
				bos.write(data, 0, count);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(bos);
		}
	}
	
	public static InputStream download(String url, String authorization) {
		return download(url, authorization, 300);
	}
	
	/**
	 * The connect timeout is fixed at 120 s, and the read timeout is given in seconds, so 300
	 * becomes 300000 ms. The caller owns the returned stream and must close it.
	 */
	public static InputStream download(String url, String authorization, int readTimeoutSeconds) {
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			urlConn.setConnectTimeout(1000*120);
			urlConn.setReadTimeout(1000*readTimeoutSeconds);
			
			if (authorization != null) {
				// getBytes uses the platform default charset for the "user:password" text.
				byte[] encoded = Base64.encodeBase64(authorization.getBytes());
				urlConn.setRequestProperty("Authorization", "Basic " + new String(encoded) );				
			}
			
			// Only ConnectException and SocketTimeoutException are retried, every 5 s, until
			// either the elapsed time passes the 120000 ms connect timeout or the message contains
			// "refused". For example, a timeout after 2 s sleeps and retries, while a refusal
			// fails at once.
			long start = System.currentTimeMillis();
			while (true) {
				try {
					return urlConn.getInputStream();
				} catch (Exception ex) {
					if (ex instanceof ConnectException || ex instanceof SocketTimeoutException) {
						if (System.currentTimeMillis()-start > urlConn.getConnectTimeout() 
								|| (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("refused"))) { 
							throw new QuickbuildException("Can not connect to '" + urlConn.getURL() + "'.", ex);
						} else {
							logger.warn("Connecting to '" + urlConn.getURL()
									+ "' failed: " + ex.getMessage() + ", retrying...");
							try {
								// An interrupt is swallowed, and the loop carries on retrying.
								Thread.sleep(5000);
							} catch (InterruptedException ignored) {
							}
						}
					} else {
						throw ExceptionUtils.wrapAsUnchecked(ex);
					}
				}
			}
		} catch (IOException e) {
			// Reached when building the URL or opening the connection fails; failures from
			// getInputStream are handled inside the loop. urlConn may still be null here.
			throw wrapException(urlConn, e);
		}
	}
	
	/**
	 * A null userName sends no Authorization header. A non-null userName with a null password
	 * becomes "user:null" through string concatenation.
	 */
	public static void download(String url, String userName, String password, File saveAs) {
		if (userName != null)
			download(url, userName + ":" + password, saveAs);
		else
			download(url, (String) null, saveAs);
	}
	
	public static InputStream download(String url, String userName, String password) {
		if (userName != null)
			return download(url, userName + ":" + password);
		else
			return download(url, (String) null);
	}
	
	/**
	 * Sends the name in RFC 5987 filename* form. URLEncoder turns spaces into '+', so they are
	 * rewritten as %20, e.g. "my file.txt" becomes "my%20file.txt". The response stream is left
	 * open for the container.
	 */
	public static void serve(File file, String mimeType, HttpServletResponse response) {
		if (StringUtils.isBlank(mimeType)) {
			response.setContentType("application/octet-stream");
			response.setHeader("X-Content-Type-Options", "nosniff");
		} else {
			response.setContentType(mimeType);
		}

		try {
			String encodedFileName = URLEncoder.encode(file.getName(), "UTF-8");
			encodedFileName = StringUtils.replace(encodedFileName, "+", "%20");
			response.setHeader("Content-Disposition", "inline;filename*=UTF-8''" + encodedFileName);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		InputStream is = null;
		try {
			long fileSize = file.length();
			// setContentLength takes an int, so files over 2,000,000,000 bytes get -1 instead of a
			// truncated cast.
			if (fileSize > 2000000000L)
				response.setContentLength(-1);
			else 
				response.setContentLength((int) fileSize);
			
			is = new FileInputStream(file);
			byte[] data = new byte[64*1024];
			int count;  

			ServletOutputStream os = response.getOutputStream();
			while ((count = is.read(data)) != -1)
				os.write(data, 0, count);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Unlike the file variant, there is no fallback for a blank mimeType here.
	 */
	public static void serve(byte[] data, String mimeType, String fileName, HttpServletResponse response) {
		response.setContentType(mimeType);

		try {
			String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
			encodedFileName = StringUtils.replace(encodedFileName, "+", "%20");
			response.setHeader("Content-Disposition", "inline;filename*=UTF-8''" + encodedFileName);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		try {
			response.setContentLength(data.length);
			response.getOutputStream().write(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getLineSeparator(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent");
		if (userAgent == null) {
			return "\n";
		} else if (userAgent.matches(".*Windows.*")) {
			return "\r\n";
		} else {
			return "\n";
		}
	}
	
	/**
	 * If the server sent an error body, its text becomes the QuickbuildException message and e is
	 * dropped. Otherwise e is wrapped. toString reads with the default charset.
	 */
	public static RuntimeException wrapException(HttpURLConnection conn,  IOException e) {
		if (conn != null) {
			InputStream es = conn.getErrorStream();
			String errorMsg = null;
			if (es != null) {
				try {
					errorMsg = IOUtils.toString(es);
				} catch (IOException ignored) {
				}
				IOUtils.closeQuietly(es);
			}
			if (errorMsg != null)
				return new QuickbuildException(errorMsg);
			else
				return new RuntimeException(e);
		} else {
			return new RuntimeException(e);
		}
	}
	
	public static boolean isSecureRequest(HttpServletRequest request) {
		try {
			// A proxy's X-Forwarded-Proto takes precedence over the request URL, and only the
			// exact lowercase value "https" counts as secure.
			String forwardedProto = request.getHeader("X-Forwarded-Proto");
			if (forwardedProto != null) {
				return "https".equals(forwardedProto);
			} else {
				return "https".equals(new URL(request.getRequestURL().toString()).getProtocol());
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
