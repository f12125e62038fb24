package com.collabnet.ce.soap50.webservices.cemain;

/*
 * Stand-in for GroupSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class GroupSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String fullName;

	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
