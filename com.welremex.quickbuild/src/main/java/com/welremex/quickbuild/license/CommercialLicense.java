/*
 * License tied to a service account, a site and a version string, with an optional expiration date
 * set after construction. It checks expiry against the current time, and it matches a version by
 * dropping the last dotted part of the licensed version.
 */
package com.welremex.quickbuild.license;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class CommercialLicense extends License {

	private static final long serialVersionUID = 1L;

	public static final int EXPIRATION_NOTICE_DAYS = 7;
	
	private String serviceAccount;
	
	private String licensedSite;
	
	private String licensedVersion;
	
	private Date expirationDate;
	
	public CommercialLicense(String serviceAccount, String licensedSite, String licensedVersion) {
		this.serviceAccount = serviceAccount;
		this.licensedSite = licensedSite;
		this.licensedVersion = licensedVersion;
	}
	
	public String getServiceAccount() {
		return serviceAccount;
	}

	public void setServiceAccount(String serviceAccount) {
		this.serviceAccount = serviceAccount;
	}

	public String getLicensedSite() {
		return licensedSite;
	}

	public void setLicensedSite(String licensedSite) {
		this.licensedSite = licensedSite;
	}

	public String getLicensedVersion() {
		return licensedVersion;
	}

	public void setLicensedVersion(String licensedVersion) {
		this.licensedVersion = licensedVersion;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * A null expiration date never expires; otherwise the license is expired once that date lies
	 * strictly before now.
	 */
	public boolean isExpired() {
		Date expireDate = getExpirationDate();
		if (expireDate == null)
			return false;
		return expireDate.before(new Date());
	}

	/**
	 * Compares everything before the last dot, so licensed version 4.2.7 gives 4.2 and only "4.2"
	 * matches. A licensedVersion with no dot is compared whole; a null one makes equals throw
	 * NullPointerException.
	 */
	public boolean isForVersion(String version) {
		return StringUtils.substringBeforeLast(licensedVersion, ".").equals(version);
	}

}
