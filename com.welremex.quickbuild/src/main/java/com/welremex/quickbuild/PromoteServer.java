/*
 * Serializable bean, exposed to scripts, that holds the address of a server and the user name and
 * password to log in with. It only stores values.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

@ScriptApi("The server object.")
public class PromoteServer implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String url;
	
	private String userName;
	
	private String password;

	@ScriptApi("Get url of the server.")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@ScriptApi("Get user name to login to the user. Null for anonymous access.")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@ScriptApi("Get password to login to the server.")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
