/*
 * Checks a user name and password against the TeamForge server at the configured URL by opening a
 * client session as that user and asking the server who "myself" is. When a user record comes
 * back, its full name, email and group names are copied into the result. Both a missing user
 * record and a TrackerException give a null result. The finally block passes the client to
 * closeQuietly whether the lookup succeeded or not.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFUser;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.security.AuthenticationResult;
import com.welremex.quickbuild.security.Authenticator;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="TeamForge")
public class CTFAuthenticator extends Authenticator {

	private static final long serialVersionUID = 1L;

	private String url;
	
	@Override
	public AuthenticationResult authenticate(String userName, String password) {
		CollabNetApp app = null;
		try {
			// Building the client with the caller's credentials is where a bad login can first
			// fail; a TrackerException here or from getMyself is caught below.
			app = new CollabNetApp(getUrl(), userName, password);
			AuthenticationResult result = new AuthenticationResult();
			CTFUser user = app.getMyself();
			if (user != null) {
				result.setFullName(user.getFullName());
				result.setEmail(user.getEmail());
				result.setGroupNames(user.getGroupNames());
				return result;
			} else {
				return null;
			}
		} catch (TrackerException e) {
			return null;
		} finally {
			CollabNetApp.closeQuietly(app);
		}
	}

	/**
	 * Returns null for any user name.
	 */
	public String getEmail(String userName) {
		return null;
	}

	@Editable(name="TeamForge URL", order=100, description="Specifies the TeamForge URL")
	@NotEmpty
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
