/*
 * Holds the same set of Maven run settings as the Maven 2 variant, field for field, as a
 * serializable bean. Strings start empty and the wait flag starts false. Both maps are made
 * lazily: each getter creates an empty LinkedHashMap when its field is null and returns it. The
 * getters return the live map rather than a copy, so entries added through them are stored in this
 * bean.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MavenBuilderFacade implements Serializable {

	
	private String mavenExecutablePath = "";	
	public String getMavenExecutablePath(){ 
		return this.mavenExecutablePath; 
	} 
	public void setMavenExecutablePath(String mavenExecutablePath){ 
		this.mavenExecutablePath = mavenExecutablePath; 
	}
	
	
	private String dirToRunMaven = "";	
	public String getDirToRunMaven(){ 
		return this.dirToRunMaven; 
	} 
	public void setDirToRunMaven(String dirToRunMaven){ 
		this.dirToRunMaven = dirToRunMaven; 
	}
	
	
	private String goals = "";	
	public String getGoals(){ 
		return this.goals; 
	} 
	public void setGoals(String goals){ 
		this.goals = goals; 
	}
	
	
	/**
	 * Raw Map; the getter fills in an empty insertion-ordered LinkedHashMap, so a get never
	 * returns null.
	 */
	private Map buildProperties;	
	public Map getBuildProperties(){ 
		// Example: after setBuildProperties(null), getBuildProperties() sees null, makes a new
		// empty map and returns it, so the earlier entries are gone.
		if(this.buildProperties == null) {
			this.buildProperties = new LinkedHashMap();
		}
		return this.buildProperties; 
	}
	/**
	 * Stores the reference as given, sharing the map with the caller.
	 */
	public void setBuildProperties(Map buildProperties){ 
		this.buildProperties = buildProperties; 
	}
	
	
	private String extraMavenOptions = "";	
	public String getExtraMavenOptions(){ 
		return this.extraMavenOptions; 
	} 
	public void setExtraMavenOptions(String extraMavenOptions){ 
		this.extraMavenOptions = extraMavenOptions; 
	}
	
	
	private boolean waitForFinishing;	
	public boolean isWaitForFinishing(){ 
		return this.waitForFinishing; 
	} 
	public void setWaitForFinishing(boolean waitForFinishing){ 
		this.waitForFinishing = waitForFinishing; 
	}
	
	
	private String buildSuccessCondition = "";	
	public String getBuildSuccessCondition(){ 
		return this.buildSuccessCondition; 
	} 
	public void setBuildSuccessCondition(String buildSuccessCondition){ 
		this.buildSuccessCondition = buildSuccessCondition; 
	}
	
	
	/**
	 * Starts null and is created empty by its getter on first use, like buildProperties.
	 */
	private Map environments;	
	public Map getEnvironments(){ 
		// The null check means repeated calls return one and the same map, not a new one each
		// time.
		if(this.environments == null) {
			this.environments = new LinkedHashMap();
		}
		return this.environments; 
	}
	public void setEnvironments(Map environments){ 
		this.environments = environments; 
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
}
