package com.welremex.quickbuild.plugin.scm.helper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Repository url with the user name and password put into its user info part, for the protocols
 * that take a user name. For example "https://host/repo" with user "u" and password "p" gives
 * "https://u:p@host/repo", and "https://u:******@host/repo" as descriptive string. Both are
 * percent-encoded there, so password "p@ss" gives "https://u:p%40ss@host/repo".
 */
@SuppressWarnings("serial")
public abstract class ScmUrl implements Serializable {

	private static final String MASKED_PASSWORD = "******";
	
	private final String originalUrl;
	
	private final String username;
	
	private final String password;
	
	public ScmUrl(String originalUrl, String username, String password) {
		this.originalUrl = originalUrl;
		this.username = username;
		this.password = password;
	}

	protected abstract String[] supportedProtocols();
	
	protected String[] protocolsSupportUsername() {
		return supportedProtocols();
	}
	
	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Protocol of the url in lower case, or null if the url has no "protocol://" prefix (local
	 * paths and scp-like "user@host:path" forms).
	 */
	public String getProtocol() {
		if (originalUrl == null || originalUrl.indexOf("://") <= 0)
			return null;
		return StringUtils.substringBefore(originalUrl, "://").trim().toLowerCase();
	}
	
	/**
	 * Percent-encodes a user name or password for the user info, for example "p@ss w" as
	 * "p%40ss%20w", which git, hg and bzr decode back.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private String build(boolean descriptive) {
		if (originalUrl == null)
			return null;
		String url = originalUrl.trim();
		String protocol = getProtocol();
		if (protocol == null || StringUtils.isEmpty(username) 
				|| !ArrayUtils.contains(supportedProtocols(), protocol)
				|| !ArrayUtils.contains(protocolsSupportUsername(), protocol))
			return url;
		
		String rest = url.substring(url.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		String authority = slash == -1? rest: rest.substring(0, slash);
		// A user info already in the url is left as it is.
		if (authority.contains("@"))
			return url;
		
		StringBuilder buffer = new StringBuilder();
		buffer.append(url.substring(0, url.indexOf("://") + 3)).append(encode(username));
		if (!StringUtils.isEmpty(password))
			buffer.append(":").append(descriptive?MASKED_PASSWORD:encode(password));
		buffer.append("@").append(rest);
		return buffer.toString();
	}
	
	/**
	 * The url with the password hidden, used for display and logs.
	 */
	public String toDescriptiveString() {
		return build(true);
	}
	
	@Override
	public String toString() {
		return build(false);
	}
	
}
