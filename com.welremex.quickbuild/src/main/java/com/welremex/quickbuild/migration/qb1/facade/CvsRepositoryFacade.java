/*
 * Holds one CVS repository's settings as a serializable bean: the root, password and executable
 * path, a set of boolean options, and the name, module list, login mapping name and checkout point
 * also found in the dummy and file-system repository beans. Setters store values unchanged; string
 * fields start empty, booleans false and quietPeriod zero.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class CvsRepositoryFacade implements Serializable {

	private String cvsRoot = "";

	public String getCvsRoot() {
		return cvsRoot;
	}

	public void setCvsRoot(String val) {
		this.cvsRoot = val;
	}

	private String cvsPassword = "";

	public String getCvsPassword() {
		return cvsPassword;
	}

	public void setCvsPassword(String val) {
		this.cvsPassword = val;
	}

	/**
	 * Every boolean option in this class is primitive, so a fresh instance reports false for each
	 * of them until its setter is called.
	 */
	private boolean pruneEmptyDirs;

	public boolean isPruneEmptyDirs() {
		return pruneEmptyDirs;
	}

	public void setPruneEmptyDirs(boolean val) {
		this.pruneEmptyDirs = val;
	}

	private boolean overwriteLocallyModifiedFiles;

	public boolean isOverwriteLocallyModifiedFiles() {
		return overwriteLocallyModifiedFiles;
	}

	public void setOverwriteLocallyModifiedFiles(boolean val) {
		this.overwriteLocallyModifiedFiles = val;
	}

	private boolean cygwinCvs;

	public boolean isCygwinCvs() {
		return cygwinCvs;
	}

	public void setCygwinCvs(boolean val) {
		this.cygwinCvs = val;
	}

	private boolean disableSuppressOption;

	public boolean isDisableSuppressOption() {
		return disableSuppressOption;
	}

	public void setDisableSuppressOption(boolean val) {
		this.disableSuppressOption = val;
	}

	private boolean disableHistoryCmd;

	public boolean isDisableHistoryCmd() {
		return disableHistoryCmd;
	}

	public void setDisableHistoryCmd(boolean val) {
		this.disableHistoryCmd = val;
	}

	private boolean moveTagIfAlreadyExist;

	public boolean isMoveTagIfAlreadyExist() {
		return moveTagIfAlreadyExist;
	}

	public void setMoveTagIfAlreadyExist(boolean val) {
		this.moveTagIfAlreadyExist = val;
	}

	private String cvsExecutablePath = "";

	public String getCvsExecutablePath() {
		return cvsExecutablePath;
	}

	public void setCvsExecutablePath(String val) {
		this.cvsExecutablePath = val;
	}

	private String revisionLogBase = "";

	public String getRevisionLogBase() {
		return revisionLogBase;
	}

	public void setRevisionLogBase(String val) {
		this.revisionLogBase = val;
	}

	/**
	 * Primitive long defaulting to 0; no unit or range is enforced, so negative values are stored
	 * as given.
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

	/**
	 * Raw list that getModules creates empty on first read. The getter returns the live list so
	 * callers can add modules in place, and setModules(null) just leads to a fresh empty list on
	 * the next read.
	 */
	private java.util.List modules;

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
	 * Null until set; the Date passed in is kept by reference, so later changes to that object
	 * show here.
	 */
	private java.util.Date checkoutDate;

	public java.util.Date getCheckoutDate() {
		return checkoutDate;
	}

	public void setCheckoutDate(java.util.Date val) {
		this.checkoutDate = val;
	}

	/**
	 * Starts empty, as do label and loginMappingName, so a value never set cannot be told apart
	 * from one set to an empty string.
	 */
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
