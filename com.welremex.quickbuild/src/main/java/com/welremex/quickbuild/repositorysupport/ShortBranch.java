/*
 * Serializable holder for one branch of a repository: repository name, branch name, an optional
 * revision and custom data. Scripts see the name, revision and custom data getters but not the
 * repository name.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

import javax.annotation.Nullable;

@ScriptApi
public class ShortBranch implements Serializable {

	private static final long serialVersionUID = -3963592993679380410L;

	private String repoName;
	
	private String name;
	
	private String revision;
	
	/**
	 * Typed Serializable so that the whole object can still be serialized.
	 */
	private Serializable customData;

	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	@ScriptApi
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Nullable
	@ScriptApi
	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	@ScriptApi
	public Serializable getCustomData() {
		return customData;
	}

	public void setCustomData(Serializable customData) {
		this.customData = customData;
	}

}
