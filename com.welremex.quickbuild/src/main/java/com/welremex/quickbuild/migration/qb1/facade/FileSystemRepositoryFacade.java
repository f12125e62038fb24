/*
 * Holds a file-system repository's settings as a serializable bean. It has source and destination
 * directories and extra copy options, plus the name, description, modules, login mapping name,
 * checkout date, revision and label fields also present in the CVS and dummy repository beans.
 * Setters store values unchanged, and nothing here checks that the directories exist.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class FileSystemRepositoryFacade implements Serializable {

	private String sourceDir = "";

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String val) {
		this.sourceDir = val;
	}

	private String destDir = "";

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String val) {
		this.destDir = val;
	}

	/**
	 * Kept as a single raw string and not parsed here; it starts empty.
	 */
	private String extraUnixCopyOptions = "";

	public String getExtraUnixCopyOptions() {
		return extraUnixCopyOptions;
	}

	public void setExtraUnixCopyOptions(String val) {
		this.extraUnixCopyOptions = val;
	}

	private String revisionLogBase = "";

	public String getRevisionLogBase() {
		return revisionLogBase;
	}

	public void setRevisionLogBase(String val) {
		this.revisionLogBase = val;
	}

	/**
	 * Primitive long, so it reads 0 until set.
	 */
	private long quietPeriod;

	public long getQuietPeriod() {
		return quietPeriod;
	}

	public void setQuietPeriod(long val) {
		this.quietPeriod = val;
	}

	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String val) {
		this.name = val;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String val) {
		this.description = val;
	}

	private java.util.List modules;

	/**
	 * Lazily creates an empty ArrayList, so it never returns null even after setModules(null). The
	 * list returned is the stored one, so edits to it change this bean.
	 */
	public java.util.List getModules() {
		if (modules == null)
			modules = new java.util.ArrayList();
		return modules;
	}

	public void setModules(java.util.List val) {
		this.modules = val;
	}

	private String loginMappingName = "";

	public String getLoginMappingName() {
		return loginMappingName;
	}

	public void setLoginMappingName(String val) {
		this.loginMappingName = val;
	}

	/**
	 * Null on a fresh instance, unlike the string fields in this class, which start empty.
	 */
	private java.util.Date checkoutDate;

	public java.util.Date getCheckoutDate() {
		return checkoutDate;
	}

	public void setCheckoutDate(java.util.Date val) {
		this.checkoutDate = val;
	}

	private String checkoutRevision = "";

	public String getCheckoutRevision() {
		return checkoutRevision;
	}

	public void setCheckoutRevision(String val) {
		this.checkoutRevision = val;
	}

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String val) {
		this.label = val;
	}

}
