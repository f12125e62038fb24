package com.welremex.quickbuild;

import java.io.Serializable;

/**
 * Describes one published file or directory of a build, as listed by the REST call /files.
 * lastModified is in epoch milliseconds, as given by File.lastModified().
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private long size;
	
	private long lastModified;
	
	private boolean directory;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

}
