package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteFieldValue (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteFieldValue implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String[] values;

	public RemoteFieldValue() {
	}

	public RemoteFieldValue(String id, String[] values) {
		this.id = id;
		this.values = values;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
