/*
 * Resolves a user-given root directory into a View of an existing snapshot ClearCase view, and
 * optionally carries proof build settings. getView runs cleartool catcs and lsview -cview in that
 * directory, keeps the config spec and view name from their output, and caches a View built from
 * them. Here the sub paths are derived from the load rules of the cached config spec rather than
 * typed in. The nested ProofBuildSupport reaches the repository through its owning provider.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=300, name="Use Existing Snapshot View")
@ScriptApi("This class specifies an existing snapshot view.")
public class ExistingSnapshotViewProvider implements ViewProvider {

	private static final long serialVersionUID = 1L;

	private ClearCaseRepository repository;
	
	private String rootPath;
	
	/**
	 * Null leaves proof build off; it is set through the editor or setProofBuildSupport.
	 */
	private ProofBuildSupport proofBuildSupport;
	
	/**
	 * Transient: after deserialization it is null and the next getView call runs cleartool again.
	 */
	private transient View view;
	
	public ExistingSnapshotViewProvider(ClearCaseRepository repository) {
		this.repository = repository;
	}

	@Editable(order=100, name="View Root Directory", description="Specify absolute path to the root "
			+ "directory containing source code of an existing snapshot view. Under the root directory, "
			+ "you should be able to find file view.dat (or .view.dat).")
	@NotEmpty
	@Scriptable
	@ScriptApi("Get view root path.")
	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	@Editable(order=200, description="Check this to enable proof build for this view.")
	@ScriptApi("Get proof build support object. Null if proof build support is not enabled.")
	@Override
	public ProofBuildSupport getProofBuildSupport() {
		return proofBuildSupport;
	}

	public void setProofBuildSupport(ProofBuildSupport proofBuildSupport) {
		this.proofBuildSupport = proofBuildSupport;
	}

	@ScriptApi("Get repository object.")
	public ClearCaseRepository getRepository() {
		return repository;
	}

	@SuppressWarnings("serial")
	@Override
	public View getView() {
		// Lazy and cached: the two cleartool calls run only on the first call per instance, so a
		// later setRootPath has no effect on the View already returned.
		if (view == null) {
			final File rootDir = new File(getRootPath());
			if (!rootDir.isAbsolute())
				throw new QuickbuildException("Root path of the existing snapshot view should be specified as an absolute path.");

			// try determine config spec using current directory
			Commandline cmdline = repository.buildCleartoolCmd("catcs");
			
			final StringBuffer cfgSpecBuffer = new StringBuffer();
			// Array so the stderr consumer, an anonymous class, can set the flag from inside its
			// callback.
			final boolean[] isRootPathValid = new boolean[] {true};
			Commandline.ExecuteResult result = cmdline.execute(rootDir, repository.buildCommandEnv(), 
					new LineConsumer() {

						@Override
						public void consume(String line) {
							Context.getLogger().debug(line);
							// Lines containing the marker are left out before the rest are joined
							// with newlines.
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
			// A "not a ClearCase object" warning takes precedence over a nonzero return code,
			// giving a message that names the directory.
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
					// Here the name comes from non-blank lines, with any leading "*" marker removed; each
					// such line is trimmed and adds its first token, so "* myview  /store" yields "myview".
					String trimmed = line.trim();
					if (trimmed.startsWith("*"))
						trimmed = trimmed.substring(1).trim();
					if (trimmed.length() != 0)
						nameBuffer.append(StringUtils.substringBefore(trimmed, " "));
				}
				
			}, new LineConsumer.WarnLogger()).checkReturnCode();
			
			// If every lsview line was blank, the directory is not taken as a snapshot view and
			// the call fails before anything is cached.
			if (nameBuffer.length() == 0)
				throw new QuickbuildException("View root directory should point to a snapshot view.");
			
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
					// Inside the anonymous View, getCfgSpec is the View's own method, so load
					// paths come from the cached config spec; each call asks the repository again
					// and joins the paths with newlines.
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
	 * Proof build settings for this provider; getRepository asks the owning provider on each call,
	 * so it follows whatever repository that provider holds.
	 */
	public static class ProofBuildSupport extends ClearCaseProofBuildSupport
	{

		private static final long serialVersionUID = 1L;

		private ExistingSnapshotViewProvider viewProvider;
		
		public ProofBuildSupport(ExistingSnapshotViewProvider viewProvider) {
			this.viewProvider = viewProvider;
		}

		@Override
		public ClearCaseRepository getRepository() {
			return viewProvider.getRepository();
		}
		
	}
	
}
