/*
 * Serializable bean holding one repository's settings: location, credentials, checkout options,
 * timing values, a module list, and a checkout date, revision and label. It holds state only, and
 * no method reads one property to derive another. Strings start empty, numbers at zero and flags
 * false. checkoutDate starts null, and the module list is created on first read.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StarTeamRepositoryFacade implements Serializable {

	private String projectLocation = "";
	public String getProjectLocation(){ return projectLocation; }	
	public void setProjectLocation(String p){ projectLocation = p; }
	
	private String user = "";
	public String getUser(){ return user; }	
	public void setUser(String p){ user = p; }
	
	private String password = "";
	public String getPassword(){ return password; }	
	public void setPassword(String p){ password = p; }
	
	private boolean convertEOL;
	public boolean isConvertEOL(){ return convertEOL; }	
	public void setConvertEOL(boolean p){ convertEOL = p; }
	
	/**
	 * Plain long with no unit or range enforced here; it starts at zero.
	 */
	private long timeDifferenceThreshhold;
	public long getTimeDifferenceThreshhold(){ return timeDifferenceThreshhold; }	
	public void setTimeDifferenceThreshhold(long p){ timeDifferenceThreshhold = p; }
	
	private boolean useBuildLabel;
	public boolean isUseBuildLabel(){ return useBuildLabel; }	
	public void setUseBuildLabel(boolean p){ useBuildLabel = p; }
	
	private boolean useFrozenLabel;
	public boolean isUseFrozenLabel(){ return useFrozenLabel; }	
	public void setUseFrozenLabel(boolean p){ useFrozenLabel = p; }
	
	/**
	 * Nothing here links this flag to stcmdExePath or extraStcmdOptions; each property is stored
	 * on its own.
	 */
	private boolean checkoutUsingStcmd;
	public boolean isCheckoutUsingStcmd(){ return checkoutUsingStcmd; }	
	public void setCheckoutUsingStcmd(boolean p){ checkoutUsingStcmd = p; }
	
	private String stcmdExePath = "";
	public String getStcmdExePath(){ return stcmdExePath; }	
	public void setStcmdExePath(String p){ stcmdExePath = p; }
	
	private String datetimeFormat = "";
	public String getDatetimeFormat(){ return datetimeFormat; }	
	public void setDatetimeFormat(String p){ datetimeFormat = p; }
	
	private String extraStcmdOptions = "";
	public String getExtraStcmdOptions(){ return extraStcmdOptions; }	
	public void setExtraStcmdOptions(String p){ extraStcmdOptions = p; }
	
	private boolean deleteUncontrolledFiles;
	public boolean isDeleteUncontrolledFiles(){ return deleteUncontrolledFiles; }	
	public void setDeleteUncontrolledFiles(boolean p){ deleteUncontrolledFiles = p; }
	
	private String revisionLogBase = "";
	public String getRevisionLogBase(){ return revisionLogBase; }	
	public void setRevisionLogBase(String p){ revisionLogBase = p; }
	
	/**
	 * Plain long with no unit or range check; zero until set.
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
	
	/**
	 * Raw list, so entries of any type are accepted.
	 */
	private List modules;
	/**
	 * Creates an ArrayList whenever the field is null, including after setModules(null). It
	 * returns the live list, so elements a caller adds are stored in this object.
	 */
	public List getModules(){ if (modules==null) modules=new ArrayList(); return modules; }	
	public void setModules(List p){ modules = p; }
	
	private String loginMappingName = "";
	public String getLoginMappingName(){ return loginMappingName; }	
	public void setLoginMappingName(String p){ loginMappingName = p; }
	
	/**
	 * Date is mutable and is stored and returned by reference, so changing a Date after passing it
	 * in, or after reading it, changes this object's value.
	 */
	private Date checkoutDate;
	/**
	 * Returns null until a date is set, unlike the string properties, which start empty.
	 */
	public Date getCheckoutDate(){ return checkoutDate; }	
	public void setCheckoutDate(Date p){ checkoutDate = p; }
	
	private String checkoutRevision = "";
	public String getCheckoutRevision(){ return checkoutRevision; }	
	public void setCheckoutRevision(String p){ checkoutRevision = p; }
	
	private String label = "";
	public String getLabel(){ return label; }	
	public void setLabel(String p){ label = p; }
	
}
