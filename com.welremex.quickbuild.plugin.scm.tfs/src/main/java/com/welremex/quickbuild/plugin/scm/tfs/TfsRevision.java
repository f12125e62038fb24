/*
 * Holds a TFS changeset number as a string and renders it either bare, through toString, or as a
 * "C"-prefixed changeset versionspec.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

import org.apache.commons.lang.StringUtils;

public class TfsRevision extends Revision {
	
	private static final long serialVersionUID = 1L;
	
	private String value;
	
	public TfsRevision() {
		
	}
	
	public TfsRevision(String value) {
		this.value = value;
	}
	
	@ScriptApi("Get the revision number of the commit")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * A null or empty value gives null, while "1256" gives "C1256".
	 */
	public String toChangesetId() {
		if (StringUtils.isEmpty(value))
			return null;
		return "C" + value;
	}

	@Override
	public String toString() {
		return value;
	}
}
