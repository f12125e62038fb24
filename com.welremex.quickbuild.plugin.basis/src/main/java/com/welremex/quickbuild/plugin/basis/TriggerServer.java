/*
 * Holds the URL and optional credentials of a remote server, along with a back-reference to the
 * TriggerBuildStep that owns it. Jackson builds instances through the annotated constructor and
 * passes the step in from the "step" property. Apart from the step, every field has a plain getter
 * and setter.
 */
package com.welremex.quickbuild.plugin.basis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Remote server a trigger step requests builds at, through its REST API. The step reference is the
 * owner, written back as "../.." in stored XML.
 */
public class TriggerServer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;
	
	private String userName;
	
	private String password;
	
	/**
	 * Set only by the constructor. No setter exists, so a server stays tied to the step it was
	 * created with.
	 */
	private TriggerBuildStep step;
	
	/**
	 * Jackson calls this constructor when deserializing, so the owner is in place before any other
	 * property is set.
	 */
	@JsonCreator
	public TriggerServer(@JsonProperty("step") TriggerBuildStep step) {
		this.step = step;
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
	@ScriptApi("Get user name to login to the server. Null for anonymous access.")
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
	
	@ScriptApi("Get associated step object.")
	public TriggerBuildStep getStep() {
		return step;
	}
}
