/*
 * Describes a working copy on a user's desktop, as a directory and its project, tied to the proof
 * build support object that created it. Directory and project are editable and required. The
 * owning object is fixed at construction and can only be read afterwards.
 */
package com.welremex.quickbuild.plugin.scm.vss;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

@ScriptApi("Represent a working copy at user's desktop.")
public class WorkingCopy implements Serializable {

	private VssProofBuildSupport proofBuildSupport;
	
	private String dir;
	
	private String project;
	
	/**
	 * The owning proof build support object is supplied only here, since there is no setter or
	 * no-argument constructor.
	 */
	public WorkingCopy(VssProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}
	
	/**
	 * The directory is expected to be an absolute path, and local changes are collected
	 * recursively from it.
	 */
	@Editable(order=100, name="Directory", 
			description="Specify absolute path to the working copy at users' desktop. " 
			+ "QuickBuild will try to get local change recursively from this directory.")
	@NotEmpty
	@ScriptApi("Get absolute path to the working copy at user's desktop.")
    @Scriptable
	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * Project path in the $/ form, for example $/prj/mymodule.
	 */
	@Editable(order=200, description="Specify corresponding project of the working copy. For example: <b>$/prj/mymodule</b>")
	@NotEmpty
	@ScriptApi("Get corresponding project of the working copy.")
    @Scriptable
	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	@ScriptApi("Get proof build support object.")
	public VssProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}
	
}
