/*
 * Holds the settings of a repository link in a serializable bean: server address, configuration
 * and version names, login details, transfer and clean flags, revision, label and checkout data, a
 * quiet period, a variables map and a module list. Most strings start empty, the flags false, the
 * quiet period zero and the checkout date null. The variables map and the modules list start null
 * and are created empty by their getters on first use, which return the live collections so
 * callers can add entries in place. Setters store references as given.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuickBuildRepositoryFacade implements Serializable {

	
	private String servletUrl = "";	
	public String getServletUrl(){ 
		return this.servletUrl; 
	} 
	public void setServletUrl(String servletUrl){ 
		this.servletUrl = servletUrl; 
	}
	
	
	private String configurationHierarchyName = "";	
	public String getConfigurationHierarchyName(){ 
		return this.configurationHierarchyName; 
	} 
	public void setConfigurationHierarchyName(String configurationHierarchyName){ 
		this.configurationHierarchyName = configurationHierarchyName; 
	}
	
	
	private String buildVersion = "";	
	public String getBuildVersion(){ 
		return this.buildVersion; 
	} 
	public void setBuildVersion(String buildVersion){ 
		this.buildVersion = buildVersion; 
	}
	
	
	private String buildAsVersion = "";	
	public String getBuildAsVersion(){ 
		return this.buildAsVersion; 
	} 
	public void setBuildAsVersion(String buildAsVersion){ 
		this.buildAsVersion = buildAsVersion; 
	}
	
	
	private boolean buildCleanly;	
	public boolean isBuildCleanly(){ 
		return this.buildCleanly; 
	} 
	public void setBuildCleanly(boolean buildCleanly){ 
		this.buildCleanly = buildCleanly; 
	}
	
	
	/**
	 * Raw Map; the getter makes an insertion-ordered LinkedHashMap when none is held.
	 */
	private Map variables;	
	public Map getVariables(){ 
		// Example: getVariables().put("k", "v") on a new bean first makes the map, then stores the
		// entry in it.
		if(this.variables == null) {
			this.variables = new LinkedHashMap();
		}
		return this.variables; 
	}
	public void setVariables(Map variables){ 
		this.variables = variables; 
	}
	
	
	private String user = "";	
	public String getUser(){ 
		return this.user; 
	} 
	public void setUser(String user){ 
		this.user = user; 
	}
	
	
	/**
	 * Kept as plain text and returned exactly as set.
	 */
	private String password = "";	
	public String getPassword(){ 
		return this.password; 
	} 
	public void setPassword(String password){ 
		this.password = password; 
	}
	
	
	private boolean compressDuringTransfer;	
	public boolean isCompressDuringTransfer(){ 
		return this.compressDuringTransfer; 
	} 
	public void setCompressDuringTransfer(boolean compressDuringTransfer){ 
		this.compressDuringTransfer = compressDuringTransfer; 
	}
	
	
	private String revisionLogBase = "";	
	public String getRevisionLogBase(){ 
		return this.revisionLogBase; 
	} 
	public void setRevisionLogBase(String revisionLogBase){ 
		this.revisionLogBase = revisionLogBase; 
	}
	
	
	/**
	 * Zero until set; the bean does not fix a unit or reject negative values.
	 */
	private long quietPeriod;	
	public long getQuietPeriod(){ 
		return this.quietPeriod; 
	} 
	public void setQuietPeriod(long quietPeriod){ 
		this.quietPeriod = quietPeriod; 
	}
	
	
	private String name = "";	
	public String getName(){ 
		return this.name; 
	} 
	public void setName(String name){ 
		this.name = name; 
	}
	
	
	private String description = "";	
	public String getDescription(){ 
		return this.description; 
	} 
	public void setDescription(String description){ 
		this.description = description; 
	}
	
	
	/**
	 * Raw List, so any element type can be added; the getter makes an empty ArrayList when the
	 * field is null.
	 */
	private List modules;	
	public List getModules(){ 
		// Lazy creation means repeated calls return one shared list, and a list set to null is
		// replaced by a new empty one on the next get.
		if(this.modules == null) {
			this.modules = new ArrayList();
		}
		return this.modules; 
	}
	/**
	 * Stores the caller's list itself, so changes made through either reference are seen by both.
	 */
	public void setModules(List modules){ 
		this.modules = modules; 
	}
	
	
	private String loginMappingName = "";	
	public String getLoginMappingName(){ 
		return this.loginMappingName; 
	} 
	public void setLoginMappingName(String loginMappingName){ 
		this.loginMappingName = loginMappingName; 
	}
	
	
	/**
	 * The only object field without a lazy default, so it stays null until set.
	 */
	private Date checkoutDate;	
	public Date getCheckoutDate(){ 
		return this.checkoutDate; 
	} 
	/**
	 * Keeps the caller's Date object, not a copy, so changing that Date later also changes the
	 * value stored here.
	 */
	public void setCheckoutDate(Date checkoutDate){ 
		this.checkoutDate = checkoutDate; 
	}
	
	
	private String checkoutRevision = "";	
	public String getCheckoutRevision(){ 
		return this.checkoutRevision; 
	} 
	public void setCheckoutRevision(String checkoutRevision){ 
		this.checkoutRevision = checkoutRevision; 
	}
	
	
	private String label = "";	
	public String getLabel(){ 
		return this.label; 
	} 
	public void setLabel(String label){ 
		this.label = label; 
	}
}
