/*
 * Serializable JavaBean holding the settings of one rake build step as plain getter/setter pairs,
 * with no checks or logic. String properties start as empty strings and the flag starts false. The
 * two map properties are created lazily on first read, so reading through the getters never yields
 * null for them. Setters store whatever they are given, null included.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RakeBuilderFacade implements Serializable {

	private String rakeExecutablePath = "";
	public String getRakeExecutablePath(){ return rakeExecutablePath; }	
	public void setRakeExecutablePath(String p){ rakeExecutablePath = p; }
	
	private String rakeFilePath = "";
	public String getRakeFilePath(){ return rakeFilePath; }	
	public void setRakeFilePath(String p){ rakeFilePath = p; }
	
	private String tasks = "";
	public String getTasks(){ return tasks; }	
	public void setTasks(String p){ tasks = p; }
	
	/**
	 * Raw map with no declared key or value type, so entries of any type are accepted.
	 */
	private Map buildProperties;
	/**
	 * Lazy creation uses LinkedHashMap, so iteration follows insertion order. The live map is
	 * returned, so a caller's changes land in this object.
	 */
	public Map getBuildProperties(){ if (buildProperties==null) buildProperties=new LinkedHashMap(); return buildProperties; }	
	public void setBuildProperties(Map p){ buildProperties = p; }
	
	private String dirToRunRake = "";
	public String getDirToRunRake(){ return dirToRunRake; }	
	public void setDirToRunRake(String p){ dirToRunRake = p; }
	
	private String extraRakeOptions = "";
	public String getExtraRakeOptions(){ return extraRakeOptions; }	
	public void setExtraRakeOptions(String p){ extraRakeOptions = p; }
	
	private boolean waitForFinishing;
	public boolean isWaitForFinishing(){ return waitForFinishing; }	
	public void setWaitForFinishing(boolean p){ waitForFinishing = p; }
	
	private String buildSuccessCondition = "";
	public String getBuildSuccessCondition(){ return buildSuccessCondition; }	
	public void setBuildSuccessCondition(String p){ buildSuccessCondition = p; }
	
	private Map environments;
	/**
	 * Follows the same lazy rule as getBuildProperties: after setEnvironments(null), the next read
	 * installs a fresh empty map.
	 */
	public Map getEnvironments(){ if (environments==null) environments=new LinkedHashMap(); return environments; }	
	public void setEnvironments(Map p){ environments = p; }
	
	private String name = "";
	public String getName(){ return name; }	
	public void setName(String p){ name = p; }
	
	private String description = "";
	public String getDescription(){ return description; }	
	public void setDescription(String p){ description = p; }
	
}
