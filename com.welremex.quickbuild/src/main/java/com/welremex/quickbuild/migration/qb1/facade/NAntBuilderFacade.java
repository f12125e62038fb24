/*
 * Holds the settings for one NAnt run step in a serializable bean: executable and script paths,
 * targets, a working directory, extra options, a wait flag, a success condition, two maps, a name
 * and a description. Strings start empty and the flag starts false. The build properties and
 * environment maps start null, and each getter makes an empty LinkedHashMap on first use. Setters
 * store what they are given, so null or a shared map reference are both accepted.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class NAntBuilderFacade implements Serializable {

	
	private String nantExecutablePath = "";	
	public String getNantExecutablePath(){ 
		return this.nantExecutablePath; 
	} 
	public void setNantExecutablePath(String nantExecutablePath){ 
		this.nantExecutablePath = nantExecutablePath; 
	}
	
	
	private String buildScriptPath = "";	
	public String getBuildScriptPath(){ 
		return this.buildScriptPath; 
	} 
	public void setBuildScriptPath(String buildScriptPath){ 
		this.buildScriptPath = buildScriptPath; 
	}
	
	
	/**
	 * Held as one string; the bean does not split or check it.
	 */
	private String targets = "";	
	public String getTargets(){ 
		return this.targets; 
	} 
	public void setTargets(String targets){ 
		this.targets = targets; 
	}
	
	
	/**
	 * Raw Map made on demand by its getter, so its entries keep the order in which they were
	 * added.
	 */
	private Map buildProperties;	
	public Map getBuildProperties(){ 
		// Example: getBuildProperties() on a new bean creates and stores one empty map, and a
		// second call returns that same map.
		if(this.buildProperties == null) {
			this.buildProperties = new LinkedHashMap();
		}
		return this.buildProperties; 
	}
	/**
	 * Replaces the stored map with the caller's reference, so the two are shared from then on.
	 */
	public void setBuildProperties(Map buildProperties){ 
		this.buildProperties = buildProperties; 
	}
	
	
	private String dirToRunNAnt = "";	
	public String getDirToRunNAnt(){ 
		return this.dirToRunNAnt; 
	} 
	public void setDirToRunNAnt(String dirToRunNAnt){ 
		this.dirToRunNAnt = dirToRunNAnt; 
	}
	
	
	private String extraNAntOptions = "";	
	public String getExtraNAntOptions(){ 
		return this.extraNAntOptions; 
	} 
	public void setExtraNAntOptions(String extraNAntOptions){ 
		this.extraNAntOptions = extraNAntOptions; 
	}
	
	
	/**
	 * Starts false, as no initializer is given.
	 */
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
	 * Starts null like buildProperties and is created empty by its getter in the same way.
	 */
	private Map environments;	
	public Map getEnvironments(){ 
		if(this.environments == null) {
			this.environments = new LinkedHashMap();
		}
		return this.environments; 
	}
	/**
	 * A null here is undone lazily, because the next getEnvironments() creates a new empty map.
	 */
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
