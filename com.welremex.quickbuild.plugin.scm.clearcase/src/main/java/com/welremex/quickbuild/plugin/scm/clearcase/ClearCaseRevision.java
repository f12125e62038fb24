/*
 * Wraps a single point in time as a ClearCase revision. getValue returns the date, and toString
 * formats it with DateUtils, or returns an empty string while no date is set.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.DateUtils;

import java.util.Date;

/**
 * Revision of a ClearCase repository, which is a timestamp.
 */
@ScriptApi("Revision of a ClearCase repository, which is a timestamp.")
public class ClearCaseRevision extends Revision {

	private static final long serialVersionUID = 1L;

	private Date value;
	
	public ClearCaseRevision() {
	}
	
	public ClearCaseRevision(Date value) {
		this.value = value;
	}

	@ScriptApi("Get timestamp of the revision.")
	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// The no-argument constructor leaves value null, and this check keeps toString from
		// failing in that case.
		return value != null? DateUtils.formatDateTime(value): "";
	}
	
}
