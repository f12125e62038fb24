/*
 * Maintenance step that exports a configuration, and optionally its whole subtree, to a file on
 * the server. run checks that the path exists, packs the path and recursive flag into a
 * ConfigurationExportOption, resolves the target file, and hands both to DataManager, which does
 * the writing.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ConfigurationExportOption;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Export Configurations", category="Maintenance", description=""
	 	+"This step exports specified configurations to specified file."
		+"<b>It always runs on server node</b>, hence the node matcher can not be specified.")
public class ConfigurationExportStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String configurationPath;
	
	private boolean recursive;
	
	/**
	 * Path of the output file, scriptable; run resolves a relative value against the workspace
	 * directory.
	 */
	private String exportFile;
	
	@Editable(name="Configuration", order=100, description="Specify the configuration to export")
	@ConfigurationPath
	@Scriptable
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(order=200, description="Whether or not to export all descendant configurations recursively")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	
	@Editable(order=300, description="Specify file to export configurations to. "
			+ "Non absolute path is considered to be relative to workspace directory")
	@Scriptable
	@NotEmpty
	public String getExportFile() {
		return exportFile;
	}

	public void setExportFile(String exportFile) {
		this.exportFile = exportFile;
	}

	@Override
	public NodeMatcher getNodeMatcher() {
		// Always the server node, regardless of any matcher set on the step.
		return new ServerNodeMatcher();
	}

	@Override
	public void run() {
		// Fails early with the unresolved path in the message, so a missing configuration never
		// reaches the export.
		if (ConfigurationManager.instance.get(getConfigurationPath()) == null)
			throw new QuickbuildException("Configuration not found: " + getConfigurationPath());

		ConfigurationExportOption option = new ConfigurationExportOption();
		option.setConfigurationPath(getConfigurationPath());
		option.setRecursive(isRecursive());
		
		// The base is the workspace directory from Context's configuration, so a relative name
		// such as out.xml lands there.
		File exportFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getExportFile());
		DataManager.instance.exportConfigurations(option, exportFile);
	}

}
