package com.collabnet.ce.soap50.webservices.cemain;

/*
 * Stand-in for UserSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class UserSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String username;

	private String fullName;

	private String email;

	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
