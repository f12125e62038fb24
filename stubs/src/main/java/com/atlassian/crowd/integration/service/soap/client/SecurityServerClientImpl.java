/*
 * Stand-in for the Crowd 1.x client class
 * com.atlassian.crowd.integration.service.soap.client.SecurityServerClientImpl (not on Maven
 * Central). Instead of Crowd's SOAP service it calls the stand-in server
 * com.atlassian.crowd.standin.CrowdServer: an HTTP POST of form fields to <server url><operation>,
 * answered with properties text (200), or 401/404 with a message.
 */
package com.atlassian.crowd.integration.service.soap.client;

import com.atlassian.crowd.integration.exception.InvalidAuthenticationException;
import com.atlassian.crowd.integration.exception.InvalidAuthorizationTokenException;
import com.atlassian.crowd.integration.soap.SOAPAttribute;
import com.atlassian.crowd.integration.soap.SOAPPrincipal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SecurityServerClientImpl implements SecurityServerClient {

	private final ClientPropertiesImpl clientProperties;
	
	private String applicationToken;
	
	public SecurityServerClientImpl(ClientPropertiesImpl clientProperties) {
		this.clientProperties = clientProperties;
	}
	
	private static class Reply {
		
		final int status;
		
		final Properties properties = new Properties();
		
		final String text;
		
		Reply(int status, String text) throws IOException {
			this.status = status;
			this.text = text;
			if (status == 200)
				properties.load(new StringReader(text));
		}
		
	}
	
	private Reply call(String operation, String... fields) throws RemoteException {
		try {
			StringBuilder form = new StringBuilder();
			for (int i=0; i+1<fields.length; i+=2) {
				if (form.length() != 0)
					form.append('&');
				form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(fields[i+1] != null? fields[i+1]: "", "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(clientProperties.getBaseURL() + operation).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream is = status < 400? connection.getInputStream(): connection.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (is != null) {
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = is.read(buffer)) != -1)
						baos.write(buffer, 0, count);
				} finally {
					is.close();
				}
			}
			return new Reply(status, new String(baos.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RemoteException("Error contacting Crowd server at " + clientProperties.getBaseURL(), e);
		}
	}
	
	private void check(Reply reply) throws InvalidAuthorizationTokenException, RemoteException {
		if (reply.status == 401)
			throw new InvalidAuthorizationTokenException(reply.text);
		else if (reply.status != 200)
			throw new RemoteException("Crowd server error (" + reply.status + "): " + reply.text);
	}
	
	/**
	 * The application token is fetched once, by the first call that needs it, and then kept for
	 * the life of this object; a later 401 goes to the caller through check and does not clear or
	 * renew it.
	 */
	private String getApplicationToken() throws InvalidAuthorizationTokenException, RemoteException {
		if (applicationToken == null)
			authenticate();
		return applicationToken;
	}
	
	@Override
	public void authenticate() throws InvalidAuthorizationTokenException, RemoteException {
		Reply reply = call("authenticateApplication", "name", clientProperties.getApplicationName(), 
				"password", clientProperties.getApplicationPassword());
		check(reply);
		applicationToken = reply.properties.getProperty("token");
	}

	@Override
	public String authenticatePrincipalSimple(String userName, String password) 
			throws InvalidAuthenticationException, InvalidAuthorizationTokenException, RemoteException {
		Reply reply = call("authenticatePrincipal", "application", getApplicationToken(), 
				"name", userName, "password", password);
		if (reply.status == 403)
			throw new InvalidAuthenticationException(reply.text);
		check(reply);
		return reply.properties.getProperty("token");
	}

	private SOAPPrincipal toPrincipal(Properties properties) {
		List<SOAPAttribute> attributes = new ArrayList<SOAPAttribute>();
		for (String name: properties.stringPropertyNames()) {
			if (!name.equals("name"))
				attributes.add(new SOAPAttribute(name, new String[]{properties.getProperty(name)}));
		}
		return new SOAPPrincipal(properties.getProperty("name"), attributes.toArray(new SOAPAttribute[0]));
	}
	
	@Override
	public SOAPPrincipal findPrincipalByToken(String token) throws InvalidAuthorizationTokenException, RemoteException {
		Reply reply = call("findPrincipalByToken", "application", getApplicationToken(), "token", token);
		check(reply);
		return toPrincipal(reply.properties);
	}

	@Override
	public SOAPPrincipal findPrincipalByName(String name) throws InvalidAuthorizationTokenException, RemoteException {
		Reply reply = call("findPrincipalByName", "application", getApplicationToken(), "name", name);
		// Only this lookup turns 404 into null; in findPrincipalByToken a 404 for an unknown token
		// reaches check, which throws RemoteException.
		if (reply.status == 404)
			return null;
		check(reply);
		return toPrincipal(reply.properties);
	}

	@Override
	public String[] findGroupMemberships(String principalName) throws InvalidAuthorizationTokenException, RemoteException {
		Reply reply = call("findGroupMemberships", "application", getApplicationToken(), "name", principalName);
		check(reply);
		String groups = reply.properties.getProperty("groups", "");
		return groups.length() != 0? groups.split(","): new String[0];
	}
	
}
