/*
 * Holds the settings of a single module in a serializable bean: source and destination paths, file
 * name patterns and a recursion flag. Strings start empty and the flag starts false; the accessors
 * pass values through without any checks.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class QuickBuildModuleFacade implements Serializable {

	
	private String srcPath = "";	
	public String getSrcPath(){ 
		return this.srcPath; 
	} 
	public void setSrcPath(String srcPath){ 
		this.srcPath = srcPath; 
	}
	
	
	private String fileNamePatterns = "";	
	public String getFileNamePatterns(){ 
		return this.fileNamePatterns; 
	} 
	public void setFileNamePatterns(String fileNamePatterns){ 
		this.fileNamePatterns = fileNamePatterns; 
	}
	
	
	private boolean retrieveRecursively;	
	public boolean isRetrieveRecursively(){ 
		return this.retrieveRecursively; 
	} 
	public void setRetrieveRecursively(boolean retrieveRecursively){ 
		this.retrieveRecursively = retrieveRecursively; 
	}
	
	
	private String destPath = "";	
	public String getDestPath(){ 
		return this.destPath; 
	} 
	public void setDestPath(String destPath){ 
		this.destPath = destPath; 
	}
}
