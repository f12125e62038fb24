/*
 * Checks that a configuration export archive fits this server and then hands it to the data
 * manager to import into a target configuration. run first checks that the target path starts with
 * the root configuration's name. It then resolves the import file and opens it as a zip, requiring
 * an export.properties entry whose version property equals this server's build version. Only after
 * these checks does it copy the step's properties into an import option and start the import. Any
 * failed check throws before anything is imported.
 */
package com.welremex.quickbuild.maintenance;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.step.nodematcher.NodeMatcher;
import com.welremex.quickbuild.setting.step.nodematcher.ServerNodeMatcher;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ConfigurationImportOption;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(
		name="Import Configurations", 
		category="Maintenance", 
		description="This step import specified configurations from specified file."
				+ "<b>It always runs on server node</b>, hence the node matcher can not be specified.")
public class ConfigurationImportStep extends Step {

	private static final long serialVersionUID = 1L;
	
	private String importFile;
	
	private String configurationPath;
	
	private Long srcConfigurationId;
	
	/**
	 * Defaults to true, as do the two sync flags below, so a newly created step imports the whole
	 * subtree and mirrors both additions and deletions.
	 */
	private boolean recursive = true;
	
	private boolean syncAdditions = true;
	
	private boolean syncDeletions = true;
	
	@Editable(order=50, description="Specify file to import configurations from. "
			+ "Non-absolute path is considered to be relative to workspace directory")
	@Scriptable
	@NotEmpty
	public String getImportFile() {
		return importFile;
	}

	public void setImportFile(String importFile) {
		this.importFile = importFile;
	}

	@Editable(order=100, name="Target Configuration", description="Specify target configuration for importing")
	@ConfigurationPath
	@Scriptable
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(order=200, name="Source Configuration Id", description="Specify id of source configuration to import from. "
			+ "Leave empty to use root configuration in import file")
	public Long getSrcConfigurationId() {
		return srcConfigurationId;
	}

	public void setSrcConfigurationId(Long srcConfigurationId) {
		this.srcConfigurationId = srcConfigurationId;
	}

	@Editable(order=300, description="Whether or not to import from source configuration recursively")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(order=700, name="Sync Children Additions", description="If enabled, child configurations exist in imported data file "
			+ "but not in destination configuration will be added. Effective only when recursive option above is enabled")
	public boolean isSyncAdditions() {
		return syncAdditions;
	}

	public void setSyncAdditions(boolean syncAdditions) {
		this.syncAdditions = syncAdditions;
	}

	@Editable(order=800, name="Sync Children Deletions", description="If enabled, child configurations exist in destination configuration "
			+ "but not in imported data file will be deleted. Effective only when recursive option above is enabled")
	public boolean isSyncDeletions() {
		return syncDeletions;
	}

	public void setSyncDeletions(boolean syncDeletions) {
		this.syncDeletions = syncDeletions;
	}

	@Override
	public NodeMatcher getNodeMatcher() {
		// A new server matcher is returned on every call, so no matcher a user sets can move this
		// step off the server node.
		return new ServerNodeMatcher();
	}

	@Override
	public void run() {
		// Only the first path segment is checked here: "root/a/b" splits into root, a and b, and
		// only "root" is trimmed and compared with the root configuration's name. The remaining
		// segments go unchecked into the import option below.
		String[] names = StringUtils.split(getConfigurationPath(), '/');
		Configuration destConfiguration = ConfigurationManager.instance.load(Configuration.ROOT_ID);
		if (!destConfiguration.getName().equals(names[0].trim()))
			throw new QuickbuildException("Invalid target configuration for import");

		// A relative import path is resolved against the workspace directory of the current
		// configuration.
		File importFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getImportFile());
		if (!importFile.exists())
			throw new QuickbuildException("Import file does not exist: " + importFile.getAbsolutePath());
		
		// The archive is opened only for validation and is closed by try-with-resources before the
		// import call below, which is given the File and not this handle.
		try (ZipFile zipFile = new ZipFile(importFile)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry propsEntry = null;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The scan stops at the first entry named exactly export.properties. An entry with
				// that name inside a subdirectory has a longer name and does not match.
				if (entry.getName().equals("export.properties")) {
					propsEntry = entry;
					break;
				}
			}
			if (propsEntry != null) {
				try (InputStream propsStream = zipFile.getInputStream(propsEntry)) {
					Properties props = new Properties();
					props.load(propsStream);
					String version = props.getProperty("version");
					// equals is called on the build version, so a missing version property gives
					// null, fails the comparison and rejects the file just as a different version
					// does.
					if (!Bootstrap.buildVersion.equals(version)) 
						throw new QuickbuildException("This file is exported with a different QuickBuild version");
				} catch (IOException e) {
					// Read failures of the properties entry are rethrown unchecked. The outer
					// catch does the same when the file cannot be opened or read as a zip.
					throw new RuntimeException(e);
				}
			} else {
				throw new QuickbuildException("Invalid import file. Import file should be created by configuration export");
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 
		
		// Each step property is copied into the option. The sync flags are passed even when
		// recursive is false.
		ConfigurationImportOption option = new ConfigurationImportOption();
		option.setConfigurationPath(getConfigurationPath());
		option.setSrcConfigurationId(getSrcConfigurationId());
		option.setRecursive(isRecursive());
		option.setSyncAdditions(isSyncAdditions());
		option.setSyncDeletions(isSyncDeletions());
		DataManager.instance.importConfigurations(option, importFile);
	}
	
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// This migration hook appends a recursive element with text true under the document root,
		// which matches the field's default.
		dom.getRootElement().addElement("recursive").setText("true");
	}
	
}
