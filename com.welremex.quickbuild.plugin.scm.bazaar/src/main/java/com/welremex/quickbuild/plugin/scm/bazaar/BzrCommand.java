package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.scm.helper.ScmCommand;
import com.welremex.quickbuild.plugin.scm.helper.ScmHelperPlugin;

@SuppressWarnings("serial")
public class BzrCommand extends ScmCommand<BzrRepository> {

	public BzrCommand(BzrRepository repository) {
		super(repository);
	}

	@Override
	protected String getExePath() {
		// Test mode ignores the configured path and always runs /usr/bin/bzr.
		if (ScmHelperPlugin.isTestMode()) {
			return "/usr/bin/bzr";
		} else {
			return repository.getBzrPath();
		}
	}

	/**
	 * -q is added unless debug logging is enabled, as for the other SCM clients; in debug bzr's
	 * normal output is kept.
	 */
	public BzrCommand quiet() {
		if (!Context.getLogger().isDebugEnabled()) 
			addArgValue("-q");
		return this;
	}
	
}
