package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * Holds one path string, which is "" until set and not checked.
 */
public class MigrationSettingFacade implements Serializable {

	
	private String installDir = "";	
	public String getInstallDir(){ 
		return this.installDir; 
	} 
	public void setInstallDir(String installDir){ 
		this.installDir = installDir; 
	}
}
