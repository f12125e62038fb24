/*
 * Holds the url, user name and password of a remote server; when a repository returns a server,
 * the resolvers pass these three values to RestModule.resource to build their REST call. The
 * repository is fixed at construction and has no setter.
 */
package com.welremex.quickbuild.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

public class DependencyServer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;
	
	private String userName;
	
	private String password;
	
	private QuickbuildRepository repository;
	
	/**
	 * Jackson builds instances through this constructor, taking the repository from the
	 * "repository" property; the other fields are filled through setters.
	 */
	@JsonCreator
	public DependencyServer(@JsonProperty("repository") QuickbuildRepository repository) {
		this.repository = repository;
	}
	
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

	@Editable(order=200, description="Specify user name to login to the server. Server will be accessed anonymously if user name is not specified.")
	@Scriptable	
	@ScriptApi("Get user name to login to the user. Null for anonymous access.")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The resolvers read this together with the user name for each REST call they make.
	 */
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
	
	@ScriptApi("Get associated repository object.")
	public QuickbuildRepository getRepository() {
		return repository;
	}
}
