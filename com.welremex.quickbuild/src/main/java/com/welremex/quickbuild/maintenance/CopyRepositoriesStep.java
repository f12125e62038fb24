/*
 * Copies named repository definitions from one stored configuration into another. Both
 * configurations are looked up by path first, and a missing one aborts the run with an exception
 * before anything changes. Each requested repository found in the source is turned into a
 * versioned document and stored under its name in the destination's repository document map,
 * replacing any entry with that name. Names not found in the source only produce a warning in the
 * build log. The destination is saved once, after all names are handled.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Copy Repositories", category="Maintenance", 
description="This step copies specified repositories from one configuration " 
		+ "to another. <b>It always runs on server node</b>, hence the node "
		+ "matcher can not be specified.")
public class CopyRepositoriesStep extends Step {

	private static final long serialVersionUID = 1L;

	private String srcConfigurationPath;
	
	/**
	 * Comma-separated list of names; run splits it with splitAndTrim, so spaces around each name
	 * are dropped.
	 */
	private String repositoryNames;
	
	private String destConfigurationPath;

	@Editable(name="Source Configuration", order=100, description="Specify source "
			+ "configuration to copy repositories from.")
	@Scriptable
	@NotEmpty
	public String getSrcConfigurationPath() {
		return srcConfigurationPath;
	}

	public void setSrcConfigurationPath(String srcConfigurationPath) {
		this.srcConfigurationPath = srcConfigurationPath;
	}

	@Editable(name="Repositories To Copy", order=200, description="Specify repository "
			+ "names to copy. Multiple repository names have to be separated by comma, for instance: "
			+ "<i>repository1, repository2</i>")
	@Scriptable
	@NotEmpty
	public String getRepositoryNames() {
		return repositoryNames;
	}

	public void setRepositoryNames(String repositoryNames) {
		this.repositoryNames = repositoryNames;
	}

	@Editable(name="Destination Configuration", order=400, description="Specify "  
			+ "destination configuration to copy repositories to. Existing repositories with same names "
			+ "will be overwritten.")
	@Scriptable
	@NotEmpty
	public String getDestConfigurationPath() {
		return destConfigurationPath;
	}

	public void setDestConfigurationPath(String destConfigurationPath) {
		this.destConfigurationPath = destConfigurationPath;
	}

	@Override
	public NodeMatcher getNodeMatcher() {
		// Returns a new server-node matcher on every call and never consults a matcher set on the
		// base step, which is why the node matcher can't be chosen for this step.
		return new ServerNodeMatcher();
	}
	
	@Override
	public void run() {
		// Both lookups happen before any copying, so a wrong path in either field fails the step
		// without touching the destination.
		Configuration srcConf = ConfigurationManager.instance
				.get(getSrcConfigurationPath());
		if (srcConf == null) {
			throw new QuickbuildException("Unable to find source configuration: "
					+ getSrcConfigurationPath());
		}
		
		Configuration destConf = ConfigurationManager.instance
				.get(getDestConfigurationPath());
		if (destConf == null) {
			throw new QuickbuildException("Unable to find destination configuration: "
					+ getDestConfigurationPath());
		}
		
		// A name listed twice is harmless: the second put stores the same document again under the
		// same key.
		for (String repositoryName: StringUtils.splitAndTrim(getRepositoryNames())) {
			Repository<?> repository = srcConf.findRepository(repositoryName);
			if (repository != null) {
				// Keyed by the requested name, not by the repository's own name property, so an
				// existing destination entry under that key is overwritten.
				destConf.getRepositoryDOMs().put(repositoryName, VersionedDocument.fromBean(repository));
			} else {
				// An unknown name is not fatal; the loop goes on with the other names, and the
				// ones that were found are still saved.
				getBuild().getLogger().warn("Unable to find repository '{}' in configuration '{}'.", 
						repositoryName, srcConf.getPathName());
			}
		}
		
		// Runs even when no repository was found, in which case the destination is written back
		// unchanged.
		ConfigurationManager.instance.save(destConf);
	}

}
