/*
 * Stand-in for the Crowd 1.x client class com.atlassian.crowd.integration.soap.SOAPPrincipal (not
 * on Maven Central): a user with its attributes (e.g. "displayName", "mail").
 */
package com.atlassian.crowd.integration.soap;

import java.io.Serializable;

public class SOAPPrincipal implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private SOAPAttribute[] attributes;
	
	public SOAPPrincipal(String name, SOAPAttribute[] attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public SOAPAttribute[] getAttributes() {
		return attributes;
	}
	
	/**
	 * Null if the principal has no attribute of this name.
	 */
	public SOAPAttribute getAttribute(String name) {
		if (attributes != null) {
			for (SOAPAttribute each: attributes) {
				if (each.getName().equals(name))
					return each;
			}
		}
		return null;
	}
	
}
