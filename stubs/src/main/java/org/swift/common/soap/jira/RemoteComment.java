package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteComment (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteComment implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String author;

	private String body;

	private java.util.Calendar created;

	private String id;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public java.util.Calendar getCreated() {
		return created;
	}

	public void setCreated(java.util.Calendar created) {
		this.created = created;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
