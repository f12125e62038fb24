/*
 * Build matcher that accepts a build when its configuration's path name is one of the entries in
 * the configured path list; the configuration argument is not consulted.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.annotation.ConfigurationPaths;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.StringUtils;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Aggregate builds of specified child configurations", order=33)
public class SpecifiedChildrenMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;
	
	private String configurationPaths;
	
	@Editable(description="Specify paths of the configurations. Multiple paths need to be separated with comma or new line character.")
	@Scriptable
	@ConfigurationPaths
	@NotEmpty
	public String getConfigurationPaths() {
		return configurationPaths;
	}

	public void setConfigurationPaths(String configurationPaths) {
		this.configurationPaths = configurationPaths;
	}

	@Override
	public boolean matches(Configuration configuration, Build build) {
		// Splits the text with StringUtils.splitAndTrim and tests membership with equality of
		// whole entries, so listing a parent path does not match builds of its child
		// configurations, and a path that differs in case does not match either.
		return StringUtils.splitAndTrim(getConfigurationPaths()).contains(build.getConfiguration().getPathName());
	}

}
