/*
 * Copies named variables from one configuration's variable collection into another's. Both
 * configurations are resolved by path before any change, and a missing one raises an exception.
 * For each requested name found in the source, the first destination variable with that name is
 * removed and the variable returned by the source lookup is added, so the name is replaced rather
 * than duplicated. Names absent from the source are only logged. The destination configuration is
 * saved once at the end.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.variable.Variable;

import java.util.Iterator;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Copy Variables", category="Maintenance", 
description="This step copies specified variables from one configuration " 
		+ "to another. <b>It always runs on server node</b>, hence the node "
		+ "matcher can not be specified.")
public class CopyVariablesStep extends Step {

	private static final long serialVersionUID = 1L;

	private String srcConfigurationPath;
	
	/**
	 * Comma-separated list of names; run splits it with splitAndTrim, so surrounding spaces are
	 * ignored.
	 */
	private String variableNames;
	
	private String destConfigurationPath;

	@Editable(name="Source Configuration", order=100, description="Specify source "
			+ "configuration to copy variables from.")
	@Scriptable
	@NotEmpty
	public String getSrcConfigurationPath() {
		return srcConfigurationPath;
	}

	public void setSrcConfigurationPath(String srcConfigurationPath) {
		this.srcConfigurationPath = srcConfigurationPath;
	}

	@Editable(name="Variables To Copy", order=200, description="Specify variable "
			+ "names to copy. Multiple variable names have to be separated by comma, for instance: "
			+ "<i>var1, var2</i>")
	@Scriptable
	@NotEmpty
	public String getVariableNames() {
		return variableNames;
	}

	public void setVariableNames(String variableNames) {
		this.variableNames = variableNames;
	}

	@Editable(name="Destination Configuration", order=400, description="Specify "  
			+ "destination configuration to copy variables to. Existing variables with same names will be overwritten.")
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
		// Returns a server-node matcher on every call and ignores any matcher set on the base
		// step.
		return new ServerNodeMatcher();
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
		
		// Names are handled in list order; a name listed twice is removed and re-added on its
		// second pass, which still leaves one entry.
		for (String variableName: StringUtils.splitAndTrim(getVariableNames())) {
			Variable variable = srcConf.findVar(variableName);
			if (variable != null) {
				// Removal goes through the iterator so the collection can be changed mid-loop
				// without a ConcurrentModificationException; the break means at most one existing
				// variable with that name is dropped.
				Iterator<Variable> it = destConf.getVariables().iterator();
				while (it.hasNext()) {
					if (it.next().getName().equals(variableName)) {
						it.remove();
						break;
					}
				}
				destConf.getVariables().add(variable);
			} else {
				// An unknown name is skipped with a warning, and the other variables are still
				// copied and saved.
				getBuild().getLogger().warn("Unable to find variable '{}' in configuration '{}'.", 
						variableName, srcConf.getPathName());
			}
		}
		
		// Saved even when no variable matched, in which case nothing in the destination has
		// changed.
		ConfigurationManager.instance.save(destConf);
	}

}
