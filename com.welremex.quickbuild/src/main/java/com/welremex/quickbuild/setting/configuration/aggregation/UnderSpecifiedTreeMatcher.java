/*
 * Build matcher that accepts builds whose configuration lies in the tree under a configured root,
 * optionally counting the root itself. The root path is resolved through ConfigurationManager on
 * every call, and the test uses the build configuration's inherit distance to that root.
 */
package com.welremex.quickbuild.setting.configuration.aggregation;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Aggregate builds under specified tree", order=31)
public class UnderSpecifiedTreeMatcher implements BuildMatcher {

	private static final long serialVersionUID = 1L;
	
	private String treeRoot;
	
	private boolean includeRoot;
	
	@Editable(order=100, description="Specify root of the configuration tree.")
	@Scriptable
	@ConfigurationPath
	@NotEmpty
	public String getTreeRoot() {
		return treeRoot;
	}

	public void setTreeRoot(String treeRoot) {
		this.treeRoot = treeRoot;
	}

	@Editable(order=200, description="Whether or not to aggregate builds of the tree root configuration itself.")
	public boolean isIncludeRoot() {
		return includeRoot;
	}

	public void setIncludeRoot(boolean includeRoot) {
		this.includeRoot = includeRoot;
	}

	@Override
	public boolean matches(Configuration configuration, Build build) {
		// The lookup is repeated on each call, and a path that resolves to no configuration throws
		// instead of returning false.
		Configuration treeRoot = ConfigurationManager.instance.get(getTreeRoot());
		if (treeRoot == null)
			throw new QuickbuildException("Can not find configuration '" + getTreeRoot() + "'.");
		// The code treats -1 as outside the tree and 0 as the root itself: a distance of 0 matches
		// only with includeRoot, 2 matches either way, and -1 never matches.
		if (isIncludeRoot())
			return build.getConfiguration().getInheritDistance(treeRoot) != -1;
		else
			return build.getConfiguration().getInheritDistance(treeRoot)>0;
	}
	
}
