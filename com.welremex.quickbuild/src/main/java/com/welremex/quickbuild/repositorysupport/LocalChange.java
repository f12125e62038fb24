/*
 * Lists the paths of an uncommitted change to delete, add and modify, and maps each path to its
 * copy under a store directory. CheckoutStep uses one instance for the change applied to a
 * checkout and another of the same class for the revert change it builds.
 */
package com.welremex.quickbuild.repositorysupport;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents uncommitted changes under working directory.
 *
 */
public class LocalChange implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> deletePaths = new ArrayList<>();
	
	private List<String> addPaths = new ArrayList<>();
	
	private List<String> modifyPaths = new ArrayList<>();
	
	public List<String> getDeletePaths() {
		return deletePaths;
	}

	public void setDeletePaths(List<String> deletePaths) {
		this.deletePaths = deletePaths;
	}

	public List<String> getAddPaths() {
		return addPaths;
	}

	public void setAddPaths(List<String> addPaths) {
		this.addPaths = addPaths;
	}

	public List<String> getModifyPaths() {
		return modifyPaths;
	}

	public void setModifyPaths(List<String> modifyPaths) {
		this.modifyPaths = modifyPaths;
	}

	/**
	 * The path is resolved under the store directory as given, so "a/b.txt" maps to store/a/b.txt.
	 */
	public File getStoredFile(File changeStoreDir, String path) {
		return new File(changeStoreDir, path);
	}

}
