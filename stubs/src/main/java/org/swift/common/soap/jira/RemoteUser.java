package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteUser (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteUser implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String email;

	private String fullname;

	private String name;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
