package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type AbstractRemoteEntity (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public abstract class AbstractRemoteEntity implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
