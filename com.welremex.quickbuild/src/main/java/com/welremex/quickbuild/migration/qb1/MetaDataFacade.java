/*
 * Groups system-wide settings, a system queue list and license data into one bean. Only the queue
 * list is created on demand. The setting and license objects stay null until they are set.
 */
package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.SystemLicenseFacade;
import com.welremex.quickbuild.migration.qb1.facade.SystemSettingFacade;

import java.util.ArrayList;
import java.util.List;

public class MetaDataFacade {
	
	private SystemSettingFacade systemSetting;
	
	private List systemQueues;
	
	private SystemLicenseFacade systemLicense;

	public SystemSettingFacade getSystemSetting() {
		return systemSetting;
	}

	public void setSystemSetting(SystemSettingFacade systemSetting) {
		this.systemSetting = systemSetting;
	}

	/**
	 * Creates an empty list on first access, so callers can add queues without a null check.
	 * Storing null through the setter is also undone by the next call here.
	 */
	public List getSystemQueues() {
		if (systemQueues == null)
			systemQueues = new ArrayList();
		return systemQueues;
	}

	public void setSystemQueues(List systemQueues) {
		this.systemQueues = systemQueues;
	}

	public SystemLicenseFacade getSystemLicense() {
		return systemLicense;
	}

	public void setSystemLicense(SystemLicenseFacade systemLicense) {
		this.systemLicense = systemLicense;
	}

}
