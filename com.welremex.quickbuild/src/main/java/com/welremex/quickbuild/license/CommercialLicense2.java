/*
 * Commercial license that uses two optional dates instead of a version string: when the license
 * itself expires and when service coverage ends. Expiry is checked against the current time, and
 * eligibility compares the service end with a given release date.
 */
package com.welremex.quickbuild.license;

import java.util.Date;

public class CommercialLicense2 extends License {

	private static final long serialVersionUID = 1L;

	public static final int EXPIRATION_NOTICE_DAYS = 7;
	
	private String serviceAccount;
	
	private String licensedSite;

	// Null means forever
	private Date serviceExpirationDate;
	
	// Null means lifetime license
	private Date expirationDate;
	
	public CommercialLicense2(String serviceAccount, String licensedSite, Date serviceExpirationDate, Date expirationDate) {
		this.serviceAccount = serviceAccount;
		this.licensedSite = licensedSite;
		this.serviceExpirationDate = serviceExpirationDate;
		this.expirationDate = expirationDate;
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

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getServiceExpirationDate() {
		return serviceExpirationDate;
	}

	public void setServiceExpirationDate(Date serviceExpirationDate) {
		this.serviceExpirationDate = serviceExpirationDate;
	}

	/**
	 * Expired only when an expiration date is set and lies strictly before now.
	 */
	public boolean isExpired() {
		if (getExpirationDate() == null)
			return false;
		return getExpirationDate().before(new Date());
	}

	/**
	 * Eligible when service never ends, or when it ends strictly after the release date, so a
	 * release at the same instant is not eligible. A null releaseDate with a service date set
	 * throws NullPointerException.
	 */
	public boolean isEligible(Date releaseDate) {
		if (getServiceExpirationDate() == null)
			return true;
		return getServiceExpirationDate().after(releaseDate);
	}

}
