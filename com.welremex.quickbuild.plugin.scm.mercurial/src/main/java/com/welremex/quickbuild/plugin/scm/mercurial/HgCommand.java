/*
 * Command line for hg: the executable comes from a fixed path in test mode and from the
 * repository's configured hg path otherwise.
 */
package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.plugin.scm.helper.ScmCommand;
import com.welremex.quickbuild.plugin.scm.helper.ScmHelperPlugin;

@SuppressWarnings("unchecked")
public class HgCommand extends ScmCommand<HgRepository> {

	public HgCommand(HgRepository repository) {
		super(repository);
	}

	@Override
	protected String getExePath() {
		if (ScmHelperPlugin.isTestMode()) {
			return "/usr/local/bin/hg";
		} else {
			return repository.getHgPath();
		}
	}
	
}
