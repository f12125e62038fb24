/*
 * Build step that empties the workspace directories of a named configuration, and optionally of
 * all its descendants, on the node running the step. run looks up the configuration and evaluates
 * the Recursive script to a boolean. It then calls cleanupWorkspace, which walks the configuration
 * tree depth-first. That walk logs each failure instead of stopping and reports whether any
 * failure occurred, so run can fail the step only after the whole tree is done. The workspace of
 * the configuration executing this step is never cleaned. migrate1 upgrades stored version-1
 * documents by adding preserveDays.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Clean up Workspaces", category="Maintenance", description="This step cleans up workspaces of specified configurations on "
		+ "node running the step.")
public class WorkspaceCleanupStep extends Step {

	private static final long serialVersionUID = 1L;

	private String configurationPath;
	
	/**
	 * Holds script text that run evaluates to a boolean; it defaults to the script "true".
	 */
	private String recursive = "true";
	
	/**
	 * Zero disables the age check. Otherwise a workspace is cleaned only when its configuration's
	 * status date is more than this many days old.
	 */
	private int preserveDays;
	
	@Editable(name="Configuration", order=100, description="Specify the configuration to clean up workspace for. Please note that only workspaces on the "
			+ "node running this step will be cleaned up. To clean up workspaces on multiple nodes, consider repeating execution of this step via step repetition "
			+ "setting.")
	@ConfigurationPath
	@Scriptable
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(name="Recursive", order=150, description="A script is expected here, and if the script returns true, workspaces of all descendent "
			+ "configurations will also be cleaned up.")
	@Script
	@NotEmpty
	@Expressions({"yes", "true", "no", "false"})
	public String getRecursive() {
		return recursive;
	}

	public void setRecursive(String recursive) {
		this.recursive = recursive;
	}

	@Editable(order=200, description="If a non-zero value is specified, only workspaces elder than this number of days will be cleaned up.")
	public int getPreserveDays() {
		return preserveDays;
	}

	public void setPreserveDays(int preserveDays) {
		this.preserveDays = preserveDays;
	}

	/**
	 * Returns true if an error was logged for this configuration or, when recursive, for any
	 * descendant. Errors never abort the walk, so sibling and child configurations are still
	 * processed.
	 */
	private boolean cleanupWorkspace(Configuration configuration, boolean recursive) {
		boolean hasError = false;
		
		File workspaceDir = null;
		// skip the workspace of the configuration running this step
		if (!configuration.getId().equals(Context.getConfiguration().getId())) {
			// The configuration is made the current context while its workspace directory is
			// resolved. Pop runs on both the success and failure paths, so the context stack stays
			// balanced.
			Context.push(configuration);
			try {
				workspaceDir = configuration.getWorkspaceDir();
				Context.pop();
			} catch (Exception e) {
				Context.pop();
				Context.getLogger().error("Error calculating workspace directory of configuration '" + configuration.getPathName() + "'.", e);
				hasError = true;
			}
			// workspaceDir stays null when resolution failed, so that configuration is skipped
			// here but still counted as an error.
			if (workspaceDir != null && workspaceDir.exists()) {
				Date lastRun = configuration.getStatusDate();
				// For example, preserveDays 7 gives 7*24*3600*1000 = 604,800,000 ms. The 24L
				// literal makes the product a long, so large day counts do not overflow int.
				if (preserveDays==0 || System.currentTimeMillis() - lastRun.getTime() > preserveDays*24L*3600*1000) {
					try {
						Context.getLogger().info("Cleaning up workspace directory '{}' for configuration '{}'...", workspaceDir.getAbsolutePath(), configuration.getPathName());
						FileUtils.cleanDir(workspaceDir);
					} catch (Exception e) {
						Context.getLogger().error("Error cleaning up workspace directory of configuration '" + configuration.getPathName() + "'.", e);
						hasError = true;
					}
				}
			}
		}
			
		// Children are visited even when this configuration was skipped or failed, so descendants
		// of the running configuration are still cleaned.
		if (recursive) {
			for (Configuration child: ConfigurationManager.instance.getChildren(configuration)) {
				if (cleanupWorkspace(child, recursive))
					hasError = true;
			}
		}
		return hasError;
	}
	
	@Override
	public void run() {
		Configuration configuration = ConfigurationManager.instance.get(getConfigurationPath());
		if (configuration == null)
			throw new QuickbuildException("Unable to find configuration '" + getConfigurationPath() + "'.");
		
		// The script result is cast to boolean, so the Recursive script must evaluate to a Boolean
		// value.
		boolean isRecursively = (boolean) ScriptEngine.instance.evaluate(getRecursive(), Context.buildEvalContext(this, null));
		
		// The exception is thrown only after the whole tree has been processed, so one failing
		// workspace does not prevent the others from being cleaned.
		if (cleanupWorkspace(configuration, isRecursively))
			throw new QuickbuildException("Error cleaning up workspaces, please check build log for details.");
	}

	// adds the preserveDays element with value 0 to documents of version 1
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// A value of 0 means no age limit, so migrated steps clean workspaces regardless of age.
		dom.getRootElement().addElement("preserveDays").setText("0");
	}
	
}
