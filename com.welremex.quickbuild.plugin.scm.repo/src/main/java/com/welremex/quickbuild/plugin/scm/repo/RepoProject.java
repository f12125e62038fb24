package com.welremex.quickbuild.plugin.scm.repo;

import com.google.common.base.Objects;

/**
 * A project element of the repo manifest: a git repository checked out to a path of the working
 * directory.
 */
public class RepoProject {

	private String name;
	
	private String path;
	
	private String remote;
	
	private String revision;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Path of the project relative to the working directory; the manifest leaves it out when it
	 * equals the name.
	 */
	public String getPath() {
		return path != null? path: name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("Name", name).add("Path", path).add("Remote", remote)
				.add("Revision", revision).toString();
	}
	
}
