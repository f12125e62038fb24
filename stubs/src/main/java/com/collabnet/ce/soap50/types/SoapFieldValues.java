package com.collabnet.ce.soap50.types;

/*
 * Stand-in for SoapFieldValues of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class SoapFieldValues implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String[] names;

	private Object[] values;

	private String[] types;

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	public String[] getTypes() {
		return types;
	}

	public void setTypes(String[] types) {
		this.types = types;
	}
}
