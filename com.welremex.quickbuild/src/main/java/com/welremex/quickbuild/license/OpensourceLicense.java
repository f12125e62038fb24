/*
 * License bound to one named project, set at construction and replaceable through its setter.
 */
package com.welremex.quickbuild.license;

public class OpensourceLicense extends License {

	private static final long serialVersionUID = 1L;

	private String licensedProject;
	
	public OpensourceLicense(String licensedProject) {
		this.licensedProject = licensedProject;
	}
	
	public String getLicensedProject() {
		return licensedProject;
	}

	public void setLicensedProject(String licensedProject) {
		this.licensedProject = licensedProject;
	}

}
