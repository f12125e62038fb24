/*
 * Authenticates users against a Crowd server and exposes the server URL, application name,
 * application password and session validation interval as editable settings. Both authenticate and
 * getEmail build a fresh Crowd SOAP client through initClient, which turns the current settings
 * into client properties and logs the application in before any user lookup. authenticate takes
 * the servlet request and response from the current Wicket request cycle, logs the user in through
 * the HTTP authenticator, then copies display name, mail and group memberships into the result.
 * Rejected credentials give null, and any other failure is logged and rethrown unchecked.
 */
package com.welremex.quickbuild.plugin.authenticator.crowd;

import com.atlassian.crowd.integration.exception.InvalidAuthenticationException;
import com.atlassian.crowd.integration.exception.InvalidAuthorizationTokenException;
import com.atlassian.crowd.integration.http.HttpAuthenticatorImpl;
import com.atlassian.crowd.integration.service.cache.SimpleAuthenticationManager;
import com.atlassian.crowd.integration.service.soap.client.ClientPropertiesImpl;
import com.atlassian.crowd.integration.service.soap.client.SecurityServerClient;
import com.atlassian.crowd.integration.service.soap.client.SecurityServerClientImpl;
import com.atlassian.crowd.integration.soap.SOAPAttribute;
import com.atlassian.crowd.integration.soap.SOAPPrincipal;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.security.AuthenticationResult;
import com.welremex.quickbuild.security.Authenticator;
import com.welremex.quickbuild.util.StringUtils;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.http.WebRequest;
import org.apache.wicket.request.http.WebResponse;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="CROWD")
public class CrowdAuthenticator extends Authenticator {

	private static final long serialVersionUID = 1L;
	
	private String serverUrl;
	
	private String applicationName;
	
	private String password;
	
	/**
	 * Zero or a negative value leaves session.validationinterval out of the client properties
	 * altogether.
	 */
	private long sessionValidationInterval = 0;
	
    private boolean noAutoUserCreation = false;
	
	@Editable(order=100, name="Crowd Server URL", description="The full URL of the Crowd server to use, "
			+ "for example: <b> http://localhost:8095/crowd/services/</b>")
	@NotEmpty
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Editable(order=200, name="Crowd Application Name", description=" The application name that "
			+ "was configured for Quickbuild in Crowd.")
	@NotEmpty
	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Editable(order=300, name="Crowd Application Password", description="The application password "
			+ "that was configured for Quickbuild in Crowd.")
	@Password
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=400, description="The time window in which the session does not need to be revalidated.")
	public long getSessionValidationInterval() {
		return sessionValidationInterval;
	}

	public void setSessionValidationInterval(long sessionValidationInterval) {
		this.sessionValidationInterval = sessionValidationInterval;
	}

	@Editable(order=400, name="Auto Create Artifactory Users", description="")
	public boolean isNoAutoUserCreation() {
		return noAutoUserCreation;
	}

	public void setNoAutoUserCreation(boolean noAutoUserCreation) {
		this.noAutoUserCreation = noAutoUserCreation;
	}

	public AuthenticationResult authenticate(String userName, String password) {
        AuthenticationResult result = new AuthenticationResult();
        
        // Must run while Wicket is handling a request, because the servlet request and response
        // are taken from this thread's cycle.
        RequestCycle requestCycle = RequestCycle.get();
        org.apache.wicket.request.Request request = requestCycle.getRequest();
        
        // The casts require a servlet-backed Wicket request and response, since the Crowd HTTP
        // authenticator works on the raw servlet types.
        HttpServletResponse response = (HttpServletResponse) ((WebResponse) requestCycle.getResponse()).getContainerResponse();
        HttpServletRequest servletRequest = (HttpServletRequest) ((WebRequest)request).getContainerRequest();

		try {
			SecurityServerClient client = initClient();
			HttpAuthenticatorImpl httpAuthenticator = new HttpAuthenticatorImpl(new SimpleAuthenticationManager(client));

			// If Crowd rejects the credentials, the InvalidAuthenticationException handler below
			// turns that into a null result.
			httpAuthenticator.authenticate(servletRequest, response, userName, password);

			// The principal is read back from the servlet request, so this only works after the
			// authenticate call above has succeeded.
			SOAPPrincipal principal = httpAuthenticator.getPrincipal(servletRequest);
			String displayName = getAttrByKey(principal, "displayName");
			// For example, a principal named jdoe with no displayName attribute gets the full name
			// jdoe.
			result.setFullName(displayName!=null?displayName:principal.getName());
			result.setEmail(getAttrByKey(principal, "mail"));
			// Group memberships are looked up by the principal's name using the same
			// application-authenticated client.
			String[] findGroupMemberships = client.findGroupMemberships(principal.getName());

			Set<String> groups = new HashSet<String>();
			// A null array from the server gives an empty group set, not a null one.
			if (findGroupMemberships != null)
				CollectionUtils.addAll(groups, findGroupMemberships);
			result.setGroupNames(groups);
                        return result;
		} catch (InvalidAuthenticationException ex) {
			// Rejected credentials: no result, so the user is refused.
			Context.getLogger().debug(ex.getMessage());
			return null;
		} catch (Exception ex) {
			// Other failures, such as connection errors raised in initClient, are wrapped
			// unchecked so the caller sees an error rather than a plain refusal.
			Context.getLogger().error(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the first value of the given principal attribute, or null if it has none.
	 */
	private String getAttrByKey(SOAPPrincipal principal, String attrKey) {
		SOAPAttribute attribute = principal.getAttribute(attrKey);
		String[] values = attribute != null ?attribute.getValues():null;
		// Only the first value counts, and an attribute whose value array is empty gives null,
		// just as a missing one does.
		return values != null && values.length>0? values[0]:null;
	}

	public String getEmail(String uid) {
		try {
			SecurityServerClient client = initClient();
			// The lookup uses only the application's credentials, with no user password.
			SOAPPrincipal principal = client.findPrincipalByName(uid);
			
			return principal !=null?getAttrByKey(principal , "mail"):null;
		} catch (Exception ex) {
			Context.getLogger().error(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		} 
	}
	
	public Properties getConfigurationProperties() {
		Properties properties = new Properties();
		// The URL is always set, and Properties rejects a null value with a NullPointerException,
		// so a server URL must be configured first.
		properties.setProperty("crowd.server.url", getServerUrl());
        // A blank name or password is left out instead of being stored as an empty property.
        if (StringUtils.isNotBlank(applicationName)) {
            properties.setProperty("application.name", applicationName);
        }

        if (StringUtils.isNotBlank(password)) {
            properties.setProperty("application.password", password);
        }

        if (sessionValidationInterval > 0L) {
            // For example, an interval of 300 is stored as the string 300.
            properties.setProperty("session.validationinterval", Long.toString(sessionValidationInterval));
        }
        
		return properties;
	}
	
	/**
	 * Creates a Crowd client from the configuration properties and authenticates the application.
	 */
	private SecurityServerClient initClient() throws InvalidAuthorizationTokenException, RemoteException {
		Properties configurationProperties = getConfigurationProperties();
		SecurityServerClient newClient = new SecurityServerClientImpl(
				new ClientPropertiesImpl(configurationProperties));
		// The application logs in with its configured name and password, and a failure throws
		// before the client is returned.
		newClient.authenticate();
		return newClient;
	}

}
