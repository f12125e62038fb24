/*
 * Serializable bean holding one XML file path string, empty until set.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class RestoreSettingFacade implements Serializable {

	private String xmlFilePath = "";
	public String getXmlFilePath(){ return xmlFilePath; }	
	public void setXmlFilePath(String p){ xmlFilePath = p; }
	
}
