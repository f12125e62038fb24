/*
 * Holds a repository's common settings as a serializable bean: name, description, modules, login
 * mapping name, checkout date, revision and label, revision log base and quiet period. Setters
 * store values unchanged and nothing is validated.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class DummyRepositoryFacade implements Serializable {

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
	 * Creates an empty ArrayList whenever the field is null, including after setModules(null), so
	 * this getter never returns null. It returns the stored list, not a copy.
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
	 * Null until set; the caller's Date object is kept by reference.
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
