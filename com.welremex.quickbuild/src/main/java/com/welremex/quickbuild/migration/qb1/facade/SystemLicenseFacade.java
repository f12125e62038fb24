/*
 * Serializable bean holding a license string, a used-time total in milliseconds, the last check
 * date and a set of used license GUIDs.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class SystemLicenseFacade implements Serializable {

	private String license = "";
	public String getLicense(){ return license; }	
	public void setLicense(String p){ license = p; }
	
	private long usedMilliseconds;
	public long getUsedMilliseconds(){ return usedMilliseconds; }	
	public void setUsedMilliseconds(long p){ usedMilliseconds = p; }
	
	private Date lastCheckDate;
	public Date getLastCheckDate(){ return lastCheckDate; }	
	public void setLastCheckDate(Date p){ lastCheckDate = p; }
	
	/**
	 * No lazy creation here: the getter returns null until a set is assigned, unlike the map and
	 * list getters elsewhere in this package.
	 */
	private Set usedLicenseGuids;
	public Set getUsedLicenseGuids(){ return usedLicenseGuids; }	
	public void setUsedLicenseGuids(Set p){ usedLicenseGuids = p; }
	
}
