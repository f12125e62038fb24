/*
 * Stand-in for the Crowd 1.x client class com.atlassian.crowd.integration.soap.SOAPAttribute (not
 * on Maven Central): a named, multi-valued attribute of a principal.
 */
package com.atlassian.crowd.integration.soap;

import java.io.Serializable;

public class SOAPAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private String[] values;
	
	public SOAPAttribute(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public String[] getValues() {
		return values;
	}
	
}
