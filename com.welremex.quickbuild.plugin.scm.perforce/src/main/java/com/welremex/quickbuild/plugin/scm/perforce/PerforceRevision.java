/*
 * Wraps a Perforce changelist number as a string, which callers append after "@" in file specs.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;

/**
 * A Perforce revision is a changelist number; written after "@" in file specs, for example
 * "//depot/a.txt@1234".
 */
@ScriptApi("This class represents revision of a Perforce repository, which is a changelist number.")
public class PerforceRevision extends Revision {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when made with the no-argument constructor until setValue is called.
	 */
	private String value;
	
	public PerforceRevision() {
	}
	
	public PerforceRevision(String value) {
		this.value = value;
	}

	@ScriptApi("Get changelist number of the revision.")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Returns the bare number with no "@", and null if no value was set.
		return value;
	}
	
}
