/*
 * Holds the two choices of a configuration export: a configuration path, which the getter's
 * validation requires to be non-empty, and a recursive flag that starts true, so descendants are
 * exported unless it is cleared. The editor annotations put the path field before the flag.
 */
package com.welremex.quickbuild.util;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;

import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;

/**
 * Options for exporting settings of a configuration, and optionally of its descendants, into a 
 * data file.
 */
public class ConfigurationExportOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String configurationPath;
	
	private boolean recursive = true;
	
	@Editable(name="Configuration", order=100, description="Specify configuration to export")
	@ConfigurationPath
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(order=200, description="Whether or not to export descendant configurations too")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

}
