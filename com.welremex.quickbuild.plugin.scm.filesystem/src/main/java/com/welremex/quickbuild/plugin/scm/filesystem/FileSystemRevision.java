/*
 * Carries a timestamp as the revision of a file system repository. It can be built empty and
 * filled later through setValue. toString prints the timestamp through DateUtils and gives an
 * empty string while no value is set.
 */
package com.welremex.quickbuild.plugin.scm.filesystem;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.DateUtils;

import java.util.Date;

/**
 * Revision of a file system repository, which is a timestamp.
 */
@ScriptApi("Revision of a file system repository, which is a timestamp.")
public class FileSystemRevision extends Revision {

	private static final long serialVersionUID = 1L;

	private Date value;
	
	public FileSystemRevision() {
	}
	
	public FileSystemRevision(Date value) {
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
		return value != null? DateUtils.formatDateTime(value): "";
	}
	
}
