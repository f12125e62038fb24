/*
 * Serializable bean holding one repository's settings: a URL base with trunk, branches and tags
 * paths, credentials, an executable path, mode flags, timing, a module list, and a checkout date,
 * revision and label. It has only getter/setter pairs, and no method joins urlBase with the trunk,
 * branches or tags strings. Defaults are empty strings, zero, false and a null date, and the
 * module list is created on first read.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SvnRepositoryFacade implements Serializable {

	private String urlBase = "";
	public String getUrlBase(){ return urlBase; }	
	public void setUrlBase(String p){ urlBase = p; }
	
	private String trunk = "";
	public String getTrunk(){ return trunk; }	
	public void setTrunk(String p){ trunk = p; }
	
	private String branches = "";
	public String getBranches(){ return branches; }	
	public void setBranches(String p){ branches = p; }
	
	private String tags = "";
	public String getTags(){ return tags; }	
	public void setTags(String p){ tags = p; }
	
	private String user = "";
	public String getUser(){ return user; }	
	public void setUser(String p){ user = p; }
	
	private String password = "";
	public String getPassword(){ return password; }	
	public void setPassword(String p){ password = p; }
	
	private String svnExePath = "";
	public String getSvnExePath(){ return svnExePath; }	
	public void setSvnExePath(String p){ svnExePath = p; }
	
	/**
	 * Independent of every other property; setting it changes no path or flag.
	 */
	private boolean exportMode;
	public boolean isExportMode(){ return exportMode; }	
	public void setExportMode(boolean p){ exportMode = p; }
	
	private boolean cygwinSvn;
	public boolean isCygwinSvn(){ return cygwinSvn; }	
	public void setCygwinSvn(boolean p){ cygwinSvn = p; }
	
	private String revisionLogBase = "";
	public String getRevisionLogBase(){ return revisionLogBase; }	
	public void setRevisionLogBase(String p){ revisionLogBase = p; }
	
	/**
	 * Plain long with no unit or range enforced; zero until set.
	 */
	private long quietPeriod;
	public long getQuietPeriod(){ return quietPeriod; }	
	public void setQuietPeriod(long p){ quietPeriod = p; }
	
	private String name = "";
	public String getName(){ return name; }	
	public void setName(String p){ name = p; }
	
	private String description = "";
	public String getDescription(){ return description; }	
	public void setDescription(String p){ description = p; }
	
	private List modules;
	/**
	 * Uses the same lazy rule as the other list getters: a null field, including after
	 * setModules(null), becomes a new empty ArrayList on read, and the live list is returned.
	 */
	public List getModules(){ if (modules==null) modules=new ArrayList(); return modules; }	
	public void setModules(List p){ modules = p; }
	
	private String loginMappingName = "";
	public String getLoginMappingName(){ return loginMappingName; }	
	public void setLoginMappingName(String p){ loginMappingName = p; }
	
	/**
	 * Held by reference in both directions, so mutating the Date that was passed in or read out
	 * changes this object's value. The field is null until set.
	 */
	private Date checkoutDate;
	public Date getCheckoutDate(){ return checkoutDate; }	
	public void setCheckoutDate(Date p){ checkoutDate = p; }
	
	private String checkoutRevision = "";
	public String getCheckoutRevision(){ return checkoutRevision; }	
	public void setCheckoutRevision(String p){ checkoutRevision = p; }
	
	private String label = "";
	public String getLabel(){ return label; }	
	public void setLabel(String p){ label = p; }
	
}
