/*
 * Shared base for conditions that depend on repository changes. It stores an optional
 * include/exclude path pattern string, and isChanged scans the configuration's referenced
 * repositories, stopping at the first one that reports a change. Subclasses call isChanged from
 * satisfied.
 */
package com.welremex.quickbuild.setting.configuration.buildcondition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.dependency.QuickbuildRepository;
import com.welremex.quickbuild.repositorysupport.Repository;

public abstract class ChangeBasedBuildCondition implements BuildCondition {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Raw pattern text; it may contain script expressions, which isChanged interpolates on each
	 * call before use.
	 */
	private String pathPatterns;

	@Editable(
			name="Include/Exclude Path Patterns", 
			description="Optionally include or exclude repository paths for change detection. "
					+ "Refer to <a href=\"$docroot/Repository+Path\">the repository path reference</a> "
					+ "for format of repository path for different SCM systems. "
					+ "<a href=\"$docroot/File+Pattern+Reference\">Patterns</a> can be used in the repository path "
					+ "to match a set of files. Taking Subversion for example, the path patterns "
					+ "\"/productA/**, -/productA/docs/**\" tells QuickBuild that repositories are considered to "
					+ "be changed if commits found recursively under path \"/productA\" but not under \"/productA/docs\"")
	@Scriptable
	@ScriptApi("Get defined path patterns.")
	public String getPathPatterns() {
		return pathPatterns;
	}

	public void setPathPatterns(String pathPatterns) {
		this.pathPatterns = pathPatterns;
	}

	/**
	 * Determines if referenced repositories changed using patterns defined in this object. 
	 * See {@link #getPathPatterns()} for details on the patterns.
	 * 
	 * @return 
	 * 			<tt>true</tt> if referenced repositories changed
	 */
	protected boolean isChanged() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		// Interpolation happens on every call, using an evaluation context built from this object,
		// so expressions are resolved against the state at evaluation time.
		String pathPatterns = scriptEngine.interpolate(getPathPatterns(), Context.buildEvalContext(this, null));
		for (Repository<?> repository: Context.getConfiguration().getReferencedRepositories()) {
			if (!(repository instanceof QuickbuildRepository) && pathPatterns != null) {
				if (repository.isChanged(pathPatterns))
					return true;
			} else if (repository.isChanged()) {
				return true;
			}
		}
		// Reached when there are no referenced repositories or none of them changed.
		return false;
	}
}
