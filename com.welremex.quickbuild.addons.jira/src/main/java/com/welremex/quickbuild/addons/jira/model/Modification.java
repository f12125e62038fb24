/*
 * Serializable holder for one file change within a changeset: the action, the file path, and the
 * editions after and before the change. Every field starts null and is set one at a time through
 * its setter.
 */
package com.welremex.quickbuild.addons.jira.model;

import java.io.Serializable;

/**
 * A file changed by a changeset, as the server reports it.
 */
public class Modification implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String action;

	private String path;

	private String edition;

	private String previousEdition;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getPreviousEdition() {
		return previousEdition;
	}

	public void setPreviousEdition(String previousEdition) {
		this.previousEdition = previousEdition;
	}
}
