package com.welremex.quickbuild.grid;

import java.io.Serializable;
import java.util.Date;

/**
 * A file or directory in the workspace of a configuration on a node. The path is relative to 
 * the workspace directory.
 */
public class WorkspaceFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private String path;
	
	private boolean directory;
	
	private long size;
	
	private Date lastModified;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	/**
	 * Size in bytes; 0 for a directory.
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	
}
