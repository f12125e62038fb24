/*
 * Talks to a Bugzilla server over XML-RPC at the host's /xmlrpc.cgi, using Apache XML-RPC on a
 * commons HttpClient transport. A client is built from a BugzillaSetting, which is either given,
 * made from host, user and password, or read from the current configuration by newInstance. Each
 * remote call goes through execute, which turns XML-RPC failures into TrackerException. login,
 * createIssue and getIssues build parameter maps from the setting's credentials and unpack the map
 * results.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla.client;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.bugzilla.setting.BugzillaSetting;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugzillaClient {

	private final static Logger logger = LoggerFactory.getLogger(BugzillaClient.class);
	
	private final BugzillaSetting server;

	private XmlRpcClient client;

	private HttpClient httpClient;
	
	public BugzillaClient(BugzillaSetting server) {
		this.server = server;
		
		if (logger.isDebugEnabled())
			logger.debug("Initial RPC Client ...");

		// The transport factory gets its own HttpClient, kept in a field, so all calls made by
		// this client share that one HTTP client.
		client = new XmlRpcClient();
		XmlRpcCommonsTransportFactory factory = new XmlRpcCommonsTransportFactory(client);
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			httpClient = new HttpClient();
			factory.setHttpClient(httpClient);
			client.setTransportFactory(factory);
			// A host that yields an invalid URL fails here, during construction, and is rethrown
			// unchecked.
			config.setServerURL(new URL(getRpcUrl()));
			client.setConfig(config);
		} catch (MalformedURLException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	public BugzillaClient(String host, String user, String password) {
		this(new BugzillaSetting(host, user, password));
	}
	
	public static BugzillaClient newInstance(){
		BugzillaSetting setting = BugzillaSetting.get(Context.getConfiguration());
		if (setting == null) {
            // Fails fast when the current configuration has no Bugzilla setting, rather than
            // building a client with no server.
            throw new IllegalArgumentException("Bugzilla setting should be defined first!");
        }
		
		return new BugzillaClient(setting);
	}

	protected String getRpcUrl() {
		return StringHelper.normalizeUrl(server.getHost()) + "/xmlrpc.cgi";
	}

	public Object execute(String method, Object... args) {
		try {
			return client.execute(method, args);
		} catch (XmlRpcException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Login to the server, using the user and password of the configured
	 * setting.
	 * 
	 * @return the login token returned by the server.
	 */
	public String login() {
		if (logger.isDebugEnabled())
			logger.debug("Login to server " + server);

		Map<String, String> map = new HashMap<String, String>();
		map.put("login", server.getUser());
		map.put("password", server.getPassword());
		map.put("rememberlogin", "Bugzilla_remember");
		Object obj = execute("User.login", map);
		// The response is cast to a map and the token is read from its "token" entry; a response
		// without that entry gives null.
		return (String) ((Map<?, ?>) obj).get("token");
	}

	public static enum Action {
		CREATEISSUE
	};

	public Integer createIssue(Map<String, String> params) {
		if (logger.isDebugEnabled())
			logger.debug("Creating bug: " + params.get("summary"));

		// Credentials are written into the caller's map, so the map passed in is changed and must
		// be mutable.
		params.put("Bugzilla_login", server.getUser());
		params.put("Bugzilla_password", server.getPassword());
		String[] missings = checkParams(params);
		// Validation runs before any request, so all missing fields are reported together. For
		// example, a map with only summary set lists product, component, version, op_sys,
		// platform, priority and severity.
		if (missings.length > 0)
			throw new IllegalArgumentException("Below attributes are required: " + StringUtils.join(missings, ", "));
		Map<String, Object> result = (Map) execute("Bug.create", params);
		return (Integer) result.get("id");
	}

	private static final String[] REQUIRED = new String[] { "product", "component", "summary", "version", "op_sys",
			"platform", "priority", "severity" };

	/**
	 * Check if the given parameters meet the create bug requirements of Bugzilla
	 * 
	 * @return the missing requirement attributes. If the returned array's length greater than zero, indicated this
	 * method is invoking illegal
	 */
	protected String[] checkParams(Map<String, String> params) {
		List<String> missings = new ArrayList<String>();
		for (String each : REQUIRED) {
			// A key counts as missing when it is absent or maps to a value StringUtils.isEmpty
			// accepts.
			if (StringUtils.isEmpty(params.get(each)))
				missings.add(each);
		}
		return missings.toArray(new String[missings.size()]);
	}

	/**
	 * Retrieve bugs from server
	 */
	public Map<String, Issue> getIssues(String[] ids) {
		if (logger.isDebugEnabled())
			logger.debug("Retriving bugs: " + StringUtils.join(ids, ", "));

		if (ids != null && ids.length != 0) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("permissive", true);
			map.put("ids", ids);
			map.put("Bugzilla_login", server.getUser());
			map.put("Bugzilla_password", server.getPassword());
			Map<String, Issue> issues = new HashMap<String, Issue>();
			Map<String, Object> result = (Map<String, Object>) execute("Bug.get_bugs", map);
			// The reply's "bugs" entry is read as an array. Entries that are null or not maps are
			// skipped, and each remaining one becomes a BugzillaIssue keyed by its own id.
			Object[] bugs = (Object[]) result.get("bugs");
			for (Object each : bugs) {
				if (each != null && each instanceof Map) {
					Issue issue = new BugzillaIssue((Map) each);
					issues.put(issue.getIssueKey(), issue);
				}
			}
			return issues;
		} else {
			return Collections.emptyMap();
		}
	}

	public Issue getIssue(String issueKey) {
		// The lookup uses the caller's key, so it only hits when that key equals the id string the
		// issue builds. For example, "7" matches, but "007" returns null.
		Map<String, Issue> result =getIssues(new String[] { issueKey });
		return result.get(issueKey);
	}

	public BugzillaSetting getServer() {
		return server;
	}

}
