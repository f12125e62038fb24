package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteCustomFieldValue (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteCustomFieldValue implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String customfieldId;

	private String key;

	private String[] values;

	public String getCustomfieldId() {
		return customfieldId;
	}

	public void setCustomfieldId(String customfieldId) {
		this.customfieldId = customfieldId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
