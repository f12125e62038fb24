/*
 * Serializable bean describing one module entry: a view, a source path with file patterns, a
 * recursion flag, a label and a destination path. Strings start empty and the flag starts false,
 * and the class has no logic beyond getters and setters.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class StarTeamModuleFacade implements Serializable {

	private String starteamView = "";
	public String getStarteamView(){ return starteamView; }	
	public void setStarteamView(String p){ starteamView = p; }
	
	private String srcPath = "";
	public String getSrcPath(){ return srcPath; }	
	public void setSrcPath(String p){ srcPath = p; }
	
	/**
	 * Patterns are held as one unsplit string; nothing here separates or validates them.
	 */
	private String filePatterns = "";
	public String getFilePatterns(){ return filePatterns; }	
	public void setFilePatterns(String p){ filePatterns = p; }
	
	private boolean recursively;
	public boolean isRecursively(){ return recursively; }	
	public void setRecursively(boolean p){ recursively = p; }
	
	private String label = "";
	public String getLabel(){ return label; }	
	public void setLabel(String p){ label = p; }
	
	private String destPath = "";
	public String getDestPath(){ return destPath; }	
	public void setDestPath(String p){ destPath = p; }
	
}
