/*
 * Supplies a ClearCase snapshot view for a build and creates it with cleartool when it is missing.
 * Editors or scripts set the view name provider, root path, mkview options and proof build
 * support. getView then resolves the root directory, asks the name provider for a name, and lists
 * that view. If the view is absent it is created through the repository. The result is cached as a
 * View whose config spec comes from the subclass's getCfgSpec and whose stream selector comes from
 * getStreamSelector.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;

import javax.validation.constraints.NotNull;

public abstract class NewSnapshotViewProvider implements ViewProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to a name derived from the local node and the root directory; that provider keeps
	 * this object so it can read getRootDir when the name is first requested.
	 */
	private ViewNameProvider viewNameProvider = new NodeAndDirBasedViewName(this);
	
	private String rootPath;
	
	private String mkviewOpts;
	
	private ProofBuildSupport proofBuildSupport;
	
	protected ClearCaseRepository repository;
	
	/**
	 * Transient cache of the view built by getView; after deserialization it is null again, so the
	 * lsview check runs anew on the next call.
	 */
	private transient View view;
	
	public NewSnapshotViewProvider(ClearCaseRepository repository) {
		this.repository = repository;
	}

	@Editable(name="View Name", order=50, description="Specify name of the snapshot view which will be created by QuickBuild to check out code for the build.")
	@NotNull
	@ScriptApi("Get view name provider.")
	public ViewNameProvider getViewNameProvider() {
		return viewNameProvider;
	}

	public void setViewNameProvider(ViewNameProvider viewNameProvider) {
		this.viewNameProvider = viewNameProvider;
	}
	
	@ScriptApi("Get name of the view to be used for checkout.")
	public String getViewName() {
		return getViewNameProvider().getViewName();
	}
	
	@Editable(order=80, name="View Root Directory", description="Specify where to place source code of the created " +
			"snapshot view. A non-absolute path is considered to be relative to the configuration workspace directory. " +
			"And if this property is left empty, the workspace directory itself is assumed.")
	@Scriptable
	@ScriptApi("Get view root path. Null will be returned if workspace directory is used.")
	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	@ScriptApi("Get view root directory.")
	public File getRootDir() {
		// Resolves the configured root path against the current configuration's workspace
		// directory, so a configuration must be present in Context when this is called.
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getRootPath());
	}

	@Editable(order=90, name="View Create Options", description="Optionally specify extra options for the cleartool mkview " +
			"sub command to create snapshot view for purpose of build. Options that can " +
			"be specified here are restricted to <b>-tmode, -ptime, -stgloc, -vws, -cachesize</b>, and you should NOT " +
			"specify options of <b>-snapshot</b> and <b>-tag</b> here since they will be added by QuickBuild automatically.")
	@Multiline
	@Scriptable
	@ScriptApi("Get additional mkview options. Null if not specified.")
	public String getMkviewOpts() {
		return mkviewOpts;
	}

	public void setMkviewOpts(String mkviewOpts) {
		this.mkviewOpts = mkviewOpts;
	}

	@Override
	@Editable(order=500, description="Check this to enable proof build for this view.")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled.")
	public ProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(ProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

	@ScriptApi("Get the repository object.")
	public ClearCaseRepository getRepository() {
		return repository;
	}

	@ScriptApi("Whether or not this is a dynamic view.")
	public boolean isDynamic() {
		// A snapshot view is never dynamic; the View built in getView reports the same.
		return false;
	}

	/**
	 * Called each time the returned View's getCfgSpec runs, so the config spec is not frozen when
	 * the view is cached.
	 */
	protected abstract String getCfgSpec();
	
	/**
	 * Read only when the view does not exist yet and must be created.
	 */
	protected abstract String getStreamSelector();
	
	@Override
	public final View getView() {
		// The view is built once per instance; later changes to the root path, name provider or
		// options do not reach an already cached view.
		if (view == null) {
			// Same resolution as getRootDir; the View below captures this directory.
			File rootDir = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getRootPath());
			
			final String name = getViewName();
			
			// Single-element array so the anonymous consumer can change the flag; it starts true,
			// so the view counts as present unless the not-found message appears.
			final boolean[] viewExists = new boolean[]{true};
			// Runs cleartool lsview -s with the name to test whether the view tag is registered.
			Commandline cmdline = repository.buildCleartoolCmd("lsview").addArgValue("-s").addArgValue(name);
			Commandline.ExecuteResult result = cmdline.execute(repository.buildCommandEnv(), new LineConsumer.DebugLogger(), new LineConsumer() {

				@Override
				public void consume(String line) {
					// A matching line is the not-found case and is only a warning; any other line
					// on this stream is logged as an error without changing the flag.
					if (line.contains("No matching entries found for view tag")) {
						Context.getLogger().warn(line);
						viewExists[0] = false;
					} else {
						Context.getLogger().error(line);
					}
				}
				
			});
			
			// For an existing view the lsview return code is checked by checkReturnCode; for a
			// missing one it is not checked, and the view is created with the stream selector,
			// mkview options and root directory.
			if (viewExists[0]) {
				result.checkReturnCode();
			} else {
				repository.createView(name, getStreamSelector(), getMkviewOpts(), rootDir);
			}

			view = new View() {
				
				private static final long serialVersionUID = 1L;

				@Override
				public String getCfgSpec() {
					return NewSnapshotViewProvider.this.getCfgSpec();
				}

				@Override
				public String getName() {
					return name;
				}

				@Override
				public File getRootDir() {
					return rootDir;
				}

				@Override
				public String getSubPaths() {
					// Load paths come from the current config spec on each call and are joined one
					// per line.
					return StringUtils.join(repository.getLoadPaths(getCfgSpec()), "\n");
				}

				@Override
				public boolean isDynamic() {
					return false;
				}

			};
			
		}
		return view;
	}

	/**
	 * Proof build settings tied to this provider; the repository is fetched from the provider on
	 * each call rather than stored.
	 */
	public static class ProofBuildSupport extends ClearCaseProofBuildSupport {

		private static final long serialVersionUID = 1L;
		
		private NewSnapshotViewProvider viewProvider;
		
		public ProofBuildSupport(NewSnapshotViewProvider viewProvider) {
			this.viewProvider = viewProvider;
		}

		@Override
		public ClearCaseRepository getRepository() {
			return viewProvider.getRepository();
		}
		
	}
	
}
