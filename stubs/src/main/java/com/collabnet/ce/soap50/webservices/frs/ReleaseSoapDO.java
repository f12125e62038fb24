package com.collabnet.ce.soap50.webservices.frs;

/*
 * Stand-in for ReleaseSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class ReleaseSoapDO extends com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String description;

	private String status;

	private String maturity;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMaturity() {
		return maturity;
	}

	public void setMaturity(String maturity) {
		this.maturity = maturity;
	}
}
