/*
 * License identified by an order id and the site it covers, both set at construction and
 * changeable through setters, with no validation or expiry logic.
 */
package com.welremex.quickbuild.license;

public class ServiceLicense extends License {

	private static final long serialVersionUID = 1L;
	
	private String orderId;
	
	private String licensedSite;
	
	public ServiceLicense(String orderId, String licensedSite) {
		this.orderId = orderId;
		this.licensedSite = licensedSite;
	}
	
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getLicensedSite() {
		return licensedSite;
	}

	public void setLicensedSite(String licensedSite) {
		this.licensedSite = licensedSite;
	}

}
