/*
 * Supplies dependency configurations from one entered string, split into trimmed entries by
 * StringUtils.splitAndTrim. When no string is set, it returns an empty list.
 */
package com.welremex.quickbuild.dependency;

import com.welremex.quickbuild.annotation.ConfigurationPaths;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Specify configuration paths", order=100)
public class SpecifiedConfigurations implements ConfigurationProvider {

	private static final long serialVersionUID = 1L;

	private String configurationPaths;
	
    @Editable(order=200, name="Configurations", description="Specify the dependency configurations "
    		+ "to retrieve files from. Multiple configurations should be separated by comma or new line "
    		+ "character. For example, <b>root/project1/componentA, root/project1/componentB</b>.")
    @ConfigurationPaths
    @NotEmpty
    @ScriptApi("Get paths of the dependency configuration.")
    @Scriptable
	public String getConfigurationPaths() {
		return configurationPaths;
	}

	public void setConfigurationPaths(String configurationPaths) {
		this.configurationPaths = configurationPaths;
	}

	@Override
	public List<String> getConfigurations() {
		// A null string gives a new empty list, so callers such as resolvers can iterate without a
		// null check.
		if (getConfigurationPaths() != null) {
			return StringUtils.splitAndTrim(getConfigurationPaths());
		} else {
			return new ArrayList<>();
		}
	}
	
}
