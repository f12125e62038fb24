/*
 * Holds the settings of a step that publishes files in a serializable bean: source and destination
 * directories, file name patterns, a recursion flag, a symbolic link flag, a condition string, a
 * name and a description. Strings start empty and both flags start false. The accessors store and
 * return values unchanged, with no path checks or pattern parsing.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class PublishStepFacade implements Serializable {

	
	private String sourceDir = "";	
	public String getSourceDir(){ 
		return this.sourceDir; 
	} 
	public void setSourceDir(String sourceDir){ 
		this.sourceDir = sourceDir; 
	}
	
	
	/**
	 * Held as one string; the bean neither splits it nor checks its syntax.
	 */
	private String fileNamePatterns = "";	
	public String getFileNamePatterns(){ 
		return this.fileNamePatterns; 
	} 
	public void setFileNamePatterns(String fileNamePatterns){ 
		this.fileNamePatterns = fileNamePatterns; 
	}
	
	
	/**
	 * Starts false, so a fresh bean reports non-recursive until set.
	 */
	private boolean publishRecursively;	
	public boolean isPublishRecursively(){ 
		return this.publishRecursively; 
	} 
	public void setPublishRecursively(boolean publishRecursively){ 
		this.publishRecursively = publishRecursively; 
	}
	
	
	private String destDir = "";	
	public String getDestDir(){ 
		return this.destDir; 
	} 
	public void setDestDir(String destDir){ 
		this.destDir = destDir; 
	}
	
	
	private boolean createSymbolLinks;	
	public boolean isCreateSymbolLinks(){ 
		return this.createSymbolLinks; 
	} 
	public void setCreateSymbolLinks(boolean createSymbolLinks){ 
		this.createSymbolLinks = createSymbolLinks; 
	}
	
	
	/**
	 * Starts as "", so a fresh bean returns an empty string rather than null.
	 */
	private String stepNecessaryCondition = "";	
	public String getStepNecessaryCondition(){ 
		return this.stepNecessaryCondition; 
	} 
	public void setStepNecessaryCondition(String stepNecessaryCondition){ 
		this.stepNecessaryCondition = stepNecessaryCondition; 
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
