/*
 * Holds one location of a CPD duplication: the file path and the line the duplicated code starts
 * at. equals and hashCode both use line and path, so equal pairs hash alike. toString gives
 * "line:path", for example 3:src/A.java.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * One place of a duplication found by CPD: the file path and the line the duplicated code starts
 * at.
 */
public class DuplicateFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private int line;

	private String path;

	/**
	 * Leaves line at 0 and path null; equals handles a null path through Objects.equal.
	 */
	public DuplicateFile() {
	}

	public DuplicateFile(int line, String path) {
		this.line = line;
		this.path = path;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DuplicateFile))
			return false;
		DuplicateFile that = (DuplicateFile) other;
		return line == that.line && Objects.equal(path, that.path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(line, path);
	}

	@Override
	public String toString() {
		return line + ":" + path;
	}
}
