/*
 * Holds the settings of a promote action in a serializable bean: a version string, a variables
 * map, a propagation flag, a description, a log level and two notify strings. Most strings start
 * empty, but logLevel has no initializer and starts null. The variables map starts null and its
 * getter creates an empty LinkedHashMap on first use, returning the live map so callers can fill
 * it in place.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PromoteSettingFacade implements Serializable {

	
	private String promoteAsVersion = "";	
	public String getPromoteAsVersion(){ 
		return this.promoteAsVersion; 
	} 
	public void setPromoteAsVersion(String promoteAsVersion){ 
		this.promoteAsVersion = promoteAsVersion; 
	}
	
	
	/**
	 * Raw Map; the LinkedHashMap made by the getter keeps variables in the order they were put.
	 */
	private Map variables;	
	public Map getVariables(){ 
		// Example: getVariables().put("k", "v") on a fresh bean creates the map and stores one
		// entry in it, and a later getVariables() returns that same map holding it.
		if(this.variables == null) {
			this.variables = new LinkedHashMap();
		}
		return this.variables; 
	}
	/**
	 * Keeps the given reference; a null stored here is replaced by a new empty map on the next
	 * get.
	 */
	public void setVariables(Map variables){ 
		this.variables = variables; 
	}
	
	
	/**
	 * The getter and setter use this same spelling, so the bean property name follows it.
	 */
	private boolean propogateVariablesToDependents;	
	public boolean isPropogateVariablesToDependents(){ 
		return this.propogateVariablesToDependents; 
	} 
	public void setPropogateVariablesToDependents(boolean propogateVariablesToDependents){ 
		this.propogateVariablesToDependents = propogateVariablesToDependents; 
	}
	
	
	private String description = "";	
	public String getDescription(){ 
		return this.description; 
	} 
	public void setDescription(String description){ 
		this.description = description; 
	}
	
	
	/**
	 * No initializer, so this reads as null until set, unlike the empty-string fields around it.
	 */
	private String logLevel;	
	public String getLogLevel(){ 
		return this.logLevel; 
	} 
	public void setLogLevel(String logLevel){ 
		this.logLevel = logLevel; 
	}
	
	
	private String notifyCondition = "";	
	public String getNotifyCondition(){ 
		return this.notifyCondition; 
	} 
	public void setNotifyCondition(String notifyCondition){ 
		this.notifyCondition = notifyCondition; 
	}
	
	
	private String notifyMethod = "";	
	public String getNotifyMethod(){ 
		return this.notifyMethod; 
	} 
	public void setNotifyMethod(String notifyMethod){ 
		this.notifyMethod = notifyMethod; 
	}
}
