/*
 * Holds the connection settings shared by issue tracker plugins: server URL, account name,
 * password and the issue key pattern. Each value is exposed through a getter that the annotations
 * mark as editable, required and readable from scripts, and the order values 200 to 500 place the
 * four fields in that sequence on the form.
 */
package com.welremex.quickbuild.plugin.tracker.core.setting;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

public abstract class AbstractTrackerSetting implements TrackerSetting {

    private static final long serialVersionUID = 1L;
    
	private String host;
	
	private String user;
	
	private String password;
	
	private String issuePattern;

	@Editable(order=200, name="Server Url", description="Defines the tracker host, e.g. http://tracker.example")
	@NotEmpty
	@Scriptable
    @ScriptApi
	@Override
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Editable(order=300, name="User Name")
	@NotEmpty
	@Scriptable
    @ScriptApi
	@Override
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Editable(order=400, name="Password")
	@Password
	@NotEmpty
	@Scriptable
    @ScriptApi
	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=500, name="Issue Pattern", description="Defines the issue pattern.")
	@NotEmpty
	@Scriptable
    @ScriptApi
	@Override
	public String getIssuePattern() {
		return issuePattern;
	}

	public void setIssuePattern(String issuePattern) {
		this.issuePattern = issuePattern;
	}
	
	@Override
	public String toString() {
		// Builds a one-line summary through the getters, so a subclass that overrides them is
		// reflected here; the password is not part of the summary, which reads like "Server: h,
		// User: u, Issue Pattern: p".
		StringBuffer sb = new StringBuffer();
		sb.append("Server: ").append(getHost()).append(", ")
			.append("User: ").append(getUser()).append(", ")
			.append("Issue Pattern: ").append(getIssuePattern());
		return sb.toString();
	}
}
