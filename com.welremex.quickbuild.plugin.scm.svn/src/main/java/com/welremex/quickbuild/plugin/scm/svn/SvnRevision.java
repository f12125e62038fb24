/*
 * Holds a Subversion revision as text, and toString returns that text unchanged.
 */
package com.welremex.quickbuild.plugin.scm.svn;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

@ScriptApi("This class represents revision of a Subversion repository.")
public class SvnRevision extends Revision {

	private static final long serialVersionUID = 1L;

	private String value;
	
	/**
	 * Leaves value null until setValue fills it.
	 */
	public SvnRevision() {
	}
	
	public SvnRevision(String value) {
		this.value = value;
	}

	@ScriptApi("Get revision number.")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
	
}
