/*
 * Describes the remote server a promotion targets: its url, optional login credentials, and a
 * back-reference to the owning Promotion. The promotion is fixed at construction and has no
 * setter. The url, user name and password are editable and exposed to scripts, and all start as
 * null. The class holds only these values and contains no connection logic.
 */
package com.welremex.quickbuild.setting.configuration.promotion;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class PromoteServer implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String url;
	
	/**
	 * When no user name is given, the editor description says the remote server is accessed
	 * anonymously. The description also says the same account must exist on this server so that
	 * artifacts can be downloaded back.
	 */
	private String userName;
	
	private String password;
	
	/**
	 * Set only by the constructor. It lets scripts navigate from a server back to the promotion
	 * that owns it.
	 */
	private Promotion promotion;

	@Editable(order=100, description="Specify server url. For example: <em>http://server-host-name:8810</em>")
	@Scriptable
	@NotEmpty
	@ScriptApi("Get url of the server.")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Editable(order=200, description="Specify user name to login to the server. Server will be accessed anonymously if user name is not specified."
			+ "<br><b>NOTE:</b> Besides remote server, current server should also have an account with the same user and password with permissions "
			+ "to access artifacts of the build to be promoted. This is because that the promotion process runs at remote server needs to come "
			+ "back to this server to download the promoted artifacts.")
	@Scriptable
	@ScriptApi("Get user name to login to the user. Null for anonymous access.")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=300, description="Specify password for above user.")
	@Scriptable
	@Password
	@ScriptApi("Get password to login to the server.")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@ScriptApi("Get associated promotion object.")
	public Promotion getPromotion() {
		return promotion;
	}

	/**
	 * There is no no-argument constructor, so every instance must be created with its owning
	 * promotion.
	 */
	public PromoteServer(Promotion promotion) {
		this.promotion = promotion;
	}

}
