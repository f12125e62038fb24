/*
 * Stand-in Crowd server for the stand-in Crowd client (com.atlassian.crowd.integration.*); the real
 * Crowd server is proprietary. It keeps applications, users (password, display name, mail) and
 * group memberships in memory and answers POSTs of form fields at <context path><operation>:
 * authenticateApplication, authenticatePrincipal, findPrincipalByToken, findPrincipalByName,
 * findGroupMemberships. Replies are properties text (200); a refused application gets 401, a
 * refused user 403, an unknown user 404. Run alone:
 * java com.atlassian.crowd.standin.CrowdServer <port> app=password user=password[:display name[:mail[:group,group]]] ...
 */
package com.atlassian.crowd.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CrowdServer {

	private static class User {
		
		String password;
		
		String displayName;
		
		String mail;
		
		Set<String> groups = new LinkedHashSet<String>();
		
	}
	
	private final Map<String, String> applications = new ConcurrentHashMap<String, String>();
	
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	
	/**
	 * Application and principal tokens are only ever added, never removed or timed out, so each
	 * one stays valid while this server runs.
	 */
	private final Set<String> applicationTokens = ConcurrentHashMap.newKeySet();
	
	private final Map<String, String> principalTokens = new ConcurrentHashMap<String, String>();
	
	private final HttpServer server;
	
	private final String contextPath;
	
	/**
	 * Binds to the loopback address; port 0 picks a free port. Serves under /crowd/services/.
	 */
	public CrowdServer(int port) throws IOException {
		contextPath = "/crowd/services/";
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(contextPath, new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
			
		});
	}
	
	public int getPort() {
		return server.getAddress().getPort();
	}
	
	/**
	 * The URL to configure as "Crowd Server URL".
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + contextPath;
	}
	
	public void addApplication(String name, String password) {
		applications.put(name, password);
	}
	
	public void addUser(String name, String password, String displayName, String mail, String... groups) {
		User user = new User();
		user.password = password;
		user.displayName = displayName;
		user.mail = mail;
		for (String each: groups)
			user.groups.add(each);
		users.put(name, user);
	}
	
	public void start() {
		server.start();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		InputStream is = exchange.getRequestBody();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1)
			baos.write(buffer, 0, count);
		String form = new String(baos.toByteArray(), StandardCharsets.UTF_8);
		for (String pair: form.split("&")) {
			int index = pair.indexOf('=');
			if (index != -1)
				fields.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index+1), "UTF-8"));
		}
		String operation = exchange.getRequestURI().getPath().substring(contextPath.length());
		
		Properties reply = new Properties();
		int status = 200;
		String message = null;
		if (operation.equals("authenticateApplication")) {
			String password = applications.get(String.valueOf(fields.get("name")));
			if (password != null && password.equals(fields.get("password"))) {
				String token = UUID.randomUUID().toString();
				applicationTokens.add(token);
				reply.setProperty("token", token);
			} else {
				status = 401;
				message = "Application authentication failed.";
			}
		} else if (!applicationTokens.contains(String.valueOf(fields.get("application")))) {
			status = 401;
			message = "Invalid application token.";
		} else if (operation.equals("authenticatePrincipal")) {
			User user = users.get(String.valueOf(fields.get("name")));
			if (user != null && user.password.equals(fields.get("password"))) {
				String token = UUID.randomUUID().toString();
				principalTokens.put(token, fields.get("name"));
				reply.setProperty("token", token);
			} else {
				status = 403;
				message = "Invalid user name or password.";
			}
		} else if (operation.equals("findPrincipalByToken") || operation.equals("findPrincipalByName")) {
			String name = operation.equals("findPrincipalByToken")? principalTokens.get(String.valueOf(fields.get("token"))): fields.get("name");
			User user = name != null? users.get(name): null;
			if (user != null) {
				reply.setProperty("name", name);
				if (user.displayName != null)
					reply.setProperty("displayName", user.displayName);
				if (user.mail != null)
					reply.setProperty("mail", user.mail);
			} else {
				status = 404;
				message = "Principal not found.";
			}
		} else if (operation.equals("findGroupMemberships")) {
			// An unknown user is not refused here: the reply is 200 with an empty groups value,
			// which the client turns into an empty array.
			User user = users.get(String.valueOf(fields.get("name")));
			StringBuilder groups = new StringBuilder();
			if (user != null) {
				for (String each: user.groups) {
					if (groups.length() != 0)
						groups.append(',');
					groups.append(each);
				}
			}
			reply.setProperty("groups", groups.toString());
		} else {
			status = 404;
			message = "Unknown operation: " + operation;
		}
		
		String body;
		if (message != null) {
			body = message;
		} else {
			StringWriter writer = new StringWriter();
			reply.store(writer, null);
			body = writer.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
	
	public static void main(String[] args) throws Exception {
		CrowdServer server = new CrowdServer(Integer.parseInt(args[0]));
		for (int i=1; i<args.length; i++) {
			int index = args[i].indexOf('=');
			String name = args[i].substring(0, index);
			// The -1 limit keeps empty fields, so "bob=pw::mail" gives an empty display name and
			// the mail. The first argument after the port is always taken as the application.
			String[] values = args[i].substring(index+1).split(":", -1);
			if (i == 1) {
				server.addApplication(name, values[0]);
			} else {
				server.addUser(name, values[0], values.length>1? values[1]: null, values.length>2? values[2]: null, 
						values.length>3 && values[3].length()!=0? values[3].split(","): new String[0]);
			}
		}
		server.start();
		System.out.println("Crowd stand-in server at " + server.getUrl());
		Thread.currentThread().join();
	}
	
}
