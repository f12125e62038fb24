/*
 * Serializable bean pairing a path with a branch, both required by @NotEmpty and shown in the
 * editor in that order. The descriptions give examples such as /vob1/folder1 and main for where
 * changes are detected.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

@Editable
public class ChangeDetection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;
	
	private String branch;
	
	@Editable(order=100, description="Specify path to detect changes from, for " +
			"instance: /vob1/folder1")
	@Scriptable
	@NotEmpty
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Editable(order=200, description="Specify branch to detect changes from, for " +
			"instance: main")
	@Scriptable
	@NotEmpty
	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

}
