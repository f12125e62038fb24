package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * The value of a 1.x variable; the name is the key of the map holding it.
 */
public class VariableFacade implements Serializable {

	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
