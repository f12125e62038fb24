/*
 * Resolves a user-given root directory into a View of an existing dynamic ClearCase view. getView
 * runs cleartool catcs and then lsview -cview inside that directory, reads the config spec and the
 * view name from their output, and caches a View built from both in a transient field. The sub
 * paths stay user-edited text that the View reads live from this provider, and no proof build
 * support is offered.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=400, name="Use Existing Dynamic View")
@ScriptApi("This class specifies an existing dynamic view.")
public class ExistingDynamicViewProvider implements ViewProvider {

	private static final long serialVersionUID = 1L;
	
	private ClearCaseRepository repository;
	
	private String rootPath;
	
	/**
	 * Newline-separated relative paths, handed to the View unchanged.
	 */
	private String subPaths;
	
	/**
	 * Transient, so a deserialized provider starts with null and rebuilds the View on its next
	 * getView call.
	 */
	private transient View view;
	
	public ExistingDynamicViewProvider(ClearCaseRepository repository) {
		this.repository = repository;
	}
	
	@Editable(order=100, name="View Root Directory", description="Specify absolute path to the root "
			+ "directory containing source code of an existing dynamic view. Under this directory, you "
			+ "should see a list of mounted vob directories.")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get view root path.")
	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	@Editable(order=200, description="Specify relative sub paths underneath the view root directory specified above. "
			+ "Changes will be detected from these sub paths, and label operation will only apply to these sub paths. "
			+ "Multiple sub paths can be specified with one sub path per line.")
	@Multiline
	@NotEmpty
	@Scriptable
	@ScriptApi("Get sub paths used to detect changes and create labels under the view root directory.")
	public String getSubPaths() {
		return subPaths;
	}

	public void setSubPaths(String subPaths) {
		this.subPaths = subPaths;
	}
	
	@ScriptApi("Get repository object.")
	public ClearCaseRepository getRepository() {
		return repository;
	}

	@SuppressWarnings("serial")
	@Override
	public View getView() {
		// Built once per instance: later changes to the root path do not affect a View already
		// cached, while sub path changes do because the View calls back into this provider.
		if (view == null) {
			String rootPath = getRootPath();
			if (rootPath.endsWith(":")) // turn a bare drive such as d: into d:/
				rootPath += "/"; 
			
			final File rootDir = new File(rootPath);
			// A relative path would depend on the process's working directory, so it is rejected
			// before any cleartool call.
			if (!rootDir.isAbsolute())
				throw new QuickbuildException("Root path of the existing snapshot view should be specified as an absolute path.");

			// try determine config spec using current directory
			Commandline cmdline = repository.buildCleartoolCmd("catcs");
			
			final StringBuffer cfgSpecBuffer = new StringBuffer();
			// One-element array because the anonymous consumer can only capture effectively final
			// locals but must still flip this flag.
			final boolean[] isRootPathValid = new boolean[] {true};
			Commandline.ExecuteResult result = cmdline.execute(rootDir, repository.buildCommandEnv(), 
					new LineConsumer() {

						@Override
						public void consume(String line) {
							Context.getLogger().debug(line);
							// Marked lines are dropped and the rest are joined with newlines and
							// no trailing newline, so three output lines with one marked become
							// two lines joined by a single newline.
							if (!line.contains("# by QuickBuild")) {
								if (cfgSpecBuffer.length() == 0) {
									cfgSpecBuffer.append(line);
								} else {
									cfgSpecBuffer.append("\n").append(line);
								}
							}
						}
						
					}, new LineConsumer() {

						@Override
						public void consume(String line) {
							Context.getLogger().warn(line);
							if (line.contains("not a ClearCase object")) {
								isRootPathValid[0] = false;
							}
						}
						
					});
			// Checked before the return code so a wrong directory reports this message naming the
			// directory instead of the generic command failure.
			if (!isRootPathValid[0])
				throw new QuickbuildException("Invalid view root directory: " + rootDir.getAbsolutePath());
			if (result.getReturnCode() != 0)
				throw result.buildException();
			
			cmdline = repository.buildCleartoolCmd("lsview");
			cmdline.addArgLine("-cview");

			final StringBuffer nameBuffer = new StringBuffer();
			
			cmdline.execute(rootDir, repository.buildCommandEnv(), new LineConsumer() {

				@Override
				public void consume(String line) {
					Context.getLogger().debug(line);
					// Only the starred current-view line counts: for "* myview /views/myview.vws"
					// the text after the first two characters is cut at its first space, giving
					// "myview".
					if (line.startsWith("*"))
						nameBuffer.append(StringUtils.substringBefore(line.substring(2), " "));
				}
				
			}, new LineConsumer.WarnLogger()).checkReturnCode();
			
			// An empty name means lsview printed no starred line for this directory, and nothing
			// is cached.
			if (nameBuffer.length() == 0)
				throw new QuickbuildException("View root directory should point to a dynamic view.");
			
			view = new View() {

				private static final long serialVersionUID = 1L;

				@Override
				public String getCfgSpec() {
					return cfgSpecBuffer.toString();
				}

				@Override
				public String getName() {
					return nameBuffer.toString();
				}

				@Override
				public File getRootDir() {
					return rootDir;
				}

				@Override
				public String getSubPaths() {
					// Reads the provider on each call, so edits to the sub paths show through the
					// cached View.
					return ExistingDynamicViewProvider.this.getSubPaths();
				}

				@Override
				public boolean isDynamic() {
					return true;
				}
				
			};
		}
		return view;
	}

	@Override
	public ClearCaseProofBuildSupport getProofBuildSupport() {
		// Null here means no proof build is offered for dynamic views.
		return null;
	}
	
}
