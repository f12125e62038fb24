/*
 * Holds the options of an immediate backup. These are the target file path, three flags that leave
 * builds, measurements or audit logs out, and a flag that clears passwords. The @Editable order
 * values place the fields in the form, and only the path is required.
 */
package com.welremex.quickbuild.web.page.administration;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Options of an immediate database backup: the zip file to write and what to leave out.
 */
@Editable
public class BackupNowOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be non-empty. The description tells the user that a relative path is taken against the
	 * installation directory.
	 */
	private String backupTo;
	
	/**
	 * The boolean fields default to false. Unless the user changes them, builds, measurements and
	 * audits are all included and passwords are kept.
	 */
	private boolean excludeBuilds;
	
	private boolean excludeMeasurements;
	
	private boolean excludeAudits;
	
	/**
	 * When true, passwords are cleared in the written backup, per its description.
	 */
	private boolean clearPasswords;

	@Editable(order=100, description="Specify path of the backup file. A relative path is resolved against " 
			+ "the installation directory of the server.")
	@NotEmpty
	public String getBackupTo() {
		return backupTo;
	}

	public void setBackupTo(String backupTo) {
		this.backupTo = backupTo;
	}

	@Editable(order=200, description="Whether or not to leave builds out of the backup.")
	public boolean isExcludeBuilds() {
		return excludeBuilds;
	}

	public void setExcludeBuilds(boolean excludeBuilds) {
		this.excludeBuilds = excludeBuilds;
	}

	@Editable(order=300, description="Whether or not to leave measurement data out of the backup.")
	public boolean isExcludeMeasurements() {
		return excludeMeasurements;
	}

	public void setExcludeMeasurements(boolean excludeMeasurements) {
		this.excludeMeasurements = excludeMeasurements;
	}

	@Editable(order=400, description="Whether or not to leave audit logs out of the backup.")
	public boolean isExcludeAudits() {
		return excludeAudits;
	}

	public void setExcludeAudits(boolean excludeAudits) {
		this.excludeAudits = excludeAudits;
	}

	@Editable(order=500, description="Whether or not to clear passwords in the backup.")
	public boolean isClearPasswords() {
		return clearPasswords;
	}

	public void setClearPasswords(boolean clearPasswords) {
		this.clearPasswords = clearPasswords;
	}
	
}
