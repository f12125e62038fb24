/*
 * Serializable bean with a single name field, which starts as an empty string rather than null.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A builder that does nothing.
 */
public class DummyBuilderFacade implements Serializable {

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
