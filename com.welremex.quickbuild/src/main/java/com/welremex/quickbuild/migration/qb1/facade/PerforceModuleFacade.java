package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A depot path of a Perforce repository mapped to a client path, optionally synced to a label.
 */
public class PerforceModuleFacade implements Serializable {

	private String depotPath = "";

	public String getDepotPath() {
		return depotPath;
	}

	public void setDepotPath(String depotPath) {
		this.depotPath = depotPath;
	}

	private String clientPath = "";

	public String getClientPath() {
		return clientPath;
	}

	public void setClientPath(String clientPath) {
		this.clientPath = clientPath;
	}

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
