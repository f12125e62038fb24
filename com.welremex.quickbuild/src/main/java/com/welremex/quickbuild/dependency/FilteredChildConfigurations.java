/*
 * Supplies the path names of the current context configuration's children, keeping only those
 * whose full path name matches an optional regular expression.
 */
package com.welremex.quickbuild.dependency;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@Editable(name="All child configurations matching specified pattern", order=200)
public class FilteredChildConfigurations implements ConfigurationProvider {
	private static final long serialVersionUID = 1L;

	private String pattern;

	@Editable(description = "If not specified, all child configurations will be returned.")
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public List<String> getConfigurations() {
		List<String> paths = new ArrayList<String>();
		// Compiled on every call; a null pattern keeps every child, while an empty one is compiled
		// too and matches only empty path names.
		Pattern pattern = null;
		if (getPattern() != null)
			pattern = Pattern.compile(getPattern());
		for (Configuration child: ConfigurationManager.instance.getChildren(Context.getConfiguration())) {
			// matches() needs the whole path name to match, so "root/lib.*" keeps "root/lib-core"
			// but "lib" keeps nothing.
			if (pattern == null || pattern.matcher(child.getPathName()).matches())
				paths.add(child.getPathName());
		}
		return paths;
	}
}
