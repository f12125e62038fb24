/*
 * Copies named step definitions, optionally with their child steps and the repositories they use,
 * from one configuration to another. run resolves both configurations and builds a set of step
 * names to copy. It then turns each step into a versioned document in the destination's step
 * document map, replacing any entry with that name. When child steps are included,
 * findReferencedStepNames walks composite steps recursively to collect all descendant names. When
 * referenced repositories are included, each copied repository step also copies its repository
 * into the destination. Missing steps or repositories are logged as warnings, and the destination
 * is saved once at the end.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.CompositeStep;
import com.welremex.quickbuild.stepsupport.RepositoryStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Copy Steps", category="Maintenance", 
description="This step copies specified steps from one configuration " 
		+ "to another. <b>It always runs on server node</b>, hence the node "
		+ "matcher can not be specified.")
public class CopyStepsStep extends Step {

	private static final long serialVersionUID = 1L;

	private String srcConfigurationPath;
	
	private String stepNames;
	
	/**
	 * Held as script text rather than a boolean; run evaluates it through the script engine and
	 * casts the result to boolean, so the script must produce a Boolean or the cast throws.
	 */
	private String includeChildSteps = "true";
	
	/**
	 * Same convention as includeChildSteps; it is evaluated on its own, after the set of step
	 * names has been built.
	 */
	private String includeReferencedRepositories = "true";
	
	private String destConfigurationPath;

	@Editable(name="Source Configuration", order=100, description="Specify source "
			+ "configuration to copy steps from.")
	@Scriptable
	@NotEmpty
	public String getSrcConfigurationPath() {
		return srcConfigurationPath;
	}

	public void setSrcConfigurationPath(String srcConfigurationPath) {
		this.srcConfigurationPath = srcConfigurationPath;
	}

	@Editable(name="Steps To Copy", order=200, description="Specify step "
			+ "names to copy. Multiple step names have to be separated by comma, for instance: "
			+ "<i>master, step1, step2</i>")
	@Scriptable
	@NotEmpty
	public String getStepNames() {
		return stepNames;
	}

	public void setStepNames(String stepNames) {
		this.stepNames = stepNames;
	}

	@Editable(name="Include Child Steps?", order=300, description="If this script "
			+ "evaluates to true, child steps of specified steps will also be copied.")
	@Script
	@NotEmpty
	@Expressions({"yes", "true", "no", "false"})
	public String getIncludeChildSteps() {
		return includeChildSteps;
	}

	public void setIncludeChildSteps(String includeChildSteps) {
		this.includeChildSteps = includeChildSteps;
	}

	@Editable(name="Include Referenced Repositories?", order=350, description="If this script "
			+ "evaluates to true, referenced repositories of selected steps will also be copied.")
	@Script
	@NotEmpty
	@Expressions({"yes", "true", "no", "false"})
	public String getIncludeReferencedRepositories() {
		return includeReferencedRepositories;
	}

	public void setIncludeReferencedRepositories(String includeReferencedRepositories) {
		this.includeReferencedRepositories = includeReferencedRepositories;
	}

	@Editable(name="Destination Configuration", order=400, description="Specify "  
			+ "destination configuration to copy steps to. Existing steps with same names will be overwritten.")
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
		return new ServerNodeMatcher();
	}
	
	/**
	 * Returns the given name plus, when that step is composite, the names of all its descendants,
	 * gathered by recursing into each child name. A name that can't be found is left out and
	 * logged as a warning. Example: master with children step1 and step2, where step1 has child
	 * step3, yields {master, step1, step2, step3}.
	 */
	private Set<String> findReferencedStepNames(Configuration configuration, String fromStepName) {
		Set<String> referencedStepNames = new HashSet<>();
		Step fromStep = configuration.findStep(fromStepName);
		if (fromStep != null) {
			referencedStepNames.add(fromStepName);
		} else {
			getBuild().getLogger().warn("Unable to find step '{}' in configuration '{}'.", 
					fromStepName, configuration.getPathName());
		}
		
		// instanceof is false for null, so a missing step ends the recursion here.
		if (fromStep instanceof CompositeStep) {
			for (String childStepName: ((CompositeStep)fromStep).getChildStepNames())
				referencedStepNames.addAll(findReferencedStepNames(configuration, childStepName));
		}
		
		return referencedStepNames;
	}
	
	@Override
	public void run() {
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
		
		// The names end up in a HashSet, which drops duplicates. For example, "master, step1" with
		// child steps on gathers step1 twice but copies it once.
		List<String> specifiedStepNames = StringUtils.splitAndTrim(getStepNames());
		
		Set<String> stepNamesToCopy = new HashSet<>();
		// Evaluated once before the loop, with a context built for this step, not once per name.
		boolean isIncludeChildSteps = (boolean) ScriptEngine.instance.evaluate(getIncludeChildSteps(), Context.buildEvalContext(this, null));
		for (String stepName: specifiedStepNames) {
			if (isIncludeChildSteps) {
				stepNamesToCopy.addAll(findReferencedStepNames(srcConf, stepName));
			} else {
				// Without child steps, names go in unchecked; missing ones are reported by the
				// copy loop below instead of by findReferencedStepNames.
				stepNamesToCopy.add(stepName);
			}
		}
		
		boolean isIncludeReferencedRepositories = (boolean) ScriptEngine.instance
						.evaluate(getIncludeReferencedRepositories(), Context.buildEvalContext(this, null));
		// HashSet iteration order is unspecified, so steps are written in no fixed order; each one
		// goes under its own key, so the order doesn't change what ends up stored.
		for (String stepName: stepNamesToCopy) {
			Step step = srcConf.findStep(stepName);
			if (step != null) {
				// Keyed by the name used for lookup; an existing destination step with that name
				// is overwritten.
				destConf.getStepDOMs().put(stepName, VersionedDocument.fromBean(step));
				
				if (isIncludeReferencedRepositories && step instanceof RepositoryStep) {
					RepositoryStep repositoryStep = (RepositoryStep) step;
					// Only repository steps carry a repository name, and it is looked up in the
					// source configuration, not the destination.
					Repository<?> repository = srcConf.findRepository(repositoryStep.getRepositoryName());
					if (repository != null) {
						// Keyed here by the repository's own name, unlike the step entry above.
						// Several copied steps that share a repository just store it again under
						// the same key.
						destConf.getRepositoryDOMs().put(repository.getName(), VersionedDocument.fromBean(repository));
					} else {
						getBuild().getLogger().warn("Unable to find repository '{}' in configuration '{}'.", 
								repositoryStep.getRepositoryName(), srcConf.getPathName());
					}
				}
			} else {
				getBuild().getLogger().warn("Unable to find step '{}' in configuration '{}'.", 
						stepName, srcConf.getPathName());
			}
		}
		// Saved even if nothing was found, in which case the destination is written back
		// unchanged.
		ConfigurationManager.instance.save(destConf);
	}

}
